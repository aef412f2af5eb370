package com.rentarex.micronview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.SeekBar;

import com.rentarex.micronview.util.SharedPreferencesUtil;

import org.jcodec.common.io.NIOUtils;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final File camera = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
    private Microscope microscope;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws IOException {
        // This sharpest position is what the auto-focus test expects the final move to land near.
        microscope = new Microscope(400);
        app.getSharedPreferences("data", 0).edit().putString("host", "127.0.0.1").commit();
        SharedPreferencesUtil.putBoolean(app, SharedPreferencesUtil.FIRST_OPEN, false);
        // Only DCIM is created. Making the Camera folder is left to the app, which
        // photoNeedsStreamAndPermission checks by deleting it.
        camera.getParentFile().mkdirs();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() throws IOException {
        microscope.close();
    }

    /**
     * With stream true, this returns only after a first frame is shown, which needs the stream
     * connected and authorized.
     */
    private void start(boolean stream) {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        if (stream) waitFor(() -> frame() != null);
    }

    private Bitmap frame() {
        // Reads the bitmap that MjpegView posts to the main thread. It stays null until a frame
        // arrives.
        BitmapDrawable drawable = (BitmapDrawable) ((MjpegView) activity.findViewById(R.id.mjpegView)).getDrawable();
        return drawable == null ? null : drawable.getBitmap();
    }

    /** Runs the main looper, as the app's host does, until the condition holds. */
    private static void waitFor(BooleanSupplier condition) {
        // Gives up after 1500 rounds of at least 10 ms, so at least 15 s, and then fails the
        // assert.
        for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++) settle(10);
        assertTrue(condition.getAsBoolean());
    }

    private static void settle(long millis) {
        // Idling before and after the sleep runs work posted by background threads during it, so
        // the condition sees it.
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void tap(int id) {
        activity.findViewById(id).performClick();
    }

    private void touch(int action, long time) {
        // The down time is 0, and CaptureButton takes eventTime minus downTime as the hold.
        // touch(ACTION_UP, 100) therefore is a 100 ms hold, whatever real time has passed.
        activity.findViewById(R.id.take_photo).dispatchTouchEvent(MotionEvent.obtain(0, time, action, 0, 0, 0));
    }

    @Test
    public void firstRunShowsWelcomeThenMainScreen() {
        // This undoes setUp's FIRST_OPEN, so MainActivity starts WelcomeActivity, as the assertion
        // below expects.
        app.getSharedPreferences("welcomePage", 0).edit().clear().commit();
        start(false);
        Intent welcomeIntent = shadowOf(activity).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), welcomeIntent.getComponent().getClassName());
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, welcomeIntent).setup().get();
        welcome.findViewById(R.id.enter).performClick();
        assertFalse(SharedPreferencesUtil.getBoolean(app, SharedPreferencesUtil.FIRST_OPEN, true));
        assertTrue(welcome.isFinishing());
        Intent mainIntent = shadowOf(welcome).getNextStartedActivity();
        activity = Robolectric.buildActivity(MainActivity.class, mainIntent).setup().get();
        waitFor(() -> frame() != null);
    }

    @Test
    public void liveViewShowsDeviceFramesMirroredInLandscape() {
        start(true);
        assertEquals(320, frame().getWidth());
        assertEquals(240, frame().getHeight());
        // A scaleX of -1 means the view is mirrored left to right.
        assertEquals(-1, activity.findViewById(R.id.mjpegView).getScaleX(), 0);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
    }

    @Test
    public void streamAccountComesFromSettings() {
        microscope.account = "micronscope:changed";
        app.getSharedPreferences("data", 0).edit().putString("password", "changed").commit();
        start(true);
    }

    @Test
    public void focusStepsMoveTheMotor() {
        start(false);
        tap(R.id.left_focus);
        // G0 moves relative to the current position. Left sends X10, so the position goes 0 to 10,
        // and right sends X-10, taking it back to 0.
        waitFor(() -> microscope.position == 10);
        tap(R.id.right_focus);
        waitFor(() -> microscope.position == 0);
        assertEquals(List.of("G0 X10", "G0 X-10"), microscope.commands);
    }

    @Test
    public void lightAndGoOrigin() {
        start(false);
        tap(R.id.switch_light);
        waitFor(() -> microscope.light);
        tap(R.id.left_focus);
        tap(R.id.go_origin);
        // Waiting for all three commands first matters because position is already 0 before G0 X10
        // has run.
        waitFor(() -> microscope.commands.size() == 3);
        waitFor(() -> microscope.position == 0);
        assertEquals(List.of("G4", "G0 X10", "G90"), microscope.commands);
    }

    @Test
    public void longPressStepsUntilRelease() {
        start(false);
        View left = activity.findViewById(R.id.left_focus);
        // A long press keeps stepping by 20, unlike a tap's 10, until the release below.
        left.performLongClick();
        waitFor(() -> microscope.commands.size() >= 3);
        left.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        // The first pause lets a command already in flight finish. The count must then stay still
        // for another 300 ms.
        settle(300);
        int sent = microscope.commands.size();
        settle(300);
        assertEquals(sent, microscope.commands.size());
        assertTrue(microscope.commands.stream().allMatch("G0 X20"::equals));
    }

    @Test
    public void reconnectsOnResumeAfterFailedConnect() throws Exception {
        microscope.close();
        start(false);
        settle(500);
        microscope = new Microscope(400);
        controller.pause().resume();
        tap(R.id.right_focus);
        waitFor(() -> microscope.position == -10);
    }

    @Test
    public void autoFocusMovesToSharpestPlusOffset() {
        start(true);
        tap(R.id.auto_focus);
        waitFor(() -> microscope.commands.contains("G1 X1000"));
        tap(R.id.auto_focus);
        // The sweep ends back at 0 after the second command, so a non-zero position marks the
        // third, final move.
        waitFor(() -> microscope.commands.size() == 3 && microscope.position != 0);
        assertEquals(List.of("G1 X1000", "G1 X0 V1000"), microscope.commands.subList(0, 2));
        int target = Integer.parseInt(microscope.commands.get(2).substring(4));
        // The target may be 350 to 650: 400 plus 100, within 150 either way.
        assertEquals(400 + 100, target, 150);
    }

    @Test
    public void offsetIsStoredAndRestored() {
        start(false);
        View view = activity.findViewById(R.id.mjpegView);
        SeekBar seekBar = activity.findViewById(R.id.seekBar);
        // Each long press on the view toggles the seek bar. Hiding it stores the progress as
        // "value" in "data", and the next start restores it.
        view.performLongClick();
        assertEquals(View.VISIBLE, seekBar.getVisibility());
        seekBar.setProgress(42);
        view.performLongClick();
        assertEquals(View.INVISIBLE, seekBar.getVisibility());
        assertEquals(42, app.getSharedPreferences("data", 0).getInt("value", 0));
        start(false);
        assertEquals(42, ((SeekBar) activity.findViewById(R.id.seekBar)).getProgress());
    }

    @Test
    public void tapSavesPhoto() {
        start(true);
        touch(MotionEvent.ACTION_DOWN, 0);
        // A 100 ms hold is shorter than the long-press timeout, so it counts as a tap and saves a
        // photo.
        touch(MotionEvent.ACTION_UP, 100);
        assertEquals("图片保存成功", ShadowToast.getTextOfLatestToast());
        File[] photos = camera.listFiles((dir, name) -> name.matches("MICRON\\d+\\.jpg"));
        assertEquals(1, photos.length);
        assertTrue(photos[0].length() > 0);
    }

    @Test
    public void photoNeedsStreamAndPermission() throws IOException {
        // With no device the stream never runs, so a tap only shows a toast and saves nothing.
        microscope.close();
        start(false);
        settle(300);
        assertFalse(((MjpegView) activity.findViewById(R.id.mjpegView)).isRunning());
        touch(MotionEvent.ACTION_DOWN, 0);
        touch(MotionEvent.ACTION_UP, 100);
        assertEquals("请先连接显微镜", ShadowToast.getTextOfLatestToast());
        // With permission denied, a fresh start asks for it and creates no Camera folder.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        camera.delete();
        start(false);
        assertFalse(camera.exists());
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    private void startRecording() {
        start(true);
        touch(MotionEvent.ACTION_DOWN, 0);
        // Advancing the looper by the long-press timeout runs CaptureButton's startRecord. The
        // recording then opens a second stream beside the live view, so the count reaches 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout()));
        waitFor(() -> microscope.streams.get() == 2);
    }

    /** Holds the capture button for the given time, recording from the device meanwhile, and returns the video's frame count. */
    private int record(long heldMillis) {
        startRecording();
        settle(500);
        // The hold is heldMillis by event time, whatever time the 500 ms settle actually took.
        touch(MotionEvent.ACTION_UP, heldMillis);
        File[] videos = new File[1];
        int[] frames = new int[1];
        waitFor(() -> {
            videos[0] = camera.listFiles((dir, name) -> name.matches("MICRON\\d+\\.mp4"))[0];
            try {
                // Only a finished file has its index (moov) written.
                if (!new String(Files.readAllBytes(videos[0].toPath()), StandardCharsets.ISO_8859_1).contains("moov")) return false;
                // Errors while the file is still partial are swallowed, and frames stays 0, so
                // waitFor tries again.
                frames[0] = MP4Demuxer.createMP4Demuxer(NIOUtils.readableChannel(videos[0])).getVideoTrack().getMeta().getTotalFrames();
            } catch (Exception notFinished) {
            }
            return frames[0] > 0;
        });
        return frames[0];
    }

    @Test
    public void holdRecordsVideo() {
        assertTrue(record(3000) >= 4);
        assertEquals("视频保存成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shortHoldStopsRecording() {
        // A hold of 1000 ms is under 1500, so it ends in recordShort. record still needs an mp4
        // with frames, so even a short recording leaves a file.
        record(1000);
        assertEquals("视频太短", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void lostStreamReportsRecordingError() throws IOException {
        startRecording();
        microscope.close();
        waitFor(() -> "生成视频错误".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void mjpegFromFileAndUnreachableStreams() throws IOException {
        File file = File.createTempFile("stream", ".mjpeg");
        byte[] jpeg = microscope.frame();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(("--frame\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.length + "\r\n\r\n").getBytes());
            out.write(jpeg);
        }
        // A downsample rate of 2 halves each side, so 320x240 decodes to 160x120.
        MjpegInputStream in = new MjpegInputStream(MjpegUtils.getFileInputStream(file.getPath()), 2);
        Bitmap half = in.readMjpegFrame();
        assertEquals(160, half.getWidth());
        assertEquals(120, half.getHeight());
        // The second read finds no more header lines and gets null, which throws EOFException.
        assertThrows(IOException.class, in::readMjpegFrame);
        assertNull(MjpegUtils.getFileInputStream(file.getPath() + ".missing"));
        // Port 8080 answers 404 for any path but the stream, and a null is expected here.
        assertNull(MjpegUtils.getHTTPInputStream("http://127.0.0.1:8080/other"));
    }
}
