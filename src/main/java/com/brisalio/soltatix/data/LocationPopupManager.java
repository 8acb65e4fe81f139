package com.brisalio.soltatix.data;

import android.graphics.Bitmap;
import android.location.Location;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;

import com.google.common.collect.Sets;
import com.brisalio.soltatix.R;
import com.brisalio.soltatix.S;
import com.brisalio.soltatix.activity.TourActivity;
import com.brisalio.soltatix.controller.LocationTriggeredStopDelegate;
import com.brisalio.soltatix.views.LocationAlertsView;
import com.brisalio.soltatix.views.LocationAudioPopupView;
import com.brisalio.soltatix.views.LocationPopupView;
import com.brisalio.soltatix.views.LocationVideoPopupView;
import com.brisalio.soltatix.views.MapPinView;
import com.brisalio.soltatix.views.MapUtil;
import com.brisalio.autour.db.AutourBeacon;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Stop;
import com.brisalio.autour.db.Tour;
import com.brisalio.autour.db.VersionedModel;
import com.brisalio.component.AudioController;
import com.brisalio.component.GeoUtil;
import com.brisalio.util.StringUtils;
import com.brisalio.util.TagParser;

import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;

/**
 * Shows location-triggered stop alerts in a LocationAlertsView and tracks which stops are
 * triggered. It reports each recalculation to registered delegates as a pair of old and new
 * Triggered snapshots.
 */
public class LocationPopupManager implements LocationTriggeredStopDelegate {

	public static interface Delegate {
		public void onTriggerChange(Triggered previous, Triggered current);
	}

	/**
	 * Static, so it is shared by every manager instance and survives a tour switch. reset() clears
	 * its retained stop id.
	 */
	private static final LocationPopupAudioManager audioManager = new LocationPopupAudioManager();

	LocationAlertsView alertsView;
	Tour tour;
	boolean isBeaconTour;
	GeoUtil.Coordinate location = null;
	Map<String, TourActivity.BeaconDistance> beacons = null;
	boolean shouldHideBackground;
	/**
	 * Flag that is set when the view needs to be slid into view.
	 */
	boolean slideOn;
	boolean didLaunchStop;

	List<Stop> triggerableStops;
	List<Delegate> delegates;
	Triggered triggered;
	public Triggered getTriggered() {
		return triggered;
	}
	/**
	 * Immutable snapshot of the trigger state. A front ID of 0 means nothing is front-triggered,
	 * and then every stop reports NOT_TRIGGERED.
	 */
	public static class Triggered {
		public final long frontTriggeredID;
		public final HashSet<Long> triggeredIDs;
		/** Creates a new object. Either provide both, or nothing. */
		public Triggered(long frontTriggeredID, Collection<Long> triggeredIDs) {
			this.frontTriggeredID = frontTriggeredID;
			// The IDs are copied, so later changes to the caller's collection do not affect this
			// snapshot. A null collection gives an empty set.
			this.triggeredIDs = triggeredIDs != null ? new HashSet<Long>(triggeredIDs) : new HashSet<Long>();
		}
		/** Returns a set which is the symmetric difference of {@code otherTriggered}'s 
		 * triggered IDs and this triggered IDs. If the front {@code frontTriggeredID}s don't match,
		 * they're both added to the resulting set.
		 * @param otherTriggered
		 * @return the symmetric difference
		 */
		public Set<Long> getChangedIDs(Triggered otherTriggered) {
			// For example, {1,2} against {2,3} gives {1,3}.
			HashSet<Long> ret = new HashSet<Long>(Sets.symmetricDifference(this.triggeredIDs, otherTriggered.triggeredIDs));
			if (this.frontTriggeredID != otherTriggered.frontTriggeredID) {
				// Front IDs of 0 or below mean "none" and are never added to the result.
				if (this.frontTriggeredID > 0)
					ret.add(this.frontTriggeredID);
				if (otherTriggered.frontTriggeredID > 0)
					ret.add(otherTriggered.frontTriggeredID);
			}
			return ret;
		}

