// Stand-in for Google Play services maps' CameraUpdate (com.google.android.gms.maps): the served
// play-services-maps is AndroidX-only and cannot join this support-library app (see README).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/** A camera move: to a given position, or to fit bounds inside the view less a padding. */
public final class CameraUpdate {
    private final CameraPosition position;
    private final LatLngBounds bounds;
    private final int padding;

    CameraUpdate(CameraPosition position, LatLngBounds bounds, int padding) {
        this.position = position;
        this.bounds = bounds;
        this.padding = padding;
    }

    /** The position this update leads to from the current one, for a view of the given size. */
    CameraPosition apply(CameraPosition current, int width, int height, float density) {
        if (position != null) {
            LatLng target = position.target == null ? current.target : position.target;
            return new CameraPosition(target, clampZoom(position.zoom), position.bearing);
        }
        double west = Projection.x(bounds.southwest.longitude);
        double east = Projection.x(bounds.northeast.longitude);
        double north = Projection.y(bounds.northeast.latitude);
        double south = Projection.y(bounds.southwest.latitude);
        float zoom = current.zoom;
        int roomX = width - 2 * padding;
        int roomY = height - 2 * padding;
        // With no room the zoom stays as it was; the real map throws IllegalStateException for
        // this update before layout.
        if (roomX > 0 && roomY > 0) {
            double world = Projection.worldSize(0, density);
            double fit = Math.min(roomX / ((east - west) * world), roomY / ((south - north) * world));
            zoom = (float) (Math.log(fit) / Math.log(2));
        }
        return new CameraPosition(Projection.latLng((west + east) / 2, (north + south) / 2), clampZoom(zoom), 0);
    }

    private static float clampZoom(float zoom) {
        return Math.max(GoogleMap.MIN_ZOOM, Math.min(GoogleMap.MAX_ZOOM, zoom));
    }
}
