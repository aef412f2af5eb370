package com.rentarex.micronview;

import org.jcodec.api.android.AndroidSequenceEncoder;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.Rational;

import java.io.File;
import java.io.IOException;

/** Writes Bitmaps to an H.264 MP4 file at 20 frames a second (ten frames a second, each encoded twice). */
public class SequenceEncoderMp4 extends AndroidSequenceEncoder {
    public SequenceEncoderMp4(File out) throws IOException {
        super(NIOUtils.writableChannel(out), Rational.R(20, 1));
    }
}
