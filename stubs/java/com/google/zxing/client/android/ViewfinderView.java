// Stand-in for zxing's Barcode Scanner classes (com.google.zxing.client.android), which were never
// published as a library; decoding is handed to the served zxing core (see README).
package com.google.zxing.client.android;

import android.graphics.Rect;

/** Holds the interface that tells where the viewfinder's frame lies. */
public final class ViewfinderView {
    private ViewfinderView() {
    }

    public interface ICameraSizer {
        /** The frame on screen. */
        Rect getFramingRect();

        /** The frame in preview-image coordinates: the part of each frame that is decoded. */
        Rect getFramingRectInPreview();
    }
}
