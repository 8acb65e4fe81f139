/*
 * Hosts an online map with live location. onCreate chooses the map implementation from AMConfig:
 * for Google it creates a location updater and a GoogleMapView that shares that updater, then puts
 * the map under the translucent header. Lifecycle callbacks and activity results are passed on to
 * the location updater, and on resume the map refreshes its visited stops and redraws. As the
 * map's delegate, the activity hides or shows the header when the map asks for full-screen mode.
 */
package com.brisalio.soltatix.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.brisalio.soltatix.R;
import com.brisalio.soltatix.controller.AMActivityDelegate;
import com.brisalio.soltatix.controller.GoogleLocationUpdater;
import com.brisalio.soltatix.controller.ILocationUpdater;
import com.brisalio.soltatix.data.AMConfig;
import com.brisalio.soltatix.views.BaseOnlineMapView;
import com.brisalio.soltatix.views.GoogleMapView;
import com.brisalio.util.ViewUtils;
import com.brisalio.widget.TranslucentHeaderLayout;

public class OnlineMapActivity extends AudioActivityBase implements AMActivityDelegate {
    private ILocationUpdater locationUpdater;
    private BaseOnlineMapView mapView;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.layout_show_on_googlemap);
		TranslucentHeaderLayout headerLayout = (TranslucentHeaderLayout)findViewById(R.id.header_layout);
        ImageView menuButton = (ImageView) findViewById(R.id.menuBtn);
        // Only the GOOGLE provider branch sets locationUpdater and mapView, and the lifecycle
        // methods below use both.
        if(AMConfig.getOnlineMapProvider() == AMConfig.OnlineMapProvider.GOOGLE) {
            locationUpdater = new GoogleLocationUpdater(this);
            // The map gets the same updater that this activity resumes, pauses and stops.
            mapView = new GoogleMapView(this, 0, menuButton, locationUpdater);
        }

		headerLayout.addView(mapView, 0);
	}

	public void onBack(View view) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    private void expandContentView() {
        ViewUtils.viewop(this, R.id.header).setVisible(false, true);
    }

    private void contractContentView() {
        ViewUtils.viewop(this, R.id.header).setVisible(true, true);
    }


    @Override
    public void fullScreenMode(boolean fullscreen) {
        if (fullscreen)
            expandContentView();
        else
            contractContentView();

        ((TranslucentHeaderLayout) findViewById(R.id.header_layout)).oneshotInsetUpdate(false, true, false, true);

    }

    @Override
    protected void onStop() {
        locationUpdater.onStop();
        super.onStop();
    }

    @Override
    protected void onResume() {
        locationUpdater.onResume();
        // Visited state may have changed while the activity was hidden, so markers are refreshed
        // and the view redrawn before it shows.
        mapView.onVisitedChanged();
        mapView.invalidate();
        super.onResume();
    }

    @Override
    protected void onPause() {
        locationUpdater.onPause();
        super.onPause();
    }

    @Override
    protected void onActivityResult(int resultCode, int resultData, Intent intent) {
        super.onActivityResult(resultCode, resultData, intent);

        // Every result goes to the location updater without a check on the request code.
        locationUpdater.onActivityResult(resultCode, resultData, intent);
    }
}