		/**
		 * Returns the {@link MapPinView.TriggerState} for a given {@code stopID}, specifically
		 * checking to see if it matches the {@code frontTriggeredID} or is in the
		 * {@code triggeredIDs} set.
		 * @param stopID the ID of the stop to check
		 * @return the corresponding {@link MapPinView.TriggerState}
		 */
		public MapPinView.TriggerState getTriggerState(long stopID) {
			if (frontTriggeredID > 0) {
				if (stopID == frontTriggeredID) {
					return MapPinView.TriggerState.FRONT_TRIGGERED;
				} else if (triggeredIDs.contains(stopID)) {
					return MapPinView.TriggerState.TRIGGERED;
				}
			}
			return MapPinView.TriggerState.NOT_TRIGGERED;
		}
		/**
		 * Same as {@link #getTriggerState(long)} but checks a collection of stops, preferring
		 * front-triggered and then triggered.
		 * @param stopIDs The list of IDs to check.
		 * @return The corresponding {@link MapPinView.TriggerState}
		 */
		public MapPinView.TriggerState getTriggerState(Collection<Long> stopIDs) {
			MapPinView.TriggerState ret = MapPinView.TriggerState.NOT_TRIGGERED;
			if (frontTriggeredID > 0) {
				// Returns as soon as the front stop is found. A TRIGGERED match only holds if no
				// later ID turns out to be the front stop.
				for (long stopID : stopIDs) {
					if (stopID == frontTriggeredID) {
						return MapPinView.TriggerState.FRONT_TRIGGERED;
					} else if (triggeredIDs.contains(stopID)) {
						ret = MapPinView.TriggerState.TRIGGERED;
					}
				}
			}
			return ret;
		}
	}

	public LocationPopupManager(final LocationAlertsView alertsView, final Tour tour) {
		this.alertsView = alertsView;
		this.tour = tour;
		this.isBeaconTour = TourData.isBeaconifiedTour(tour);
		this.location = null;

		shouldHideBackground = false;
		slideOn = false;
		triggerableStops = new ArrayList<Stop>();
		delegates = new ArrayList<Delegate>();
		// Starts with an empty state, so the first setLocation call reports every triggered stop
		// as changed.
		triggered = new Triggered(0, null);

		// Collect the tour's stops that can be auto-triggered
		for (final Long stopId : TourData.getTourStopID(tour)) {
			Stop stop = Datastore.getStopById(stopId);
			if (isStopTriggerable(stop, tour)) {
				triggerableStops.add(stop);
			}
		}
	}

	public static void reset() {
		// switch the tour -- the audio player functionality can remain but throw away the retained stop id
		AudioController.get().unloadPlayer();
		audioManager.clear();
	}

	public void addDelegate(Delegate delegate) {
		delegates.add(delegate);
	}

	public void removeDelegate(Delegate delegate) {
		delegates.remove(delegate);
	}

