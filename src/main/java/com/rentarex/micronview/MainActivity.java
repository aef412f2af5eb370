/*
 * Drives a networked microscope screen. On first run it only opens WelcomeActivity; otherwise it
 * builds a landscape view, reads the host and stream account from the "data" preferences, opens a
 * socket Client to the host on port 2002 and plays the MJPEG stream from port 8080 in an
 * MjpegView. Buttons send short text commands through the one shared Packet and Client. Long-press
 * focus and autofocus run on background threads that wait on socketRecive, which the socket
 * listener sets on the UI thread when a reply arrives. CaptureButton callbacks save the shown
 * frame as JPEG or record the stream to MP4 under DCIM/Camera, with mRunning as the stop flag.
 */
package com.rentarex.micronview;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Toast;

import com.rentarex.micronview.listener.CaptureListener;
import com.rentarex.micronview.service.Client;
import com.rentarex.micronview.service.ISocketResponse;
import com.rentarex.micronview.service.Packet;
import com.rentarex.micronview.util.SharedPreferencesUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.MatOfDouble;

public class MainActivity extends AppCompatActivity implements CaptureListener,View.OnLongClickListener{

    /**
     * Values compared against client.state; of these, only STATE_CONNECT_SUCCESS and
     * STATE_CONNECT_FAILED are read in this class.
     */
    private final int STATE_OPEN = 1;
    private final int STATE_CLOSE = 2;
    private final int STATE_CONNECT_START = 4;
    private final int STATE_CONNECT_SUCCESS = 8;
    private final int STATE_CONNECT_FAILED = 16;
    private final int STATE_CONNECT_WAIT = 32;
    /**
     * Stays null on the first-run path, which is why onResume, onConfigurationChanged and onStop
     * test it before use.
     */
    private Client client = null;

    private String streamUrl;

    //Seekbar
    private SeekBar seekBar;
    private SharedPreferences sp;

