/*
 * Shows a single tour stop on an offline site map and zooms in on it. onCreate reads the stop and
 * tour ids from the launching intent, resolves the stop's map by name, loads its image into the
 * map view and installs an annotation delegate that holds just that stop. Whenever the view
 * recalculates, it zooms to that stop's position. onStart and onStop open and close a timed
 * analytics event for the viewing.
 */
package com.brisalio.soltatix.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.brisalio.soltatix.R;
import com.brisalio.soltatix.data.Flurry;
import com.brisalio.soltatix.views.MapUtil;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.SiteMap;
import com.brisalio.autour.db.Stop;
import com.brisalio.util.TristanLogger;
import com.brisalio.util.Util;
import com.brisalio.widget.Anchor;
import com.brisalio.widget.MapView;
import com.brisalio.widget.PanZoomDelegate;
import com.brisalio.widget.PanZoomView;

public class ShowOnMapActivity extends AudioActivityBase
{
    private long stopId;
    String mapName = "";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView( R.layout.layout_show_on_map);
        // A missing extra yields 0, which is passed on to the datastore lookup unchanged.
        stopId = getIntent().getLongExtra(StopActivity.EXTRA_STOPID, 0);
        long tourId = getIntent().getLongExtra(StopActivity.EXTRA_TOURID, 0);
        final Stop stop = Datastore.getStopById(stopId);
        mapName = MapUtil.mapNameFromStop(stop);
        // With no map name, or later no loaded image, the method returns early. The screen then
        // keeps its bare layout with no delegates, listeners or title installed.
        if (mapName == null)
            return;
        final SiteMap map = Datastore.getVersionByName( mapName, SiteMap.class);

        final PanZoomDelegate delegate = MapUtil.loadMapImage( this, map);
        if (delegate == null)
            return;

        final MapView mapView = (MapView) findViewById(R.id.map);
        // The delegate gets a list holding only this stop and an empty second list. Index 0
        // therefore refers to this stop, which selectStop(0) and the recalc listener rely on.
        final MapUtil.Delegate annotationDelegate = new MapUtil.Delegate(
                ImmutableList.of(stop),
                ImmutableList.of(),
                MapUtil.isVector(delegate),
                mapView,
                map,
                tourId) {
            @Override
            public void updateAnnotationView(int type, int index, View view, Anchor anchor, float scale) {
                super.updateAnnotationView(type, index, view, anchor, scale);

                // Type 1 annotations are made non-clickable, and onAnnotationActivated below is
                // empty, so tapping the marker does nothing on this screen.
                if (type == 1) {
                    view.setClickable(false);
                }
            }

            @Override
            public void onAnnotationActivated(int type, int index, View view) {
            }

            @Override
            protected boolean showStopCode() {
                return false;
            }

            @Override
            protected boolean showTourInBubble() {
                return false;
            }
        };

        mapView.setDelegate(delegate);
        mapView.getAnnotationLayout().setConfig( new MapUtil.Config( null, 1) );
        mapView.getAnnotationLayout().setDelegate( annotationDelegate);
        annotationDelegate.selectStop( 0);
        mapView.setOnRecalcListener(new PanZoomView.OnRecalcListener() {
            // Runs on every recalculation, so the view zooms back to the stop after each layout
            // pass, not only the first.
            @Override
            public void onRecalc(PanZoomView panZoomView) {
                // Zoom into the stop.
                mapView.maxZoomToContentPoint(annotationDelegate.getAnnotationPosition( 0, 0));
            }
        });

        ((TextView) findViewById(R.id.header_title)).setText(Util.byLanguage(map.title));
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        final Stop stop = Datastore.getStopById(stopId);
        final Stop.StopByLanguage localeStop = stop.byLanguage();
        final ImmutableMap.Builder builder = new ImmutableMap.Builder();
        builder.put(Flurry.FLURRY_EVENT_LOCATE_VIEWED_PARAM_ID, String.valueOf(stopId));
        // A stop with no text in the current language is logged with an empty name.
        builder.put(Flurry.FLURRY_EVENT_LOCATE_VIEWED_PARAM_NAME, localeStop == null ? "" : localeStop.title);
        builder.put(Flurry.FLURRY_EVENT_LOCATE_VIEWED_PARAM_LANGUAGE, Datastore.get_language());
        final ImmutableMap logData = builder.build();
        // The true flag makes this a timed event, which onStop ends under the same event name.
        TristanLogger.logEvent(Flurry.FLURRY_EVENT_LOCATE_VIEWED, logData, true);
    }

    @Override
    protected void onStop() {
        TristanLogger.endTimedEvent(Flurry.FLURRY_EVENT_LOCATE_VIEWED);
        super.onStop();
    }

    public void onBack(View drawerItemView)
    {
        onBackPressed();
    }

    @Override
    public void onBackPressed()
    {
        finish();
    }

    @Override
    protected boolean shouldContinuePlayingOnStop() {
        // Returns the inherited goingBack flag unchanged, so audio continues past onStop only when
        // that flag is set.
        return goingBack;
    }
}
