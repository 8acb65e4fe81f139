// Stand-in for Google Play services maps' Marker (com.google.android.gms.maps.model): the served
// play-services-maps is AndroidX-only and cannot join this support-library app (see README).
package com.google.android.gms.maps.model;

/** A marker on the stand-in map; it reports its changes to the map that holds it. */
public final class Marker {

    /** The map side of a marker (the stand-in GoogleMap). */
    public interface Host {
        void redraw();

        void remove(Marker marker);

        void showInfoWindow(Marker marker);

        boolean isInfoWindowShown(Marker marker);
    }

    private final Host host;
    private volatile LatLng position;
    private final String title;
    private final String snippet;
    private volatile BitmapDescriptor icon;

    /**
     * Title and snippet stay fixed; the Maps SDK's Marker can change them with setTitle and
     * setSnippet.
     */
    public Marker(Host host, MarkerOptions options) {
        this.host = host;
        this.position = options.position;
        this.title = options.title;
        this.snippet = options.snippet;
        this.icon = options.icon;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
        host.redraw();
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    /** For the stand-in map's drawing; null means the default pin. */
    public BitmapDescriptor getIcon() {
        return icon;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
        host.redraw();
    }

    public void showInfoWindow() {
        host.showInfoWindow(this);
    }

    public boolean isInfoWindowShown() {
        return host.isInfoWindowShown(this);
    }

    public void remove() {
        host.remove(this);
    }
}
