/*
 * Reports taps and holds on the button to its CaptureListener. A press posts startRecord to run
 * after the system long-press timeout, and a release cancels it. The recording flag that
 * startRecord may have set then picks takePictures, recordShort or recordEnd. Hold times are in
 * milliseconds.
 */
package com.rentarex.micronview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.Button;

import com.rentarex.micronview.listener.CaptureListener;

/** Tap to take a photo; hold to record, release to stop. */
public class CaptureButton extends Button {
    /**
     * Holds are counted from the press, so they include the long-press wait. A recorded hold
     * released 1000 ms after the press gives recordShort(1000); one released at 3000 ms gives
     * recordEnd(3000).
     */
    private static final long MIN_RECORD_TIME = 1500;

    private CaptureListener captureLisenter;
    private boolean recording = false;
    private final Runnable startRecord = () -> {
        recording = true;
        captureLisenter.recordStart();
    };

    public CaptureButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCaptureLisenter(CaptureListener captureLisenter) {
        this.captureLisenter = captureLisenter;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            setPressed(true);
            recording = false;
            postDelayed(startRecord, ViewConfiguration.getLongPressTimeout());
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            setPressed(false);
            // Cancelling before reading the flag means a release inside the long-press timeout
            // never starts recording and takes a picture instead.
            removeCallbacks(startRecord);
            long time = event.getEventTime() - event.getDownTime();
            if (!recording) {
                captureLisenter.takePictures();
            } else if (time < MIN_RECORD_TIME) {
                captureLisenter.recordShort(time);
            } else {
                captureLisenter.recordEnd(time);
            }
        }
        // Consuming every event keeps the later ACTION_UP coming to this view.
        return true;
    }
}
