// Stand-in for Google Play services maps' BitmapDescriptor (com.google.android.gms.maps.model): the
// served play-services-maps is AndroidX-only and cannot join this support-library app (see README).
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/** A marker image; the stand-in map draws its bitmap. */
public final class BitmapDescriptor {
    private final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /** For the stand-in map's drawing. */
    public Bitmap getBitmap() {
        return bitmap;
    }
}
