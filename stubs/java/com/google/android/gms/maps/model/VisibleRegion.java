// Stand-in for Google Play services maps' VisibleRegion (com.google.android.gms.maps.model), which
// android-maps-utils reads on its clustering path; see README.
package com.google.android.gms.maps.model;

/** The part of the map the camera shows. */
public final class VisibleRegion {
    public final LatLngBounds latLngBounds;

    /**
     * Carries only the bounds; the Maps SDK's VisibleRegion also holds its four corner points.
     */
    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}
