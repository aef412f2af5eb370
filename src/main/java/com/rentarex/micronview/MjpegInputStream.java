package com.rentarex.micronview;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/** Reads the JPEG parts of a multipart MJPEG stream, each with a Content-Length header. */
public class MjpegInputStream extends DataInputStream {
    private final int downsampleRate;

    public MjpegInputStream(InputStream in, int downsampleRate) {
        super(new BufferedInputStream(in));
        this.downsampleRate = downsampleRate;
    }

    /** Returns the next frame decoded at the downsample rate; throws IOException when the stream fails or ends. */
    @SuppressWarnings("deprecation")
    public Bitmap readMjpegFrame() throws IOException {
        int length = -1;
        String line;
        // Skips the boundary and reads the part's headers up to the blank line after Content-Length.
        while ((line = readLine()) != null && (length < 0 || !line.isEmpty())) {
            if (line.toLowerCase().startsWith("content-length:")) {
                length = Integer.parseInt(line.substring(15).trim());
            }
        }
        if (line == null) throw new EOFException("end of stream");
        byte[] jpeg = new byte[length];
        readFully(jpeg);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = downsampleRate;
        Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, length, options);
        if (bitmap == null) throw new IOException("not a JPEG frame");
        return bitmap;
    }
}