    /**
     * Last reply text from the socket; the empty literal means "no reply yet". Worker threads set
     * it to "" before sending and spin until the listener replaces it, and volatile lets them see
     * that UI-thread write.
     */
    private volatile String socketRecive = "";
    private ISocketResponse socketListener = new ISocketResponse() {
        @Override
        public void onSocketResponse(final String txt) {
            // The reply is stored on the main thread, so waiting threads only finish after the UI
            // thread has run this Runnable.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.i("", txt + "");
                    socketRecive = txt;
                }
            });
        }
    };
    /**
     * One Packet is reused by every command, from the UI thread and from worker threads alike;
     * each sender calls pack and then send.
     */
    Packet packet = new Packet();

    private MjpegView mMjpegView = null;
    /**
     * Run flag for the recording loop: performJcodec sets it, and recordEnd or recordShort clear
     * it from the UI thread.
     */
    private volatile boolean mRunning = false;
    /**
     * Both photos and videos are written here; createPath makes the folder once write permission
     * is granted.
     */
    private String save_dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath() + File.separator + "Camera";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        //沉浸式状态栏
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        // FIRST_OPEN defaults to true, so a fresh install goes to the welcome screen. In that case
        // no layout is set and mMjpegView, client, seekBar and sp all stay null.
        boolean isFirstOpen = SharedPreferencesUtil.getBoolean(this, SharedPreferencesUtil.FIRST_OPEN, true);
        if (isFirstOpen) {//如果用户第一次安装该应用时，就进入欢迎界面
            Intent intent = new Intent(this, WelcomeActivity.class);
            startActivity(intent);
        } else {//否则直接进入主界面
            setContentView(R.layout.activity_main);
            /**********判断屏幕方向***********/
            if(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }

            // Loads OpenCV's native library in-process; compute() needs it before it can build Mat
            // objects.
            OpenCVLoader.initDebug();
            /****************************Client*****************************/
            sp = getSharedPreferences("data", Context.MODE_PRIVATE);
            // The device's address, also for the stream on port 8080.
            String host = sp.getString("host", "192.168.1.1");
            streamUrl = "http://" + host + ":8080/?action=stream";
            // The stream's account, from the same settings.
            MjpegUtils.user = sp.getString("user", "micronscope");
            MjpegUtils.password = sp.getString("password", "YOUR_PASSWORD");
            client = new Client(getApplicationContext(), socketListener);
            // The control channel uses the same host as the stream, but on port 2002.
            client.open(host, 2002);

            /****************************MjpegView*****************************/
            mMjpegView = findViewById(R.id.mjpegView);
            // A scale of -1 mirrors the stream horizontally.
            mMjpegView.setScaleX(-1);
            mMjpegView.setDownsampleRate(1);
            mMjpegView.setScaleType(ImageView.ScaleType.CENTER);
            // A long press on the stream toggles the seek bar through this activity's onLongClick.
            mMjpegView.setOnLongClickListener(this);
            mMjpegView.setLongClickable(true);

            //Buttons
            CaptureButton btnCapture = findViewById(R.id.take_photo);
            // Keeps the capture button drawn above the stream view.
            btnCapture.bringToFront();

            Button btnLeftFocus = findViewById(R.id.left_focus);
            btnLeftFocus.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onLeftFocus();
                }
            });
            btnLeftFocus.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // The flag must be true before the loop thread starts, because that thread
                    // exits as soon as it reads false; ACTION_UP in the touch listener clears it.
                    leftFocusLongPressing = true;
                    onLeftFocusLongPress();
                    return true;
                }
            });
            // Returning false leaves the event unconsumed, so click and long-click detection still
            // see the touch.
            btnLeftFocus.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if(event.getAction() == MotionEvent.ACTION_UP){
                        leftFocusLongPressing = false;
                    }
                    return false;
                }
            });

            Button btnRightFocus = findViewById(R.id.right_focus);
            btnRightFocus.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onRightFocus();
                }
            });
            btnRightFocus.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    rightFocusLongPressing = true;
                    onRightFocusLongPress();
                    return true;
                }
            });
            btnRightFocus.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if(event.getAction() == MotionEvent.ACTION_UP){
                        rightFocusLongPressing = false;
                    }
                    return false;
                }
            });

            Button btnSwitchLight = findViewById(R.id.switch_light);
            btnSwitchLight.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onSwitchLight();
                }
            });

            Button btnGoOrigin = findViewById(R.id.go_origin);
            btnGoOrigin.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onGoOrigin();
                }
            });

            Button btnAutoFocus = findViewById(R.id.auto_focus);
            btnAutoFocus.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onAutoFocus();
                }
            });

            // Capture taps and holds come back to takePictures and the record* methods below.
            btnCapture.setCaptureLisenter(this);
            /****************************Seekbar*****************************/
            seekBar = findViewById(R.id.seekBar);
            // Hidden until the stream is long-pressed. Its stored "value" (default 100) is added
            // as an offset to the final autofocus position.
            seekBar.setVisibility(View.INVISIBLE);
            int value = sp.getInt("value",100);
            seekBar.setProgress(value);

            // If permission is already granted, the save folder is created at once.
            requestPermissions();
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // The first long press shows the bar. The second saves its progress synchronously with
        // commit and hides it again. Returning false does not report the long click as consumed.
        if(seekBar.getVisibility() == View.INVISIBLE){
            seekBar.setVisibility(View.VISIBLE);
        }else{
            int value = seekBar.getProgress();
            SharedPreferences.Editor editor = sp.edit();
            editor.putInt("value", value);
            editor.commit();

            seekBar.setVisibility(View.INVISIBLE);
        }
        return false;
    }

    /***************************CAMERA METHODS**************************/

    private void requestPermissions() {
        // When permission is missing, this only asks for it (request code 1); it does not create
        // the folder here.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        } else {
            createPath();
        }
    }

    private void createPath() {
        File path = new File(save_dir);
        if(!path.exists()) {
            // mkdir creates only the last level, so the DCIM folder itself must already exist.
            path.mkdir();
        }
    }

    private void onPlay(){
        // Opening the HTTP stream does network I/O, so it runs off the UI thread; on failure
        // getHTTPInputStream returns null, and that null is passed to play.
        new Thread(new Runnable() {
            @Override
            public void run() {
                mMjpegView.play(MjpegUtils.getHTTPInputStream(streamUrl));
            }
        }).start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mMjpegView != null) {
            if (!mMjpegView.isRunning()) {
                onPlay();
            }
        }

        if(client != null) {
            // Reconnects in any state other than success, including after onStop has closed the
            // client.
            if (client.state != STATE_CONNECT_SUCCESS) {
                client.reconn();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Here only the failed state triggers a reconnect.
        if(client != null && client.state == STATE_CONNECT_FAILED) {
            client.reconn();
        }
    }

    public void onLeftFocus() {
        // One tap sends a step of 10; the right button sends -10.
        packet.pack("G0 X" + 10 + ";");
        client.send(packet);
    }
    private volatile boolean leftFocusLongPressing = false;
    /**
     * Sends "G0 X20;" and then spins without sleeping until a reply arrives or the button is
     * released, so each new step goes out only after the previous one is answered.
     */
    public void onLeftFocusLongPress() {
        Thread thread = new Thread(){
            public void run() {
                socketRecive = "";
                while(leftFocusLongPressing) {
                    packet.pack("G0 X" + 20 + ";");
                    client.send(packet);
                    while (socketRecive == "" && leftFocusLongPressing) {}
                    socketRecive = "";
                }
            }
        };
        thread.start();

    }

    public void onRightFocus() {
        packet.pack("G0 X" + -10 + ";");
        client.send(packet);
    }
    private volatile boolean rightFocusLongPressing = false;
    public void onRightFocusLongPress() {
        // Same loop as the left long press, but with a step of -20 and rightFocusLongPressing as
        // its flag.
        Thread thread = new Thread(){
            public void run() {
                socketRecive = "";
                while(rightFocusLongPressing) {
                    packet.pack("G0 X" + -20 + ";");
                    client.send(packet);
                    while (socketRecive == "" && rightFocusLongPressing) {}
                    socketRecive = "";
                }
            }
        };
        thread.start();
    }

    public void onSwitchLight() {
        // A single command string; the reply only ends up in socketRecive.
        packet.pack("G4;");
        client.send(packet);
    }

    public void onGoOrigin() {
        packet.pack("G90;");
        client.send(packet);
    }

    private volatile boolean autoFocusing = false;
    public void onAutoFocus() {
        // Blocks a second sweep while one is running; the autoFocus thread clears the flag at its
        // very end.
        if (!autoFocusing) {
            autoFocusing = true;
            autoFocus();
        }
    }

    public void saveImage(Context context, Bitmap bmp) {
        // Names are "MICRON" followed by epoch milliseconds.
        String fileName = "MICRON" + System.currentTimeMillis() + ".jpg";
        File file = new File(save_dir, fileName);
        try (FileOutputStream fos = new FileOutputStream(file)) {
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            showToast("图片保存失败");
        } catch (IOException e) {
            e.printStackTrace();
            showToast("图片保存失败");
        }

        try {
            // Registers the saved file with the media store, then asks the scanner to index it;
            // the success toast appears only if both calls return.
            MediaStore.Images.Media.insertImage(context.getContentResolver(), file.getAbsolutePath(), fileName, null);
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
            showToast("图片保存成功");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            showToast("图片保存失败");
        }

    }
    private Toast toast = null;
    public void showToast(String str) {
        // The screen height sets the offset. For example, on a 1080-pixel-high display the toast
        // is placed 180 pixels below centre. Each call replaces the toast field, so onStop and
        // onDestroy cancel only the latest toast.
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int height = dm.heightPixels;
        toast = Toast.makeText(this, str, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, height / 6);
        toast.show();
    }

    // Sweeps the focus range, samples image sharpness and moves to the sharpest position
    private void autoFocus() {
        Thread thread = new Thread() {
            public void run() {
                // Phase 1 sends "G1 X1000;" and waits up to 2000 ms for a reply.
                socketRecive = "";
                packet.pack("G1 X" + 1000 + ";");
                client.send(packet);
                // currentThreadTimeMillis counts this thread's running time, not wall-clock time,
                // so the limit counts only time the spinning thread is scheduled.
                long time = SystemClock.currentThreadTimeMillis();
                while(socketRecive == "" && SystemClock.currentThreadTimeMillis() - time <=2000){

                }
                socketRecive = "";
                // Phase 2 sends "G1 X0 V1000;" and samples sharpness until a reply arrives or 5000
                // ms have passed.
                packet.pack("G1 X" + 0 + " V" + 1000 + ";");
                client.send(packet);
                ArrayList<Double> mlist = new ArrayList<>();
                double oldvalue = 0;
                time = SystemClock.currentThreadTimeMillis();
                while (socketRecive == ""){
                    double newvalue = compute();
                    // Only values that differ from the previous sample are kept, so repeated reads
                    // of the same frame add one entry; list order follows sweep order.
                    if(newvalue != oldvalue){
                        mlist.add(newvalue);
                        oldvalue = newvalue;
                    }
                    if(SystemClock.currentThreadTimeMillis() - time > 5000)
                        break;
                }

                // Ties keep the earliest index. With an empty list, maxi stays 0.
                double max = 0;
                int maxi = 0;
                for(int i=0;i<mlist.size();i++){
                    double value = mlist.get(i);
                    if(value > max){
                        max = value;
                        maxi = i;
                    }
                }
                // Target is 1000 + progress - (maxi/size)*1000. Example: size 50, maxi 20,
                // progress 100 gives 1000+100-400 = 700. With an empty list, 0.0/0 is NaN, and
                // (int)NaN is 0, so "G1 X0;" is sent.
                packet.pack("G1 X" + (int)(1000 + seekBar.getProgress() - (double)maxi/mlist.size()*1000) + ";");
                socketRecive = "";
                client.send(packet);
                time = SystemClock.currentThreadTimeMillis();
                while(socketRecive == "" && SystemClock.currentThreadTimeMillis() - time <= 2000){

                }
                // Cleared only after the final move's wait, so a new tap can then start another
                // sweep.
                autoFocusing = false;
            }
        };
        thread.start();
    }

    /**
     * Scores sharpness as the standard deviation of the first channel of the displayed bitmap. It
     * returns 0 when there is no drawable, no bitmap, or an exception occurs in the OpenCV calls.
     */
    private double compute() {
        BitmapDrawable btd = (BitmapDrawable) mMjpegView.getDrawable();
        if(btd != null){
            Bitmap bitmap = btd.getBitmap();
            if(bitmap != null) {
                try {
                    Mat dst = new Mat();
                    MatOfDouble mean = new MatOfDouble();
                    MatOfDouble std = new MatOfDouble();
                    Utils.bitmapToMat(bitmap, dst);
                    Core.meanStdDev(dst, mean, std);
                    double value = std.toArray()[0];
                    // The Mats hold native memory and are freed explicitly after each sample.
                    dst.release();
                    mean.release();
                    std.release();
                    Log.i("", "" + value);
                    return value;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return 0;
    }

    /*************************JCODEC VIDEO SAVE*************************/

    private void performJcodec() {
        // Runs on a worker thread and blocks reading frames until mRunning turns false. Any
        // IOException ends the recording and shows an error toast.
        try {
            File out = new File(save_dir, "MICRON" + System.currentTimeMillis() + ".mp4");
            if (!out.exists()) {
                try {
                    out.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            SequenceEncoderMp4 se = new SequenceEncoderMp4(out);

            // The flag is checked once per frame, so a stop takes effect after the current frame
            // has been encoded.
            mRunning = true;
            try (MjpegInputStream mMjpegStream = new MjpegInputStream(MjpegUtils.getHTTPInputStream(streamUrl), 2)) {
                while (mRunning){
                    // 读取MJPEG帧  
                    Bitmap bitmap = mMjpegStream.readMjpegFrame();
                    se.encodeImage(bitmap);
                    se.encodeImage(bitmap); // 录制的视频是双份的
                }
            }
            // Runs after try-with-resources has closed the HTTP stream; the file is then handed to
            // the media scanner.
            se.finish();

            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(out)));
        } catch (IOException e) {
            e.printStackTrace();
            // recordError shows a toast, so it is posted to the UI thread.
            runOnUiThread(() -> recordError());
        }
    }

    @Override
    public void takePictures() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED) {//检查写SD的权限
            requestPermissions();
        } else {
            if (mMjpegView != null) {
                if (mMjpegView.isRunning()) {
                    // Grabs the frame currently shown in the view rather than reading a new one
                    // from the stream.
                    Bitmap image = ((BitmapDrawable) mMjpegView.getDrawable()).getBitmap();
                    saveImage(this, image);
                } else {
                    showToast("请先连接显微镜");
                }
            } else {
                showToast("请先连接显微镜");
            }
        }
    }

    @Override
    public void recordShort(long time) {
        // Only reports "too short" while a recording is actually running; the recording stops either way.
        if (mRunning) {
            showToast("视频太短");
        }
        mRunning = false;
    }

    @Override
    public void recordStart() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED) {
            requestPermissions();
        } else {
            if (mMjpegView != null) {
                if (mMjpegView.isRunning()) {
                    // performJcodec blocks on network reads, so it gets its own thread.
                    new Thread() {
                        public void run() {
                            performJcodec();
                        }
                    }.start();
                } else {
                    showToast("请先连接显微镜");
                }
            } else {
                showToast("请先连接显微镜");
            }
        }
    }

    @Override
    public void recordEnd(long time) {
        // The success toast appears as soon as the flag is seen; the worker thread still has to
        // finish and close the file afterwards.
        if (mRunning) {
            showToast("视频保存成功");
        }
        mRunning = false;
    }

    @Override
    public void recordZoom(float zoom) {
    }

    @Override
    public void recordError() {
        showToast("生成视频错误");
    }

    @Override
    protected void onStop() {
        super.onStop();


        if(client != null){
            // When the activity comes back, onResume reconnects if the state is no longer success.
            client.close();
        }

        // Cancels any toast still on screen.
        if(toast != null)toast.cancel();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(toast != null)toast.cancel();
    }

}
