package com.brisalio.soltatix.activity;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.brisalio.autour.AppHost;
import com.brisalio.autour.AutourApplication;
import com.brisalio.soltatix.data.AMConfig;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLngBounds;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

import static org.junit.Assert.assertTrue;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

/**
 * With the online map switched on (as the developer settings do), Home's map button opens
 * the online map of the tours' stops, where the two close stops share a cluster marker: its tap
 * pages through both and leads to the stop, whose Locate shows it, with its info window, on the
 * online map; the device's position shows as the map's dot. A phone's screen: the map keeps 200
 * pixels free around the stops it fits.
 */
@RunWith(AppHost.NewProcess.class)
@Config(application = AutourApplication.class, qualifiers = "xxhdpi")
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OnlineMapActivityTest {
    private AppHost host;

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void theOnlineMapShowsTheStopsAndLeadsToTheStop() throws Exception {
        host = new AppHost();
        // Home's map, as the developer settings give it (the site shows each tour's map as a tab)
        AMConfig.overrideProperty(AMConfig.TOUR_MAP_ENABLED, false);
        assertTrue(host.enterHome());
        // Set before the map button is tapped.
        AMConfig.overrideProperty(AMConfig.ONLINE_MAP_ENABLED, true);
        assertTrue(host.tap("navigationBtn1"));
        assertTrue(host.runUntil(() -> host.top() instanceof OnlineMapActivity, 60000));
        // Lets the map load before the position fix is sent.
        host.settle(1000);
        // the device's position: the map draws its dot there
        host.locate(31.7722, 35.2018);
        // Redrawn each time it is polled until the dot's pixel appears.
        assertTrue(host.runUntil(() -> dotShownAt(31.7722, 35.2018), 60000));

        // The tap lands on the cluster marker of the two close stops.
        tapOnMap(31.77151, 35.20352);
        // next_arrow shows that the window pages through more than one stop.
        assertTrue(host.runUntil(() -> host.find("The mosaic floor") != null && host.find("next_arrow") != null, 60000));
        assertTrue(host.tap("The mosaic floor"));
        assertTrue(host.runUntil(() -> host.top() instanceof StopActivity, 60000));
        assertTrue(host.tap("Locate"));
        assertTrue(host.runUntil(() -> host.top() instanceof ShowOnOnlineMapActivity
                && host.texts().contains("The mosaic floor"), 60000));
    }

    /**
     * The last SupportMapFragment among the top activity's fragments, or null if it has none.
     */
    private SupportMapFragment mapFragment() {
        SupportMapFragment fragment = null;
        for (Fragment shown : ((FragmentActivity) host.top()).getSupportFragmentManager().getFragments()) {
            fragment = shown instanceof SupportMapFragment ? (SupportMapFragment) shown : fragment;
        }
        return fragment;
    }

    /** Where the point lies in the map's view (linear over a garden's few hundred metres). */
    private static PointF pointOnMap(GoogleMap map, View view, double latitude, double longitude) {
        // Linear interpolation across the visible bounds. North is at the top, so y runs from
        // northeast latitude down. For example, a longitude a quarter of the way across the span
        // gives x = 0.25 × width.
        LatLngBounds seen = map.getProjection().getVisibleRegion().latLngBounds;
        return new PointF((float) ((longitude - seen.southwest.longitude) / (seen.northeast.longitude - seen.southwest.longitude)) * view.getWidth(),
                (float) ((seen.northeast.latitude - latitude) / (seen.northeast.latitude - seen.southwest.latitude)) * view.getHeight());
    }

    /** Whether the map, drawn now, shows the user's dot where the point lies. */
    private boolean dotShownAt(double latitude, double longitude) {
        View view = mapFragment().getView();
        // A one-element array, because the callback cannot assign a local variable.
        boolean[] shown = new boolean[1];
        mapFragment().getMapAsync(map -> {
            Bitmap drawn = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(drawn));
            PointF point = pointOnMap(map, view, latitude, longitude);
            // Exact colour match with no tolerance. The pixel under the point must be the dot's
            // own colour.
            shown[0] = drawn.getPixel((int) point.x, (int) point.y) == GoogleMap.MY_LOCATION_COLOR;
        });
        // Runs the pending getMapAsync callback now. Without this, shown[0] would stay false.
        shadowMainLooper().idle();
        return shown[0];
    }

    /** Taps the map where the point lies. */
    private void tapOnMap(double latitude, double longitude) {
        SupportMapFragment fragment = mapFragment();
        View view = fragment.getView();
        // The callback runs when the main looper runs. The tap therefore waits for the caller's
        // following runUntil.
        fragment.getMapAsync(map -> {
            PointF point = pointOnMap(map, view, latitude, longitude);
            int[] at = new int[2];
            // tapAt takes screen coordinates, so the view's screen offset is added to the point.
            view.getLocationOnScreen(at);
            host.tapAt(at[0] + point.x, at[1] + point.y - 10);
        });
    }
}