	/**
	 * DESCRIPTION:
	 * Callback to respond to location updates. Manages how, and which, alerts to display depending on
	 * the user's location and the stop location entries.
	 * @param newLocation GeoUtil.Coordinate - The user's updated location.
	 */
	public void setLocation(GeoUtil.Coordinate newLocation, Map<String, TourActivity.BeaconDistance> newBeacons) {

		location = newLocation;

		// A null beacon map keeps the last known beacons, so GPS-only updates do not wipe them.
		if (newBeacons != null) beacons = newBeacons;

		// Update the distance on every alert already on screen; the first
		// of them is the front stop
		VersionedModel frontStop = null;
		// Alerts already shown keep the front position ahead of any newly triggered stop.
		for (LocationPopupView view : alertsView.getLocationPopupViewsList()) {
			if (frontStop == null) frontStop = view.getStop();
			updateDistance(view);
		}

		List<Long> autotriggeredIDs = new ArrayList<Long>();

		// Update triggered status and display alerts for newly triggered stops
		alertsView.recalculateAutotriggerPopups();
		for (Stop stop : triggerableStops) {
			if (isStopTriggered(tour, stop, location, beacons)
				&& (!TourData.wasStopTriggered(tour.uid, stop.uid))) {
				// Reference comparison. The front stop is kept out of autotriggeredIDs, so the
				// triggered set only holds the non-front stops.
				if (stop != frontStop) autotriggeredIDs.add(stop.uid);
				if (frontStop == null) frontStop = stop;
				if (!alertsView.isAlertAlreadyDisplayed(stop)) addLocationAlert(stop);
			}
		}

		// save the old triggered state for comparison
		Triggered prevTriggered = triggered;
		// create and save the new triggered state (determining which stop is front-triggered)
		triggered = new Triggered(frontStop == null ? 0 : frontStop.uid, autotriggeredIDs);
		// send the old and new triggered states to all delegates
		for (Delegate del : delegates) {
			del.onTriggerChange(prevTriggered, triggered);
		}

		// The slide-in runs only once per manager, on the first location update.
		if (!slideOn) {
			// slide the view into place
			slideOn = true;

			// This starts fully off-screen: a negative right margin equal to the popup's maximum
			// width.
			final int original = -alertsView.getContext().getResources().getDimensionPixelOffset(R.dimen.location_popup_view_max_width);
			final int margin = alertsView.getContext().getResources().getDimensionPixelSize(R.dimen.location_popup_view_edge_TD_margin)
					+ alertsView.getContext().getResources().getDimensionPixelOffset(R.dimen.location_popup_view_max_width);

			Animation a = new Animation() {

				@Override
				protected void applyTransformation(float interpolatedTime, Transformation t) {

					FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)alertsView.getLayoutParams();
					// The margin animates from -maxWidth up to the edge margin over 500 ms. For
					// example, with a max width of 300 and an edge margin of 16, it goes from -300
					// to 16.
					params.rightMargin = original + (int)((float)(margin) * interpolatedTime);

					alertsView.setLayoutParams(params);
				}
			};

			a.setDuration(500);
			alertsView.startAnimation(a);

		}

