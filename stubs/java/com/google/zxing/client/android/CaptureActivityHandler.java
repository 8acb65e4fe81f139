// Stand-in for zxing's Barcode Scanner classes (com.google.zxing.client.android), which were never
// published as a library; decoding is handed to the served zxing core (see README).
package com.google.zxing.client.android;

import android.os.Handler;

/** Holds the interface through which the decode thread reaches the scanning screen. */
public final class CaptureActivityHandler {
    private CaptureActivityHandler() {
    }

    /** The scanning screen: its handler receives decode_succeeded / decode_failed. */
    public interface ICaptureActivity {
        Handler getHandler();

        PlanarYUVLuminanceSource buildLuminanceSource(byte[] data, int width, int height);
    }
}
