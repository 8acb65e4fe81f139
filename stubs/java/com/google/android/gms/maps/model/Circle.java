// Stand-in for Google Play services maps' Circle (com.google.android.gms.maps.model): the served
// play-services-maps is AndroidX-only and cannot join this support-library app (see README).
package com.google.android.gms.maps.model;

/** A circle on the stand-in map; a new centre redraws the map. */
public final class Circle {
    private final Runnable redraw;
    private volatile LatLng center;
    private final double radius;
    private final int fillColor;
    private final float strokeWidth;

    public Circle(Runnable redraw, CircleOptions options) {
        this.redraw = redraw;
        this.center = options.center;
        this.radius = options.radius;
        this.fillColor = options.fillColor;
        this.strokeWidth = options.strokeWidth;
    }

    public void setCenter(LatLng center) {
        this.center = center;
        redraw.run();
    }

    // For the stand-in map's drawing.
    public LatLng getCenter() {
        return center;
    }

    public double getRadius() {
        return radius;
    }

    public int getFillColor() {
        return fillColor;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }
}
