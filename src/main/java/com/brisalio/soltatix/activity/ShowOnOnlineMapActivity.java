/*
 * Shows a tour stop on an online map with live location. onCreate reads the stop and tour ids from
 * the intent and sets the header to the tour's localized title. When the configured provider is
 * Google, it builds a location updater and a map view, and the map view is inserted behind the
 * header bar. Each lifecycle callback and every activity result is forwarded to that location
 * updater, and onStart and onStop bracket a timed analytics event. fullScreenMode hides or shows
 * the header and has the layout refresh its insets.
 */
package com.brisalio.soltatix.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.google.common.collect.ImmutableMap;
import com.brisalio.soltatix.R;
import com.brisalio.soltatix.controller.AMActivityDelegate;
import com.brisalio.soltatix.controller.GoogleLocationUpdater;
import com.brisalio.soltatix.controller.ILocationUpdater;
import com.brisalio.soltatix.data.AMConfig;
import com.brisalio.soltatix.data.Flurry;
import com.brisalio.soltatix.theme.ThemedTextView;
import com.brisalio.soltatix.views.GoogleMapView;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Stop;
import com.brisalio.autour.db.Tour;
import com.brisalio.util.StringUtils;
import com.brisalio.util.TristanLogger;
import com.brisalio.util.ViewUtils;
import com.brisalio.widget.TranslucentHeaderLayout;

/***
 * Activity for showing online map
 */
public class ShowOnOnlineMapActivity extends AudioActivityBase implements AMActivityDelegate {
	private long stopId;
	private long tourId;
	private ILocationUpdater locationUpdater;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView( R.layout.layout_show_on_googlemap);

		stopId = getIntent().getLongExtra(StopActivity.EXTRA_STOPID, 0);
		tourId = getIntent().getLongExtra(StopActivity.EXTRA_TOURID, 0);

		// When the tour has no text for the current language, the header title is left as the
		// layout defines it.
		final Tour.TourByLanguage localeTour = Datastore.getTour(tourId).byLanguage();
		if (localeTour != null) {
			ThemedTextView tv = (ThemedTextView) findViewById(R.id.header_title);
			tv.setHtml(StringUtils.stringWithDirectionalMark(localeTour.title).toString());
		}

		// Setup a TranslucentHeaderLayout as the basis for the map.
		// (Inserts the header bar on top of the map.)
		final TranslucentHeaderLayout headerLayout = (TranslucentHeaderLayout) findViewById(R.id.header_layout);

		FrameLayout mapView = null;

		final AMConfig.OnlineMapProvider provider = AMConfig.getOnlineMapProvider();
		// locationUpdater and mapView are assigned only in this branch. The lifecycle methods
		// below call locationUpdater without a check, so it must be set before onStart runs.
		if (provider == AMConfig.OnlineMapProvider.GOOGLE) {
			locationUpdater = new GoogleLocationUpdater(this);
            mapView = new GoogleMapView(this, tourId, stopId, locationUpdater);
        }

		headerLayout.addView(mapView, 0); // Insert as first view in the layout (at the back)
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

	private void expandContentView() {
		// Hide the header.
		ViewUtils.viewop(this, R.id.header).setVisible(false, true);
	}

	private void contractContentView() {
		ViewUtils.viewop(this, R.id.header).setVisible(true, true);
	}

	/**
	 * Called through AMActivityDelegate. It switches the header between hidden and shown, then
	 * asks the header layout for a one-time inset update so the map behind it follows the new
	 * header state.
	 */
	@Override
	public void fullScreenMode(boolean enabled) {
		//	full screen button was pressed
		if (enabled)
			expandContentView();
		else
			contractContentView();

		// Inform the layout that the decor arrangement has changed, so it updates its background views.
		final TranslucentHeaderLayout headerLayout = (TranslucentHeaderLayout) findViewById(R.id.header_layout);
		headerLayout.oneshotInsetUpdate(false, true, false, true);
	}

	@Override
	protected void onStop() {
		locationUpdater.onStop();
		TristanLogger.endTimedEvent(Flurry.FLURRY_EVENT_LOCATE_VIEWED);
		super.onStop();
	}

	@Override
	protected void onStart()
	{
		// The updater is started before super.onStart, and onStop stops it before super.onStop, so
		// its start and stop bracket the base class's.
		locationUpdater.onStart();
		super.onStart();
		final Stop stop = Datastore.getStopById(stopId);
		final Stop.StopByLanguage localeStop = stop.byLanguage();
		final ImmutableMap.Builder builder = new ImmutableMap.Builder();
		builder.put(Flurry.FLURRY_EVENT_LOCATE_VIEWED_PARAM_ID, String.valueOf(stopId));
		// This is the same timed event the offline map screen logs, and onStop here ends it.
		builder.put(Flurry.FLURRY_EVENT_LOCATE_VIEWED_PARAM_NAME, localeStop == null ? "" : localeStop.title);
		builder.put(Flurry.FLURRY_EVENT_LOCATE_VIEWED_PARAM_LANGUAGE, Datastore.get_language());
		final ImmutableMap logData = builder.build();
		TristanLogger.logEvent(Flurry.FLURRY_EVENT_LOCATE_VIEWED, logData, true);
	}

	@Override
	protected void onResume() {
		// Resume and pause follow the same order, reaching the updater before the base class.
		locationUpdater.onResume();
		super.onResume();
	}

	@Override
	protected void onPause() {
		locationUpdater.onPause();
		super.onPause();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every result reaches the updater whatever its request code, so any filtering by code is
		// left to the updater.
		locationUpdater.onActivityResult(requestCode, resultCode, data);
	}
}
