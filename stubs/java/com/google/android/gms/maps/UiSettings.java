// Stand-in for Google Play services maps' UiSettings (com.google.android.gms.maps): the served
// play-services-maps is AndroidX-only and cannot join this support-library app (see README).
package com.google.android.gms.maps;

/** The map's controls; the stand-in map draws none of them and keeps the settings as state. */
public final class UiSettings {
    /**
     * Starts false here; the Maps SDK enables the compass by default.
     */
    boolean compassEnabled;
    boolean mapToolbarEnabled = true;
    boolean myLocationButtonEnabled = true;

    UiSettings() {
    }

    public void setCompassEnabled(boolean enabled) {
        compassEnabled = enabled;
    }

    public void setMapToolbarEnabled(boolean enabled) {
        mapToolbarEnabled = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }
}
