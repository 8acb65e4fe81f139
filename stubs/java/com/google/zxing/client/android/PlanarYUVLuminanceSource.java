// Stand-in for zxing's Barcode Scanner classes (com.google.zxing.client.android), which were never
// published as a library; decoding is handed to the served zxing core (see README).
package com.google.zxing.client.android;

import com.google.zxing.LuminanceSource;

/** The luminance of a camera preview frame (YUV, Y plane first), cropped to a rectangle; core does the work. */
public final class PlanarYUVLuminanceSource extends LuminanceSource {
    private final com.google.zxing.PlanarYUVLuminanceSource source;

    public PlanarYUVLuminanceSource(byte[] yuvData, int dataWidth, int dataHeight, int left, int top,
                                    int width, int height, boolean reverseHorizontal) {
        // Cropping isn't passed on: isCropSupported stays false, unlike the wrapped core class.
        super(width, height);
        source = new com.google.zxing.PlanarYUVLuminanceSource(yuvData, dataWidth, dataHeight, left, top,
                width, height, reverseHorizontal);
    }

    @Override
    public byte[] getRow(int y, byte[] row) {
        return source.getRow(y, row);
    }

    @Override
    public byte[] getMatrix() {
        return source.getMatrix();
    }
}
