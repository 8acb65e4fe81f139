// Stand-in for zxing's Barcode Scanner classes (com.google.zxing.client.android), which were never
// published as a library; decoding is handed to the served zxing core (see README).
package com.google.zxing.client.android.camera;

import android.graphics.Rect;

import com.google.zxing.client.android.PlanarYUVLuminanceSource;
import com.google.zxing.client.android.ViewfinderView;

public final class CameraManager {
    private CameraManager() {
    }

    /** The frame's part inside the sizer's preview rectangle, or null while there is none. */
    public static PlanarYUVLuminanceSource buildLuminanceSource(ViewfinderView.ICameraSizer sizer, byte[] data,
                                                                int width, int height, boolean reverseHorizontal) {
        Rect rect = sizer.getFramingRectInPreview();
        if (rect == null) {
            return null;
        }
        return new PlanarYUVLuminanceSource(data, width, height, rect.left, rect.top, rect.width(), rect.height(),
                reverseHorizontal);
    }
}
