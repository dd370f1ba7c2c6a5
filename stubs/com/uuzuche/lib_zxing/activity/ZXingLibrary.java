// Stand-in of the lib_zxing QR scanner library (not served here): the real one measures the
// display for its camera view; the stand-in CaptureActivity has no camera, so nothing to set up.
package com.uuzuche.lib_zxing.activity;

import android.content.Context;

public class ZXingLibrary {
    public static void initDisplayOpinion(Context context) {
    }
}
