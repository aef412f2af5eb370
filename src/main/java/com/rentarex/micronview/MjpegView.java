package com.rentarex.micronview;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

/** Shows an MJPEG stream frame by frame. */
public class MjpegView extends ImageView {
    private int downsampleRate = 1;
    private volatile boolean running = false;

    public MjpegView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDownsampleRate(int downsampleRate) {
        this.downsampleRate = downsampleRate;
    }

    public boolean isRunning() {
        return running;
    }

    /** Called off the main thread: shows each frame on the main thread until the stream ends. A null stream plays nothing. */
    public void play(InputStream stream) {
        if (stream == null) return;
        running = true;
        try (MjpegInputStream in = new MjpegInputStream(stream, downsampleRate)) {
            while (true) {
                final Bitmap frame = in.readMjpegFrame();
                post(() -> setImageBitmap(frame));
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            running = false;
        }
    }
}
