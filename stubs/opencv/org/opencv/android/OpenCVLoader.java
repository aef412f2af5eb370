// Stand-in for OpenCV's Android-only loader: loads the native library that org.openpnp:opencv ships.
package org.opencv.android;

public class OpenCVLoader {
    /** Loads OpenCV's native library and says whether it did. */
    public static boolean initDebug() {
        try {
            nu.pattern.OpenCV.loadLocally();
            return true;
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }
}
