// Stand-in for Google Play services maps' OnMapReadyCallback (com.google.android.gms.maps): the
// served play-services-maps is AndroidX-only and cannot join this support-library app (see README).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
