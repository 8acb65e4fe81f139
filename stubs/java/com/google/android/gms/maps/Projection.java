// Stand-in for Google Play services maps' Projection (com.google.android.gms.maps), which
// android-maps-utils reads on its clustering path; see README.
package com.google.android.gms.maps;

import android.graphics.PointF;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * Web Mercator between the map's view pixels and latitude / longitude for one camera position
 * (bearing left out): the world is 256 dp wide at zoom 0 and doubles with each zoom level.
 */
public final class Projection {
    static final double EARTH_RADIUS_M = 6378137;

    private final int width;
    private final int height;
    private final double scale;
    private final double centerX;
    private final double centerY;

    Projection(CameraPosition camera, int width, int height, float density) {
        this.width = width;
        this.height = height;
        this.scale = worldSize(camera.zoom, density);
        this.centerX = x(camera.target.longitude) * scale;
        this.centerY = y(camera.target.latitude) * scale;
    }

    static double worldSize(float zoom, float density) {
        return 256 * density * Math.pow(2, zoom);
    }

    /** Longitude as a fraction of the world's width, 0 at -180. */
    static double x(double longitude) {
        return (longitude + 180) / 360;
    }

    /** Latitude as a fraction of the world's height, 0 at the top. */
    static double y(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static LatLng latLng(double x, double y) {
        double latitude = Math.toDegrees(2 * Math.atan(Math.exp((0.5 - y) * 2 * Math.PI)) - Math.PI / 2);
        return new LatLng(latitude, x * 360 - 180);
    }

    /**
     * Package-private and in float pixels; the Maps SDK's public toScreenLocation and
     * fromScreenLocation use integer Points.
     */
    PointF toScreenLocation(LatLng point) {
        return new PointF((float) (x(point.longitude) * scale - centerX + width / 2.0),
                (float) (y(point.latitude) * scale - centerY + height / 2.0));
    }

    LatLng fromScreenLocation(float px, float py) {
        return latLng((px - width / 2.0 + centerX) / scale, (py - height / 2.0 + centerY) / scale);
    }

    /** Pixels for the given metres at the given latitude. */
    float metresToPixels(double metres, double latitude) {
        return (float) (metres * scale / (2 * Math.PI * EARTH_RADIUS_M * Math.cos(Math.toRadians(latitude))));
    }

    public VisibleRegion getVisibleRegion() {
        return new VisibleRegion(new LatLngBounds(fromScreenLocation(0, height), fromScreenLocation(width, 0)));
    }
}