		toggleAlertBlurBackground(shouldHideBackground);

	}

	public void toggleAlertView(boolean show) {
		alertsView.setVisibility(show ? View.VISIBLE : View.GONE);
		// Maintain background visibility
		toggleAlertBlurBackground(shouldHideBackground);
	}

	public void toggleAlertBlurBackground(boolean hide) {
		shouldHideBackground = hide;
		// The background stays hidden while the alert list is empty, even when hiding was
		// requested. The requested flag is still remembered in shouldHideBackground.
		alertsView.findViewById(R.id.views_background).setVisibility(hide && !alertsView.isAlertsListEmpty() ? View.VISIBLE : View.GONE);
	}

	public void onPause() {
		alertsView.onPause();
	}

	public void onResume() {
		// Cleared on resume, so a stop launch is only reported until the activity comes back to
		// the foreground.
		didLaunchStop = false;
		alertsView.onResume();
	}

	/**
	 * Allow either the activity or other objects to control the audio manager.
	 * @param pause Boolean - Sets the isPaused value in the audio manager.
	 */
	public void audioManagerSetPause(boolean pause) {
		// Writes the shared static audio manager, so this affects every manager instance.
		audioManager.isPaused = pause;
	}

	public void pauseAudio() {
		alertsView.pauseAudio();
	}

	public boolean didLaunchStop() {
		return didLaunchStop;
	}

	// Helpers

	/**
	 * DESCRIPTION:
	 * Refresh the distance from the location for a particular alert view. This is specific as different stops
	 * have different tags. For exmaple, if it's a beacon tour, we need to take in consideration the stop's beacons.
	 * If it's a GPS tour we need to parse the stop coordinates.
	 * @param view - LocationPopupView - An LocationPopupView view inside the stack that is showing. Each view
	 * has a particular stopId we will use to determine how to refresh its distance
	 */
	private void updateDistance(LocationPopupView view) {
		// Get distance in km or beacon units for autotrigger tours
		double distance = (isBeaconTour) ?
				beaconDistance(view.getStop(), beacons) : distanceInKilometers(getCoordinateFromStopLocation(view.getStopLocation()), location);

		view.updateDistance(distance);
	}

	/**
	 * DESCRIPTION:
	 * Returns the current distance between the user and the stop's beacons.
	 * If the stop has no beacons, or none of them is in the given map, the method returns
	 * a Double.MAX_VALUE value telling the caller that the distance is very far (and we cannot detect it)
	 * @param stop The stop object we will compare the beacon distance with.
	 * @param beacons The current list of beacons and their respective distance from the user's position
	 * @return The minimum distance from the stop beacon(s) to the user
	 */
	public static double beaconDistance(VersionedModel stop, Map<String, TourActivity.BeaconDistance> beacons) {
		double distance = Double.MAX_VALUE;

		// Dereferences beacons directly, so callers must pass a non-null map. An empty map returns
		// Double.MAX_VALUE.
		if (beacons.keySet().size() > 0) {
			// The stop-to-beacon map is rebuilt on every call.
			Collection<AutourBeacon> listOfBeacons = TourData.createStopToBeaconMap().get(stop);

			/**
			Since one stop can have multiple beacons, choose the smallest value for distance.
			 */
			if (listOfBeacons != null) {
				for (AutourBeacon beacon : listOfBeacons) {
					// Beacons not present in the map are skipped, so the result is the closest one
					// that was seen.
					TourActivity.BeaconDistance beaconDistance = beacons.get(TourActivity.beaconIdentifier(beacon));
					if (beaconDistance != null && (distance == 0 || beaconDistance.distance < distance)) {
						distance = beaconDistance.distance;
					}
				}
			}
		}

		return distance;
	}

	/**
	 * DESCRIPTION:
	 * Prepare popup objects for standard, audio, and video stop types, and then attach them to the given view.
	 * @param stop Stop - The stop model that generated the alert
	 */
	private void addLocationAlert(final Stop stop) {

		Stop.StopByLanguage stopByLanguage = stop.byLanguage();
		// Stops with no data for the current language get no alert at all.
		if (stopByLanguage == null) {
			return;
		}

		LocationPopupView alertView = null;

		// Get the appropriate view type based on the stop's first section (1 = audio, 2 = video)
		if (stopByLanguage.sections != null && stopByLanguage.sections.size() > 0) {
			Stop.StopSectionByLanguage section = stop.byLanguage().sections.get(0);
			// An audio section without media falls through to the default popup.
			if (section.type == 1 && section.media != 0) {
				// The return value is ignored here.
				Datastore.getFile(section.media);
				alertView = new LocationAudioPopupView(alertsView.getContext(), tour, stop);
			} else if (section.type == 2) {
				alertView = new LocationVideoPopupView(alertsView.getContext(), tour, stop);
			}

		}

		// If the stop is triggered but has no media or an invalid type, use the default popup
		if (alertView == null)
			alertView = new LocationPopupView(alertsView.getContext(), tour, stop);

		if (alertView != null) {
			// The auto-trigger sound plays once for each alert that is added.
			AMAudioManager.get().playStopAutoTriggered();
			alertView.setTriggeredStopDelegate(this);
			// refresh the distance shown on the alert
			updateDistance(alertView);
			alertsView.addAlert(alertView);
		}
	}

	/**
	 * DESCRIPTION:
	 * Callback to respond to starting stops. Marks the alert's stop as triggered, then
	 * removes the alert via the alert view and refreshes the triggered state.
	 *
	 * @param alert LocationPopupView - The alert that, upon entering, it launched the tour stop.
	 */
	@Override
	public void addTriggeredStop(LocationPopupView alert) {
		if (alert == null) {
			return;
		}
		// Marks the stop as triggered, so setLocation will not raise its alert again.
		if (!TourData.wasStopTriggered(tour.uid, alert.getStop().uid)) {
			TourData.setStopTriggerState(tour.uid, alert.getStop().uid);
		}

		// Must run this later since a user may be entering a stop while we are still
		// looping through a list of triggers. This would throw a concurrent modification
		// error on the location callback
		final LocationPopupView finalAlert = alert;
		// Posting defers removal and recalculation until the current location callback's loop has
		// finished.
		alertsView.post(new Runnable() {
			@Override
			public void run() {
				alertsView.onStopFinished(finalAlert);
				// this should result in recalculation of the triggered state, removing the one just added
				setLocation(location, beacons);
			}
		});
	}

	/**
	 * Special case of addTriggeredStop which doesn't remove the stop from the alertsView, since
	 * the current stop alert is still active (though its represented stop has changed).
	 */
	@Override
	public void addMilestoneTriggeredStop(LocationPopupView alert) {
		// Only marks the trigger. The alert stays in alertsView and no recalculation is run.
		if (alert != null && !TourData.wasStopTriggered(tour.uid, alert.getStop().uid)) {
			TourData.setStopTriggerState(tour.uid, alert.getStop().uid);
		}
	}

	@Override
	public void willLaunchStop(LocationPopupView alert) {
		didLaunchStop = true;
	}


	// StopLocator helpers


	public static boolean ensureLoaded(long stopID, File audioSrc, boolean play, String songTitle, Bitmap artwork) {
		return audioManager.ensureLoaded(stopID, audioSrc, play, songTitle, artwork);
	}

	/**
	 * Determines if the location provided is close enough to the stop to consider it triggered
	 * @param stop - Stop - The stop to check.
	 * @param userLocation - GeoUtil.Coordinate - The user's location (latitude & longitude).
	 */
	public static boolean isStopTriggered(Tour tour, Stop stop, GeoUtil.Coordinate userLocation, Map<String, TourActivity.BeaconDistance> beacons) {
		if (TourData.isBeaconifiedTour(tour)) {
			double distance = LocationPopupManager.beaconDistance(stop, beacons);
			// For beacon tours there is no radius here: the measured distance decides, through
			// TourActivity.distanceValid.
			return TourActivity.distanceValid(distance);

		} else {
			// An unparseable stop location or a null user location gives Double.MAX_VALUE, so the
			// stop never triggers.
			double distance_meters = distanceInMeters(userLocation, getCoordinateFromStopLocation(stop.location));
			double triggerDistance = getStopAutoTriggerRadius(tour, stop);
			return distance_meters <= triggerDistance;
		}
	}

	/**
	 * Computes a GeoUtil.Coordinate from a stop location string.
	 * @param location the String location to parse
	 * @return GeoUtil.Coordinate - the coordinate parsed, or null if the string doesn't match
	 */
	public static GeoUtil.Coordinate getCoordinateFromStopLocation(String location) {
		// location must be non-null, because the matcher is built from it before any check.
		Matcher match = MapUtil.reLocation.matcher(location);
		if (match.matches()) {
			// Groups 2 and 3 of MapUtil.reLocation are taken as latitude and longitude, in that
			// order.
			double x = Double.parseDouble(match.group(2));
			double y = Double.parseDouble(match.group(3));
			return new GeoUtil.Coordinate(x, y);
		} else return null;
	}

	/**
	 * Calculates the distance in meters between two GeoUtil.Coordinate objects.
	 * Note: Coordinates should be GPS latitude and longitude.
	 * @param p1 GeoUtil.Coordinate - The first coordinate.
	 * @param p2 GeoUtil.Coordinate - The second coordinate.
	 */
	public static double distanceInMeters(GeoUtil.Coordinate p1, GeoUtil.Coordinate p2) {
		double distance = 0.0;

		// use android location classes
		if ((p1 != null) && (p2 != null)) {
			Location pointOne = new Location("user location");
			pointOne.setLatitude(p1.latitude);
			pointOne.setLongitude(p1.longitude);
			Location pointTwo = new Location("stop");
			pointTwo.setLatitude(p2.latitude);
			pointTwo.setLongitude(p2.longitude);
			// distanceTo returns a float in metres, which is widened to double.
			distance = pointOne.distanceTo(pointTwo);
		} else {
			distance = Double.MAX_VALUE;
		}

		return distance;
	}

	/**
	 * Same as {@link #distanceInMeters(com.brisalio.component.GeoUtil.Coordinate, com.brisalio.component.GeoUtil.Coordinate)}
	 * @param p1 First coordinate.
	 * @param p2 Second coordinate.
	 * @return Distance in km
	 */
	public static double distanceInKilometers(GeoUtil.Coordinate p1, GeoUtil.Coordinate p2) {
		double dist = distanceInMeters(p1, p2);
		// The MAX_VALUE sentinel is left unscaled, so callers can still compare against it.
		if (dist < Double.MAX_VALUE) dist /= 1000.0;
		return dist;
	}

	/**
	 * Determine whether or not a stop should be able to be triggered by AcoustiGuide.
	 * @param stop The stop to determine eligibility for.
	 * @return Whether the stop can be triggered.
	 */
	public static boolean isStopTriggerable(Stop stop) {
		return isStopTriggerable(stop, null);
	}

	/**
	 * Determine whether or not a stop should be able to be triggered by AcoustiGuide.  You may
	 *   provide a tour object to be secondarily accounted for in this calculation.
	 * @param stop The stop to determine eligibility for.
	 * @param tour A tour with which to secondarily qualify the stop.
	 * @return Whether the stop can be triggered.
	 */
	public static boolean isStopTriggerable(Stop stop, Tour tour) {
		if (stop == null) return false;

		TagParser tagParser = new TagParser();
		// The tag checked depends on the tour type. A missing tag counts as triggerable, so stops
		// opt out rather than opt in.
		boolean isTriggerableByTourType = tagParser.boolValueForTag(stop.tags, (tour != null && TourData.isBeaconifiedTour(tour)) ? "beacon_trigger" : "gps_trigger", true, true);
		// Check the format type for the stop
		if (!isTriggerableByTourType) return false;

		Stop.StopByLanguage stopByLanguage = stop.byLanguage();
		if (stopByLanguage != null) {
			// Check the stop has a section count greater than 0
			if (stopByLanguage.sections != null && stopByLanguage.sections.size() > 0) {

				// Get the section type
				Stop.StopSectionByLanguage section = stop.byLanguage().sections.get(0);

				// Section types 0 and 5 are always triggerable; audio (1) and video (2) need media
				if (section.type == 0
						|| section.type == 5
						|| ((section.type == 1 || section.type == 2) && section.media != 0)) {
					return true;
				}
			} else if (TourData.isQuizStop(stop) || TourData.isQuestionStop(stop)) {
				// Give quiz stops the benefit of the doubt -- they may have sections
				// even if they don't appear so
				return true;
			}
		}
		return false;
	}

	public static double getStopAutoTriggerRadius(Tour tour, Stop stop) {
		double radius, tourTriggerRadius;
		// Attempt to load tour radius
		if (tour == null) {
			// Both values are taken in the configured distance unit.
			radius = tourTriggerRadius = AMConfig.getTourTriggerRadiusInDistanceUnit();
		} else {
			radius = tourTriggerRadius = TourData.getTourAutoTriggerRadiusInDistanceUnit(tour);
		}

		// Attempt to load tag for radius (this overrides tour radius)
		TagParser tags = new TagParser();
		if (null != stop && null != stop.tags) {
			// The stop's gps_trigger_radius tag overrides the tour radius. The tour radius is
			// truncated to int when it is used as the default.
			radius = tags.intValueForTag(stop.tags, "gps_trigger_radius", (int) tourTriggerRadius, (int) tourTriggerRadius);
		}
		if (AMConfig.getDistanceUnit() == AMConfig.DistanceUnit.IMPERIAL) {
			// Imperial radii are in feet and are converted to metres, so the result is compared
			// against distanceInMeters. For example, 100 ft becomes 30.48 m.
			radius = radius * 0.3048;
		}

		return radius;
	}

	/**
	 * distance is in kilometres. Metric shows kilometres from 0.25 km and metres below that.
	 * Imperial shows miles from 0.15 mi and feet below that. For example, 0.1 km gives "100" m,
	 * and 1 km gives about 0.62 mi.
	 */
	public static String formatStopDistance(double distance, boolean autotrigger) {

		Locale displayLocale = StringUtils.getNumberDisplayLocale();

		// Set up and configure formatter
		DecimalFormat formatter = new DecimalFormat();
		DecimalFormatSymbols dfs = new DecimalFormatSymbols(displayLocale);
		formatter.setDecimalFormatSymbols(dfs);

		// Specialized formatting
		String text = "";
		if (AMConfig.getDistanceUnit() == AMConfig.DistanceUnit.METRIC) {
			if (distance >= 0.25) {
				formatter.applyPattern("#.##");
				// In autotrigger mode there is no space before the unit, and a separate set of
				// autotrigger unit strings is used.
				text = String.format(displayLocale, "%s%s%s",
						formatter.format(distance), autotrigger ? "" : " ", autotrigger ? S.AUTOTRIGGER_POPUP_KILOMETERS() : S.KILOMETER());
			} else {
				formatter.applyPattern("#.#");
				text = String.format(displayLocale, "%s%s%s",
						formatter.format(distance * 1000.0), autotrigger ? "" : " ", autotrigger ? S.AUTOTRIGGER_POPUP_METERS() : S.METER());
			}
		} else {
			distance *= 0.621371;
			if (distance >= 0.15f) {
				formatter.applyPattern("#.##");
				text = String.format(displayLocale, "%s%s%s",
						formatter.format(distance), autotrigger ? "" : " ", S.MILE());
			} else {
				formatter.applyPattern("#.#");
				text = String.format(displayLocale, "%s%s%s",
						formatter.format(distance * 5280.0), autotrigger ? "" : " ", S.FOOT());

			}
		}

		return text;
	}

	/**
	 * Remembers the playback position and paused state of one loaded stop, so that a reload for
	 * the same stop and language resumes where it left off.
	 */
	private static class LocationPopupAudioManager implements AudioController.AudioPlayerPositionListener {

		private long loadedStopID = 0;
		private boolean isPaused = false;
		private String language = null;

		private int currentPosition = 0;
		private boolean loaded = false;

		public LocationPopupAudioManager() {

			AudioController.get().addListener(this);

		}

		@Override
		public void onAudioPositionUpdate(int position, int duration) {
			// Positions are only recorded while this manager owns a loaded player.
			if (loaded) this.currentPosition = position;
		}

		@Override
		public void onAudioEvent(AudioController.Event event) {
			if (loaded) {
				switch (event) {
					case LOADED:
						// Restores the saved position on each load. It stays paused if the user
						// had paused.
						AudioController.get().seekTo(currentPosition);
						if (!isPaused)
							AudioController.get().startPlayer();
						break;
					case UNLOADED:
						this.loaded = false;
						break;
					case PAUSED: isPaused = true; break;
					case STARTED: isPaused = false; break;
				}
			}
		}

		protected void clear() {
			loadedStopID = 0;
			isPaused = false;
			currentPosition = 0;
		}

		public boolean ensureLoaded(long stopID, File audioSrc, boolean play, String songTitle, Bitmap artwork) {

			// If the current state is loaded to the same stopID and language then we just play
			if (loaded && stopID == loadedStopID && Datastore.get_language().equals(language)) {
				if (play) AudioController.get().startPlayer();
				return true;
			}

			// unload audio
			AudioController.get().unloadPlayer();

			// no stop is loaded or it's a different stop than previously was loaded. Reset playback state (isPaused state is
			// maintained for the new stop if the same stop & language)
			if (loadedStopID != stopID || !Datastore.get_language().equals(language)) {
				isPaused = false;
				currentPosition = 0;
			} else if (play) isPaused = false;

			// loading a new stop. Remember which one we're loading.
			language = Datastore.get_language();
			loadedStopID = stopID;

			// Set before loadPlayer, so that a LOADED event fired during the load is handled (seek
			// and start).
			loaded = true;

			if (!AudioController.get().loadPlayer(audioSrc, songTitle, artwork)) {
				loaded = false;
			}

			return loaded;
		}
	}
}
