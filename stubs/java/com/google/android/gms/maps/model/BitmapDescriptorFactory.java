// Stand-in for Google Play services maps' BitmapDescriptorFactory (com.google.android.gms.maps.model):
// the served play-services-maps is AndroidX-only and cannot join this support-library app (see README).
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromBitmap(Bitmap image) {
        return new BitmapDescriptor(image);
    }
}
