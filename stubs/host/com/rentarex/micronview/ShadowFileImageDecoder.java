// Host patch for Robolectric 4.18.1, named in robolectric.properties: its legacy ImageDecoder leaves
// decoding from a file descriptor (SDK 35) unimplemented, which MediaStore.Images.Media.insertImage uses.
package com.rentarex.micronview;

import android.graphics.ImageDecoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageDecoder;

import java.io.FileDescriptor;
import java.io.FileInputStream;

@Implements(ImageDecoder.class)
public class ShadowFileImageDecoder extends ShadowImageDecoder {
    @Implementation
    protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation, ImageDecoder.Source source) {
        return nCreate(new FileInputStream(fd), new byte[16384], preferAnimation, source);
    }
}
