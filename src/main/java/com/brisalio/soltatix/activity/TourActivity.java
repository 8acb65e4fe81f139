/*
 * Shows one tour's stops in switchable views (grid, Near Me grid, list, map), picked by config
 * flags and a footer of tab buttons. It builds a StopDetails row for each stop from the datastore.
 * Each row's distance is refreshed from either the GPS location or the latest beacon ranging
 * readings kept in beaconDistances. The rows are then sorted, filtered and pushed to every
 * registered SortListener view. Search text and sort-menu choices rebuild the lists on a
 * background AsyncTask. Beacon tours sorted by distance also get a periodic refresh on a
 * one-thread scheduler that hops back to the UI thread. The lifecycle methods start and stop
 * location, ranging and refresh work, and save the sort order and selected tab for the next start.
 */
package com.brisalio.soltatix.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.radiusnetworks.ibeacon.BleNotAvailableException;
import com.radiusnetworks.ibeacon.IBeacon;
import com.radiusnetworks.ibeacon.IBeaconConsumer;
import com.radiusnetworks.ibeacon.IBeaconManager;
import com.radiusnetworks.ibeacon.RangeNotifier;
import com.radiusnetworks.ibeacon.Region;
import com.brisalio.soltatix.R;
import com.brisalio.soltatix.S;
import com.brisalio.soltatix.controller.AGMLoaderMediatorDelegate;
import com.brisalio.soltatix.controller.AMActivityDelegate;
import com.brisalio.soltatix.controller.AnnotationsMapDelegate;
import com.brisalio.soltatix.controller.GoogleLocationUpdater;
import com.brisalio.soltatix.controller.ILocationUpdater;
import com.brisalio.soltatix.data.AMAdModel;
import com.brisalio.soltatix.data.AMConfig;
import com.brisalio.soltatix.data.AMSearchDb;
import com.brisalio.soltatix.data.Flurry;
import com.brisalio.soltatix.data.LocationPopupManager;
import com.brisalio.soltatix.data.PermissionUtil;
import com.brisalio.soltatix.data.TourData;
import com.brisalio.soltatix.theme.IThemedView;
import com.brisalio.soltatix.theme.Theme;
import com.brisalio.soltatix.theme.ThemedButton;
import com.brisalio.soltatix.theme.ThemedImageView;
import com.brisalio.soltatix.theme.ThemedTextView;
import com.brisalio.soltatix.views.AdView;
import com.brisalio.soltatix.views.BaseOnlineMapView;
import com.brisalio.soltatix.views.GoogleMapView;
import com.brisalio.soltatix.views.ListItemView;
import com.brisalio.soltatix.views.LocationAlertsView;
import com.brisalio.soltatix.views.NavMapView;
import com.brisalio.soltatix.views.QuestionInfoView;
import com.brisalio.soltatix.views.QuizInfoView;
import com.brisalio.soltatix.views.SearchBar;
import com.brisalio.soltatix.views.StopBaseView;
import com.brisalio.soltatix.views.StopGridView;
import com.brisalio.autour.Autour;
import com.brisalio.autour.db.AutourBeacon;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.SiteMap;
import com.brisalio.autour.db.Stop;
import com.brisalio.autour.db.Tour;
import com.brisalio.autour.db.VersionedModel;
import com.brisalio.component.GeoUtil;
import com.brisalio.util.Platform;
import com.brisalio.util.StringUtils;
import com.brisalio.util.TristanLogger;
import com.brisalio.util.ViewUtils;
import com.brisalio.widget.CheckableImageView;
import com.brisalio.widget.IContentInsetListener;
import com.brisalio.widget.SlideoutLayout;
import com.brisalio.widget.TranslucentHeaderLayout;
import com.brisalio.widget.TristanTextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.codehaus.jackson.type.TypeReference;

/**
 * Activity for a single tour: it receives search-bar text, beacon service connection, location
 * fixes, record updates and stop-visited notices, and routes each into the shared stop lists and
 * views below.
 */
public class TourActivity extends AudioActivityBase implements SearchBar.Listener, IBeaconConsumer, AMActivityDelegate, ILocationUpdater.Delegate, TourData.VisitedListener, AGMLoaderMediatorDelegate
{
	/**
	 * Each constant is both a comparator for sorting rows and a Guava predicate for filtering
	 * them; notifySortListeners uses it as a filter and the sorts use it as a comparator. Only
	 * ByDistance drops any rows.
	 */
	public enum Order implements Comparator<StopDetails>, Predicate<StopDetails>
	{
		/**
		 * Tour order: rows compare by the ordinal given when the row list was built, and every row
		 * passes the filter.
		 */
		ByStop {
			public int compare(StopDetails stop1, StopDetails stop2) { return stop1.ordinal - stop2.ordinal; }
			public boolean apply(@Nullable StopDetails input) { return true; }
		},
		ByCode {
			public int compare(StopDetails stop1, StopDetails stop2)
			{
				// Codes that do not parse as integers become Integer.MAX_VALUE, so numeric codes
				// sort ahead of them; for example "12" against "A" gives 12 minus MAX_VALUE, a
				// negative result, so "12" comes first. Two non-numeric codes compare equal.
				int num1 = Integer.MAX_VALUE, num2 = Integer.MAX_VALUE;
				try { num1 = Integer.valueOf(stop1.code); } catch (NumberFormatException ignored) {}
				try { num2 = Integer.valueOf(stop2.code); } catch (NumberFormatException ignored) {}
				return num1 - num2;
			}
			public boolean apply(@Nullable StopDetails input) { return true; }
		},
		ByName {
			// Plain String.compareTo, so the order is case-sensitive: "Zoo" sorts before "apple"
			// because upper-case letters have lower char values.
			public int compare(StopDetails stop1, StopDetails stop2) { return stop1.name.compareTo(stop2.name); }
			public boolean apply(@Nullable StopDetails input) { return true; }
		},
		ByDistance {
			public int compare(StopDetails stop1, StopDetails stop2)
			{
				double dist1 = stop1.distance;
				double dist2 = stop2.distance;
				// Ties are common. In beacon tours every in-range stop has distance 0.0, so those
				// fall back to tour order: ordinals 3 and 1 at 0.0 give the ordinal 1 row first.
				// GPS tours break ties by code and then by name.
				if (dist1 == dist2)
				{
					if (stop1.isGPSTour)
					{
						int byCode = ByCode.compare(stop1, stop2);
						return byCode == 0 ? ByName.compare(stop1, stop2) : byCode;
					}
					return ByStop.compare(stop1, stop2);
				}
				else
					return dist1 > dist2 ? 1 : -1;
			}
			// GPS-tour rows always pass, because every row there carries a computed distance.
			// Other rows pass only when a distance was set, which for beacon tours means one of
			// the stop's beacons was in range.
			public boolean apply(@Nullable StopDetails input) { return input.isGPSTour || (input != null && input.distance != INVALID_DISTANCE); }
		};

		/**
		 * Case-insensitive match against the constant names, so "bydistance" yields ByDistance. A
		 * null or unknown string yields null, and callers store that result straight into
		 * currentOrderType.
		 */
		public static Order fromString(String str)
		{
			if (str != null) for (Order value : values())
				if (str.equalsIgnoreCase(value.toString()))
					return value;

			return null;
		}
	}

	/**
	 * One row shown in a stop view: either a tour stop, from the first constructor, or an ad, from
	 * the second. Its fields are public and are updated in place by updateDistanceToStop.
	 */
	public static class StopDetails
	{
		public StopDetails(int ordinal, long stopId, double distance, String code, String name, boolean isGPSTour, String location, Collection<AutourBeacon> beacons)
		{
			this.ordinal = ordinal;
			this.stopId = stopId;
			this.distance = distance;
			this.code = code;
			this.name = name;
			this.beacons = beacons;
			this.location = location;
			this.isGPSTour = isGPSTour;
		}

		/**
		 * Ad rows keep the default zero stopId and distance and null code, name and location, and
		 * get an empty beacon list so beacon loops skip them.
		 */
		public StopDetails(int ordinal, AMAdModel ad)
		{
			this.ordinal = ordinal;
			this.ad = ad;
			beacons = ImmutableList.of();
		}

		/**
		 * Kilometres to the user for GPS tours. For beacon tours it is 0.0 while a beacon of the
		 * stop is in range and INVALID_DISTANCE otherwise. The value is rewritten by
		 * updateDistanceToStop on each refresh.
		 */
		public double distance;
		public long stopId;
		/**
		 * Position among the tour's shown stops. Stops that are missing or have no language are
		 * skipped without using up a number, so the ordinals stay consecutive from 0.
		 */
		public int ordinal;
		public String code, name, location;
		public Collection<AutourBeacon> beacons;
		public AMAdModel ad;
		public boolean isGPSTour;
	}

	/**
	 * Grid tab shown for non-beacon tours, or for beacon tours with the Near Me grid enabled. It
	 * reads the activity's tour, isBeaconTour and questionIDs directly.
	 */
	private class StopSalonView extends StopBaseView
	{
		public StopSalonView(Context context, List<StopDetails> stops, long hubId) { super(context, stops, hubId); }

		@Override
		public int getGridCount()
		{
			// Three columns on tablets and two on phones.
			return Platform.isTabletDevice(getContext()) ? 3 : 2;
		}

		@Override
		public View getGridView(StopDetails stopDetails)
		{
			// Ad rows become AdView tiles placed as STOP_SALON; stop rows load the Stop by id into
			// a StopGridView themed as "stop_grid".
			return stopDetails.ad != null ? new AdView(getContext(),
					stopDetails.ad, AMAdModel.Place.STOP_SALON, "tour_nav", tour.uid) :
					new StopGridView(getContext(), Datastore.getStopById(stopDetails.stopId), tour, "stop_grid");
		}

		@Override
		public void updateGridView(View gridSubView)
		{
			// Only stop tiles carry a visited marker, so ad tiles skip straight to the base
			// update.
			if (gridSubView instanceof StopGridView)
				((StopGridView) gridSubView).updateVisitedMarker();
			super.updateGridView(gridSubView);
		}

		@Override
		public AMAdModel.Place getAdPlacement()
		{
			return AMAdModel.Place.STOP_SALON;
		}

		@Override
		public AMConfig.TourDefaultViews getDefaultView()
		{
			return AMConfig.TourDefaultViews.GRID;
		}

		@Override
		public List<StopDetails> getAds()
		{
			return ads;
		}

		@Override
		public boolean isShowAll()
		{
			// On beacon tours notifySortListeners then hands this view the full stopDetailsList
			// instead of the order-filtered copy.
			return isBeaconTour;
		}

		@Override
		public boolean isSearchable()
		{
			// Not searchable on beacon tours, so notifySortListeners feeds it from the unfiltered
			// stopDetailsGrid and leaves search results to the list view.
			return !isBeaconTour;
		}

		@Override
		public List<Long> getQuestionIds()
		{
			return questionIDs;
		}

		@Override
		public String getThemeScreen()
		{
			return "stop_grid";
		}
	}

	/**
	 * Single-column list tab. It is also built when online maps are on and the grid is off, so
	 * that tour still has a stop view.
	 */
	private class StopListView extends StopBaseView
	{
		public StopListView(Context context, List<StopDetails> stops, long hubId)
		{
			super(context, stops, hubId);
			// Removes the top padding and, on phones only, doubles the bottom padding to keep the
			// last row clear of the footer.
			grid.setPaddingRelative(
					grid.getPaddingStart(),
					0,
					grid.getPaddingEnd(),
					Platform.isTabletDevice(getContext()) ? grid.getPaddingBottom() : grid.getPaddingBottom() * 2);
		}

		@Override
		public int getGridCount() { return 1; }

		@Override
		public View getGridView(StopDetails stopDetails)
		{
			if (stopDetails.ad != null)
			{
				// Ads are wrapped in the same list-item layout as stops so they line up with stop
				// rows.
				View adViewContainer = ScrollView.inflate(getContext(), R.layout.list_item_view, null);
				View adView = new AdView(getContext(), stopDetails.ad, AMAdModel.Place.STOP_LIST, "tour_nav", tour.uid);
				ViewGroup listItemContent = (ViewGroup)adViewContainer.findViewById(R.id.list_item_contents);
				listItemContent.addView(adView);
				return adViewContainer;
			}

			Stop stop = Datastore.getStopById(stopDetails.stopId);
			View view;
			// Quiz stops drop the divider and carry their QuizInfoView under the tag "InfoView" so
			// updateGridView can find it again and reload its content.
			if (TourData.isQuizStop(stop))
			{
				view = ScrollView.inflate(getContext(), R.layout.list_item_view, null);
				view.findViewById(R.id.divider).setVisibility(GONE);
				View quizView = new QuizInfoView(getContext(), tour, stop, "tour_nav");
				quizView.setTag("InfoView");
				ViewGroup listItemContent = (ViewGroup)view.findViewById(R.id.list_item_contents);
				listItemContent.setPaddingRelative(0, 0, 0, 0);
				listItemContent.addView(quizView);
			}
			else
			{
				// Rows shown in distance order use the GPS_OR_BEACON_TOUR layout; any other order
				// uses the plain TOUR layout.
				view = new ListItemView(getContext(), currentOrderType == Order.ByDistance ? ListItemView.ListType.GPS_OR_BEACON_TOUR : ListItemView.ListType.TOUR);
				((ListItemView)view).setTourAndStop(tour, stopDetails);
			}
			return view;
		}

		@Override
		public void updateGridView(View gridSubView)
		{
			// The sort order may have changed since the row was built, so the list type is set
			// again before the UI refresh.
			if (gridSubView instanceof ListItemView)
			{
				((ListItemView) gridSubView).setListType(currentOrderType == Order.ByDistance ? ListItemView.ListType.GPS_OR_BEACON_TOUR : ListItemView.ListType.TOUR);
				((ListItemView) gridSubView).updateUI();
			}
			else if  ( gridSubView instanceof StopGridView )
			{
				StopGridView stopGridView = (StopGridView) gridSubView;
				stopGridView.updateUI();
			}

			if (gridSubView != null)
			{
				View infoView = gridSubView.findViewWithTag("InfoView");
				// The info view is picked out by its simple class name, and only quiz and question
				// views are told to reload their content.
				if (infoView != null && infoView.getClass().getSimpleName().equals("QuizInfoView"))
					((QuizInfoView)infoView).loadContent();
				else if (infoView != null && infoView.getClass().getSimpleName().equals("QuestionInfoView"))
					((QuestionInfoView)infoView).loadContent();
			}

			super.updateGridView(gridSubView);
		}

		@Override
		public AMAdModel.Place getAdPlacement()
		{
			return AMAdModel.Place.STOP_LIST;
		}

		@Override
		public AMConfig.TourDefaultViews getDefaultView()
		{
			return AMConfig.TourDefaultViews.LIST;
		}

		@Override
		public List<StopDetails> getAds()
		{
			return ads;
		}

		@Override
		public boolean isShowAll()
		{
			return isBeaconTour;
		}

		@Override
		public boolean isSearchable()
		{
			return true;
		}

		@Override
		public List<Long> getQuestionIds()
		{
			return questionIDs;
		}

		@Override
		public String getThemeScreen()
		{
			return "stop_list";
		}
	}

	/**
	 * Near Me grid for beacon tours. Because it is neither searchable nor show-all,
	 * notifySortListeners gives it only the rows that pass the current order's filter, which in
	 * distance order means stops with a beacon in range.
	 */
	private class StopNearMeView extends StopBaseView
	{
		public StopNearMeView(Context context, List<StopDetails> stops, long hubId) { super(context, stops, hubId); }

		@Override
		public int getGridCount()
		{
			return Platform.isTabletDevice(getContext()) ? 3 : 2;
		}

		@Override
		public View getGridView(StopDetails stopDetails)
		{
			return stopDetails.ad != null ? new AdView(getContext(),
					stopDetails.ad, AMAdModel.Place.STOP_SALON, "tour_nav", tour.uid) :
					new StopGridView(getContext(), Datastore.getStopById(stopDetails.stopId), tour, "stop_grid");
		}

		@Override
		public void updateGridView(View gridSubView)
		{
			if (gridSubView instanceof StopGridView)
				((StopGridView) gridSubView).updateVisitedMarker();
			super.updateGridView(gridSubView);
		}

		@Override
		public AMAdModel.Place getAdPlacement()
		{
			return AMAdModel.Place.STOP_SALON;
		}

		@Override
		public AMConfig.TourDefaultViews getDefaultView()
		{
			return AMConfig.TourDefaultViews.NEAR_ME;
		}

		@Override
		public List<StopDetails> getAds()
		{
			// Only beacon tours limit ads by proximity; other tours show every ad.
			if (!isBeaconTour)
				return ads;

			List<StopDetails> adList = new ArrayList<>();
			for (StopDetails stopDetails : ads)
			{
				// An ad qualifies when any one of its beacons has a reading that is both fresh and
				// close enough. For example, with a 10000 ms timeout, a 4 s old reading is fresh;
				// with a threshold of 3.0, an accuracy of 2.5 is close enough. A threshold of zero
				// or less accepts any distance.
				if (stopDetails.ad != null && stopDetails.ad.beacon_ids != null && stopDetails.ad.beacon_ids.size() > 0)
				{
					for (long beaconID : stopDetails.ad.beacon_ids)
					{
						AutourBeacon adBeacon = TourData.getBeacon(beaconID);
						String adBeaconKey = beaconIdentifier(adBeacon);
						BeaconDistance beaconDistance = beaconDistances.get(adBeaconKey);
						if (beaconDistance != null)
						{
							boolean timestampIsValid = beaconDistance.timestamp + BEACON_CLEANUP_TIMEOUT > System.currentTimeMillis();
							boolean distanceIsValid = DISTANCE_THRESHOLD <= 0.0 || (beaconDistance.distance > 0.0 && beaconDistance.distance < DISTANCE_THRESHOLD);
							if (timestampIsValid && distanceIsValid)
							{
								adList.add(stopDetails);
								break; // Only add to ad list once, by breaking out of this inner loop and continuing the outer loop
							}
						}
					}
				}
			}

			return adList;
		}

		@Override
		public boolean isSearchable()
		{
			return !isBeaconTour;
		}

		@Override
		public List<Long> getQuestionIds()
		{
			// The Near Me grid supplies no quiz question ids, unlike the grid and list views.
			return null;
		}

		@Override
		public String getThemeScreen()
		{
			return "stop_grid";
		}

		@Override
		public boolean isNearMe()
		{
			return true;
		}

		@Override
		public boolean isShowAll()
		{
			return false;
		}
	}

	/**
	 * Latest ranging reading for one beacon: the library's accuracy estimate and the wall-clock
	 * time it arrived. The ranging callback writes these fields, and the refresh code reads them
	 * on the UI thread.
	 */
	public class BeaconDistance
	{
		public double distance;
		public long timestamp;
	}

	/**
	 * Contract that the stop views present to the activity: it pushes sorted rows through sortList
	 * and asks each view how it wants its data (its ads, search, show-all, Near Me and tab).
	 */
	public interface SortListener
	{
		void sortList(List<StopDetails> stopDetails, List<AMAdModel> adModels, Order currentOrderType);
		List<StopDetails> getAds();
		List<StopDetails> filterAds(List<StopDetails> stops, List<AMAdModel> ads);
		boolean isSearchable();
		boolean isShowAll();
		boolean isNearMe();
		AMConfig.TourDefaultViews getTab();
	}

	public final static String EXTRA_TOURID = "tourid";
	private static final String TAG = "TourActivity";
	/**
	 * Marks a row with no usable distance. ByDistance sorts it after every real distance, and its
	 * filter drops it for non-GPS tours.
	 */
	public final static double INVALID_DISTANCE = Double.MAX_VALUE;
	private final static String KEY_SORT_TYPE = "SortType";
	private final static String KEY_SELECTED_TAB = "SelectedTab";

	/** Time interval between location updates */
	private static final int LOCATION_UPDATE_TIME_INTERVAL = 5000;
	private static final int METERS_IN_KILOMETER = 1000;

	/**
	 * The config value is in seconds and is converted to milliseconds once, when the class loads;
	 * 5.5 becomes 5500.
	 */
	private static int BEACON_CLEANUP_TIMEOUT = (int)(AMConfig.getBLECleanupTime() * 1000);
	/**
	 * Compared with the accuracy estimate reported by the beacon library. Zero or less turns off
	 * the distance limit in both validity checks.
	 */
	private static double DISTANCE_THRESHOLD = AMConfig.getBLEBeaconAccuracyThreshold();

	public enum NearMeErrorType
	{
		NearMeErrorBluetoothDisabled,
		NearMeErrorBluetoothOrBLEUnsupported,
		NearMeErrorUnavailable
	}

	ViewAnimator animatorContainer;
	private NavMapView mv = null;
	private Tour.TourByLanguage localeTour;
	private boolean isGPSTour, isBeaconTour;
	private List<SiteMap> mapsForTour;
	private ILocationUpdater locationUpdater = null;
	private IBeaconManager beaconManager = null;
	private LocationPopupManager popupManager = null;
	/**
	 * Replaced in onCreate by the debug coordinate, which may be null. onLocationChanged treats
	 * null as "no fix yet".
	 */
	private GeoUtil.Coordinate userLocation = new GeoUtil.Coordinate(0, 0);
	/**
	 * Rows given to the searchable views. updateLists replaces it with the filtered and sorted
	 * result, and createOrUpdateStopDetails re-sorts it in place.
	 */
	private List<StopDetails> stopDetailsList;
	/**
	 * Unfiltered copy of all rows, used for the non-searchable views and for the Near Me empty
	 * check.
	 */
	private List<StopDetails> stopDetailsGrid;
	private List<SortListener> sortListeners = new ArrayList<>();
	private List<SearchBar> searchBars = new ArrayList<>();
	private Order currentOrderType = Order.ByStop;
	private Tour tour;
	private boolean sortContainerExpand = false;
	private boolean sortByNearOnBTEnablement = false;
	/**
	 * One thread runs the periodic beacon refresh. It is shut down in onDestroy, after which
	 * scheduleSortRefresh schedules nothing.
	 */
	private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
	private ScheduledFuture<?> refreshTask;
	/**
	 * UI refresh period for beacon distances, converted from configured seconds to milliseconds.
	 */
	private int BEACON_UI_REFRESH_TIME = (int)(AMConfig.getBLEUIRefreshTime() * 1000);
	private Animation rotateAnimation;
	private String filter = "";
	private View searchOverlay;
	private View nearMeOverlay;
	private View nearMeErrorOverlay;
	/**
	 * The running updateLists build. Starting a new build cancels this one, so only the newest
	 * search or sort result reaches the views.
	 */
	private AsyncTask<Void, Void, Void> task;
	private boolean keyPadAndQRButtonClicked = false;
	/**
	 * Records, per tab, whether that view's list came out empty in the last build. The tab
	 * handlers use it to decide whether the no-results overlay belongs on the newly shown tab.
	 */
	EnumMap<AMConfig.TourDefaultViews, Boolean> empties = new EnumMap<>(AMConfig.TourDefaultViews.class);
	private AMConfig.TourDefaultViews tourDefaultView;
	private AMConfig.TourDefaultViews currentSelectedTab;
	private String lastFlurryEvent;
	private boolean hasTrackingYet = false;
	private int tourColor;
	/**
	 * Built lazily by loadStopsToBeaconMap and reused by both row builders.
	 */
	private Map<VersionedModel, Collection<AutourBeacon>> stopsToBeaconMap = null;
	private List<Long> questionIDs = null;

	/**
	 * Registered in onCreate and unregistered in onDestroy. It follows the adapter's state changes
	 * while the activity exists.
	 */
	private final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			// Bluetooth state changes
			if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
				final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
				// When Bluetooth turns off, ranging stops and the Near Me tab shows the disabled
				// error with its settings button.
				if (state == BluetoothAdapter.STATE_OFF) {
					teardownBluetooth();
					showNearMeErrorOverlay(NearMeErrorType.NearMeErrorBluetoothDisabled);
				}
				else if (state == BluetoothAdapter.STATE_ON) {
					setupBluetooth();
					// The flag is set by the Enable button in onSortByDistancePressed. The
					// distance sort the user asked for is finished here, once the adapter reports
					// that it is on and ranging has been set up again.
					if (sortByNearOnBTEnablement) {
						sortByNearOnBTEnablement = false;
						currentOrderType = Order.ByDistance;
						createOrUpdateStopDetails();
						sortStopDetailsListAndUpdateView(getViewByOrderType(currentOrderType), currentOrderType);

						scheduleSortRefresh();
					}
					Log.i(TAG, "Bluetooth enabled");
				}
			}
		}
	};

	/**
	 * Wrapped as a synchronized map because the ranging callback inserts entries on the library's
	 * thread while the UI thread reads and removes them. Keys come from beaconIdentifier.
	 */
	private Map<String, BeaconDistance> beaconDistances = Collections.synchronizedMap(new HashMap<String, BeaconDistance>());
	/**
	 * Null identifiers make the region match any beacon, so every beacon in range is ranged and
	 * filtered later by key.
	 */
	private Region beaconRegion = new Region("autour", null, null, null);

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// The layout must be set before the findViewById calls further down.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_tour);

		// Ensure that we have location and beacon permissions for whatever tour we're in
		PermissionUtil.getPermissions(this, PermissionUtil.PermissionType.OnlineMapOrGPS.getPermissions(), PermissionUtil.REQUEST_CODE_LOCATION_PERMISSION);
		// A grant triggers onRequestPermissionsResult, which restarts the activity so setup runs
		// again with the permissions.
		PermissionUtil.getPermissions(this, PermissionUtil.PermissionType.Beacons.getPermissions(), PermissionUtil.REQUEST_CODE_BLUETOOTH_PERMISSION);

		// Get updates on Bluetooth state changes.
		IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
		// Registered before setupBluetooth so that later adapter state changes are not missed.
		registerReceiver(bluetoothReceiver, filter);

		long tourId = getIntent().getLongExtra(EXTRA_TOURID, 0);
		tour = Datastore.getTour(tourId);
		tourColor = TourData.tourColorByTour(tour);
		localeTour = tour.byLanguage();

		setTitle(AMConfig.htmlLight(StringUtils.stringWithDirectionalMark(localeTour.title).toString()));

		// Beacon tours take priority, so isGPSTour and isBeaconTour are never both true.
		isBeaconTour = TourData.isBeaconifiedTour(tour);
		isGPSTour = !isBeaconTour && TourData.isGPSTour(tour);

		// Restores the last sort order; getSavedSortPreferences defaults to "ByStop" when nothing
		// is stored.
		currentOrderType = Order.fromString(getSavedSortPreferences());
		tourDefaultView = getTourDefaultView();
		currentSelectedTab = tourDefaultView;

		// The rows must exist before the stop views below are built from them.
		createOrUpdateStopDetails();

		HomeActivity.rebuildCameraButton(this, shouldShowFooter());

		// The overlays are created before setupBluetooth, because setupBluetooth may already need
		// to show or hide them.
		createNearMeOverlays();
		setupBluetooth();

		GeoUtil.DEBUG_LOCATION = null;
		showUpdateIcon(true);
		Pattern patternForMatchingCoordinates = Pattern.compile("(.+)x(.+)");
		if (Datastore.get_active_device() != null)
		{
			// A custom centre of the form "<lat>x<lon>" overrides the location; for example
			// "12.5x-3.25" gives latitude 12.5 and longitude -3.25. A value that does not match
			// the pattern clears the override.
			Matcher matcher = patternForMatchingCoordinates.matcher(Datastore.get_active_device().custom_gps_center());
			GeoUtil.DEBUG_LOCATION = matcher.matches() ? new GeoUtil.Coordinate(Double.parseDouble(matcher.group(1)), Double.parseDouble(matcher.group(2))) : null;
		}

		// Set up location updates for the map and popupmanager
		locationUpdater = null;
		// Only GPS tours get location updates. Every provider value, including the default, falls
		// through to the Google updater.
		if (isGPSTour)
		{
			final AMConfig.OnlineMapProvider details = AMConfig.getOnlineMapProvider();
			switch ( details ) {
				case GOOGLE:
				default:
					locationUpdater = new GoogleLocationUpdater(this);
			}
		}

		if ( locationUpdater != null )
			locationUpdater.addDelegate(this);

		// Distances start from the debug coordinate, or from null when there is none, until the
		// first fix arrives.
		userLocation = GeoUtil.DEBUG_LOCATION;
		ThemedTextView tour_title = (ThemedTextView)findViewById(R.id.tour_title);
		tour_title.setHtml(localeTour != null ? StringUtils.stringWithDirectionalMark(localeTour.title).toString() : null);
		tour_title.setContentDescription(localeTour != null ? localeTour.title : null);
		// The sort button is offered only on GPS tours.
		findViewById(R.id.sort_button).setVisibility(isGPSTour ? View.VISIBLE : View.GONE);

		// Default the Sort Menu's X to closed.
		findViewById(R.id.sort_button_close).findViewWithTag("close_chevron").setSelected(true);

		// footer
		ViewGroup footerContainer = (LinearLayout)findViewById(R.id.tour_footer_container);
		((LinearLayout)findViewById(R.id.tour_title_layout)).setBackgroundColor(tourColor);
		footerContainer.removeAllViews();

		if (shouldShowFooter())
		{
			// Go through each of the different tab views and create an array listing the views to put in the footer.
			List<String> tabButtons = new ArrayList<>();
			boolean showMapTab, showGridTab, showNearMeTab, showListTab;

			// Map tab
			showMapTab = AMConfig.isTourMapEnabled() &&
					((AMConfig.isOnlineMapEnabled() && isGPSTour && !TourData.isOfflineMapEnabled(tour)) || // Case (a): online maps, GPS tour, no offline map
							(AMConfig.isOnlineMapEnabled() && TourData.isOfflineMapEnabled(tour)) || // Case (b): online maps with an offline map for the tour
							(!AMConfig.isOnlineMapEnabled() && NavMapView.getMaps(tour.uid).size() > 0)); // Case (c): no online maps, but a map defined for the tour

			// Grid/NearMe tab
			// The Near Me tab is shown for beacon tours; the grid tab for other tours, or beacon tours with the Near Me grid enabled.
			showGridTab = showNearMeTab = false;
			// Tabs are decided independently: the list follows its own flag, while grid and Near
			// Me depend on the grid flag and on the tour kind.
			showListTab = AMConfig.isTourListEnabled();

			if(AMConfig.isTourGridEnabled())
			{
				// Near Me only exists for beacon tours; the plain grid appears for other tours, or
				// alongside Near Me when the Near Me grid is enabled.
				boolean recorderGridEnabled = isBeaconTour && AMConfig.isTourGridEnabled();
				showNearMeTab = recorderGridEnabled;
				showGridTab = !isBeaconTour || (isBeaconTour && AMConfig.isTourNearMeGridEnabled()); // The logic is the same as where the StopSalonView is created.
			}

			// Describe which buttons appear, and in what order, given the tour's default view.
			// Only create & add footer buttons that will appear in the footer.

			if (tourDefaultView != AMConfig.TourDefaultViews.GRID && showListTab) {
				// With a GRID default the list button is left out here and placed later, relative
				// to the grid buttons.
				tabButtons.add("tour_button_list");
			}

			if (showMapTab) {
				if ( tourDefaultView == AMConfig.TourDefaultViews.MAP )
					tabButtons.add(0, "tour_button_map");
				else
					tabButtons.add("tour_button_map");
			}

			if (showGridTab || showNearMeTab) {
				// Example with a GRID default on a non-beacon tour with all tabs on: map is
				// appended, giving [map]; grid goes to the front, giving [grid, map]; the size is
				// 2, so list is appended, giving [grid, map, list]. With a LIST default the same
				// flags give [list, map, grid].
				if ( tourDefaultView == AMConfig.TourDefaultViews.GRID ) {
					if ( showGridTab )
						tabButtons.add(0, "tour_button_grid");
					if ( showNearMeTab )
						tabButtons.add(0, "tour_button_near_me");
					if ( showListTab ) {
						// With three or more buttons already placed, the list button goes third,
						// after the buttons inserted at the front.
						if ( tabButtons.size() >= 3)
							tabButtons.add(2, "tour_button_list"); // Place the LIST button as 3rd
						else
							tabButtons.add("tour_button_list");
					}
				}
				else {
					if ( showGridTab )
						tabButtons.add("tour_button_grid");
					if ( showNearMeTab )
						tabButtons.add("tour_button_near_me");
				}
			}

			for (String tabButton : tabButtons)
			{
				// Create a new button.
				final LinearLayout button = (LinearLayout) getLayoutInflater().inflate(R.layout.layout_tour_footer_button, null);
				final ThemedImageView icon = (ThemedImageView) button.findViewById(R.id.tour_footer_button_icon);
				final ThemedTextView label = (ThemedTextView) button.findViewById(R.id.tour_footer_button_text);
				LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
				// Equal weights make all footer buttons share the width evenly.
				llParams.weight = 1;

				// With four or more buttons on a phone, stack the icon and the label vertically
				if ( tabButtons.size() >= 4 && !Platform.isTabletDevice(Autour.getAndroidApplication()) )
				{
					// A 5 dp bottom margin for the label in the stacked layout.
					int dp = Platform.pxFromDp(5, this);
					button.setOrientation(LinearLayout.VERTICAL);
					LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					iconParams.weight = 1;
					icon.setLayoutParams(iconParams);
					icon.setScaleType(ImageView.ScaleType.CENTER);

					LinearLayout.LayoutParams labelMargin = (LinearLayout.LayoutParams)label.getLayoutParams();
					labelMargin.setMarginStart(0);
					labelMargin.bottomMargin = dp;
					label.setLayoutParams(labelMargin);
				}

				button.setLayoutParams(llParams);

				// Set up each button with the appropriate label/contentDescription/listener/tags
				if (tabButton.equals("tour_button_near_me"))
				{
					button.setContentDescription(this.getString(R.string.LABEL_NEAR_ME));
					// The tag is the tab's TourDefaultViews value. The restore code below looks
					// buttons up by this tag.
					button.setTag(AMConfig.TourDefaultViews.NEAR_ME);
					label.setText(R.string.LABEL_NEAR_ME);
					button.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View view)
						{
							onNearMe(view);
						}
					});
				}
				else if (tabButton.equals("tour_button_grid"))
				{
					button.setContentDescription(this.getString(R.string.LABEL_SALON));
					button.setTag(AMConfig.TourDefaultViews.GRID);
					label.setText(R.string.LABEL_SALON);
					button.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View view)
						{
							onSalon(view);
						}
					});
				}
				else if (tabButton.equals("tour_button_list"))
				{
					button.setContentDescription(this.getString(R.string.LABEL_LIST));
					button.setTag(AMConfig.TourDefaultViews.LIST);
					label.setText(R.string.LABEL_LIST);
					button.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View view)
						{
							onList(view);
						}
					});
				}
				else if(tabButton.equals("tour_button_map"))
				{
					button.setContentDescription(this.getString(R.string.MAP_LABEL_SELECT_MAP));
					button.setTag(AMConfig.TourDefaultViews.MAP);
					label.setText(R.string.LABEL_MAP);
					button.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View view)
						{
							onMap(view);
						}
					});
				}

				// The button key string doubles as the theme id, so icon and label take that
				// button's themed look.
				icon.getThemer().setId(tabButton);
				label.getThemer().setId(tabButton);

				// Add the button to the footer container in its appropriate position.
				footerContainer.addView(button);
			}
		}

		// Finally, clear the color of each footer button.
		clearFooterButtonsColor(tourColor);

		// Container
		animatorContainer = (ViewAnimator)findViewById(R.id.tour_content);
		// Stop views are added with fixed ids. setAnimatorDisplayChild finds them by id, so adding
		// order does not matter for tab switching.
		animatorContainer.removeAllViews();

		// Beacon tours in distance order start their views without rows; the first scheduled
		// beacon refresh fills them.
		boolean firstStopListIsPendingLocation = (isBeaconTour && currentOrderType == Order.ByDistance);

		if (AMConfig.isTourGridEnabled())
		{
			if (isBeaconTour) {
				// The view is registered as a sort listener, and its search bar is reported to
				// this activity, so searches reach every view.
				StopNearMeView stopNearMeGridView = new StopNearMeView(this, firstStopListIsPendingLocation ? null : stopDetailsList, tour.uid);
				sortListeners.add(stopNearMeGridView);

				if (AMConfig.isSearchEnabled()) {
					searchBars.add(stopNearMeGridView.getSearchBar());
					stopNearMeGridView.getSearchBar().setListener(this);
				}

				stopNearMeGridView.setId(R.id.stop_near_me_view);
				if (HomeActivity.isEnhancedCameraEnabled(this))
					stopNearMeGridView.setGridPaddingRelative(stopNearMeGridView.getPaddingStart(), stopNearMeGridView.getPaddingTop(), stopNearMeGridView.getPaddingEnd(), getResources().getDimensionPixelSize(R.dimen.enhanced_camera_button_bottom_padding));
				else
					stopNearMeGridView.setGridPaddingRelative(stopNearMeGridView.getPaddingStart(), stopNearMeGridView.getPaddingTop(), stopNearMeGridView.getPaddingEnd(), getResources().getDimensionPixelSize(R.dimen.tour_salon_half_padding));

				animatorContainer.addView(stopNearMeGridView);
			}

			// Same condition as showGridTab, so the grid view exists exactly when its footer
			// button can.
			if (!isBeaconTour || (isBeaconTour && AMConfig.isTourNearMeGridEnabled())) {
				StopSalonView stopSalonView = new StopSalonView(this, firstStopListIsPendingLocation ? null : stopDetailsList, tour.uid);
				sortListeners.add(stopSalonView);

				if (AMConfig.isSearchEnabled()) {
					searchBars.add(stopSalonView.getSearchBar());
					stopSalonView.getSearchBar().setListener(this);
				}

				stopSalonView.setId(R.id.stop_salon_view);
				if (HomeActivity.isEnhancedCameraEnabled(this))
					stopSalonView.setGridPaddingRelative(stopSalonView.getPaddingStart(), stopSalonView.getPaddingTop(), stopSalonView.getPaddingEnd(), getResources().getDimensionPixelSize(R.dimen.enhanced_camera_button_bottom_padding));
				else
					stopSalonView.setGridPaddingRelative(stopSalonView.getPaddingStart(), stopSalonView.getPaddingTop(), stopSalonView.getPaddingEnd(), getResources().getDimensionPixelSize(R.dimen.tour_salon_half_padding));

				animatorContainer.addView(stopSalonView);
			}
		}

		// The list view is also created when online maps are on and the grid is off.
		if (AMConfig.isTourListEnabled() || (AMConfig.isOnlineMapEnabled() && !AMConfig.isTourGridEnabled()))
		{
			StopListView stopListView = new StopListView(this, firstStopListIsPendingLocation ? null : stopDetailsList, tour.uid);
			sortListeners.add(stopListView);

			if (AMConfig.isSearchEnabled())
			{
				searchBars.add(stopListView.getSearchBar());
				stopListView.getSearchBar().setListener(this);
			}

			stopListView.setId(R.id.stop_list_view);
			if (HomeActivity.isEnhancedCameraEnabled(this))
				stopListView.setGridPaddingRelative(stopListView.getPaddingStart(), stopListView.getPaddingTop(), stopListView.getPaddingEnd(), getResources().getDimensionPixelSize(R.dimen.enhanced_camera_button_bottom_padding));
			else
			{
				int dimen = (int)getResources().getDimension(R.dimen.tour_salon_half_padding);
				// Phones get double the half-padding at the bottom; tablets get it once.
				stopListView.setGridPaddingRelative(stopListView.getPaddingStart(), stopListView.getPaddingTop(), stopListView.getPaddingEnd(), Platform.isTabletDevice(this) ? dimen : dimen * 2);
			}

			animatorContainer.addView(stopListView);
		}

		LocationAlertsView locationAlertsView = (LocationAlertsView)findViewById(R.id.location_alerts_container);

		// Reserves room for the footer unless the footer slideout is gone.
		findViewById(R.id.views_container_wrapper).setPaddingRelative(0, 0, 0, findViewById(R.id.footer_slideout).getVisibility() == View.GONE ? 0 : getResources().getDimensionPixelSize(R.dimen.tour_footer_height));

		FrameLayout.LayoutParams locationAlertsLayoutParams = (FrameLayout.LayoutParams) locationAlertsView.getLayoutParams();
		int margins = getResources().getDimensionPixelSize(R.dimen.location_popup_view_edge_TD_margin);
		// The end margin is set negative by the popup's maximum width, while the other three edges
		// get the standard margin.
		locationAlertsLayoutParams.setMargins(margins, margins, -getResources().getDimensionPixelOffset(R.dimen.location_popup_view_max_width), margins);
		locationAlertsView.setLayoutParams(locationAlertsLayoutParams);
		// Auto-trigger popups exist only when the tour's auto-trigger kind matches its tracking
		// kind (GPS or beacon).
		if ((TourData.isAutoTriggerTour(tour) && isGPSTour) || (TourData.isBeaconAutoTriggerTour(tour) && isBeaconTour))
			popupManager = new LocationPopupManager(locationAlertsView, tour);

		if (AMConfig.isTourMapEnabled())
		{
			ImageView backButton = (ImageView)findViewById(R.id.tour_back);
			FrameLayout map;
			// An online map is used for GPS tours without an offline map. A NavMapView is used
			// when the tour has an offline map, or when online maps are off. Any other case gets
			// no map view.
			if ((AMConfig.isOnlineMapEnabled() && isGPSTour && !TourData.isOfflineMapEnabled(tour)))
			{
				final AMConfig.OnlineMapProvider details = AMConfig.getOnlineMapProvider();
				switch ( details ) {
					case GOOGLE:
						map = new GoogleMapView( this, tour.uid, backButton, popupManager, locationUpdater );
						break;
					default:
						map = null;
				}
			}
			else if ( (AMConfig.isOnlineMapEnabled() && TourData.isOfflineMapEnabled(tour)) ||
					(!AMConfig.isOnlineMapEnabled() ) ) {
				// NavMapView is also kept in mv so lifecycle and analytics calls reach it. Only
				// GPS tours pass it the popup manager.
				map = mv = new NavMapView(this, tour.uid, isGPSTour ? popupManager : null, backButton);
			}
			else {
				map = null;
			}

			if (map != null)
			{
				map.setId(R.id.stop_map_view);
				animatorContainer.addView(map);
			}
		}

		if (shouldShowFooter())
		{
			findViewById(R.id.tour_footer).setVisibility(View.VISIBLE);

			// Fade animations are only set up when there is a footer to switch between views.
			initContainer();

			// Open the saved tab, falling back to the first footer button.
			if (getSavedSelectedTab() == AMConfig.TourDefaultViews.LIST)
			{
				// Opens the saved tab's view. If that tab has no footer button, the first footer
				// button is highlighted instead, but the saved tab's view is still shown.
				View buttonToClick= footerContainer.findViewWithTag(AMConfig.TourDefaultViews.LIST);
				if ( buttonToClick == null )
					buttonToClick = footerContainer.getChildAt(0);
				onList(buttonToClick);
			}
			else if (getSavedSelectedTab() == AMConfig.TourDefaultViews.GRID)
			{
				View buttonToClick= footerContainer.findViewWithTag(AMConfig.TourDefaultViews.GRID);
				if ( buttonToClick == null )
					buttonToClick = footerContainer.getChildAt(0);
				onSalon(buttonToClick);
			}
			else if (getSavedSelectedTab() == AMConfig.TourDefaultViews.NEAR_ME)
			{
				View buttonToClick= footerContainer.findViewWithTag(AMConfig.TourDefaultViews.NEAR_ME);
				if ( buttonToClick == null )
					buttonToClick = footerContainer.getChildAt(0);
				onNearMe(buttonToClick);
			}
			else
			{
				View buttonToClick= footerContainer.findViewWithTag(AMConfig.TourDefaultViews.MAP);
				if ( buttonToClick == null )
					buttonToClick = footerContainer.getChildAt(0);
				onMap(buttonToClick);
			}
		}

		final TranslucentHeaderLayout header = (TranslucentHeaderLayout)findViewById(R.id.header_layout);
		header.setUpdateInsets(false, false, false, true);

		// Height of the footer shadow, which overlaps the content and so must not count as inset.
		final int footerLightHeight = getResources().getDrawable(R.drawable.footer_shadow_light).getMinimumHeight();
		final IContentInsetListener insetListener = TranslucentHeaderLayout.updateChildrenListener(animatorContainer);
		header.setContentInsetListener(new IContentInsetListener()
		{
			private Rect fixInsets(Rect insets)
			{
				// Subtract the footer shadow height from the bottom inset for the views below (map, stop salon, etc.)
				return insets.bottom > footerLightHeight ? new Rect(insets.left, insets.top, insets.right, insets.bottom - footerLightHeight) : insets;
			}

			@Override
			public void onContentInsetsChanged(TranslucentHeaderLayout headerLayout, Rect contentInsets, Rect stableInsets)
			{
				// Example: a bottom inset of 120 px with an 8 px shadow becomes 112 px. An inset
				// of 8 px or less is passed through unchanged.
				Rect adjustedContentInsets = fixInsets(contentInsets);
				Rect adjustedStableInsets = fixInsets(stableInsets);
				insetListener.onContentInsetsChanged(headerLayout, adjustedContentInsets, adjustedStableInsets);
				TranslucentHeaderLayout.updatePadding(findViewById(R.id.search_container), adjustedContentInsets, adjustedStableInsets);
			}
		});

		updateHeader();

		header.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
		{
			@Override
			public void onGlobalLayout()
			{
				// Ratio of header height to window height, with a zero-height root treated as 1.0.
				// For example, a keyboard shrinking the header to 1200 px of a 1920 px window
				// gives 0.625, which hides the footer.
				double ratio =  header.getRootView().getHeight() > 0 ? (double)header.getHeight() / header.getRootView().getHeight() : 1.0;
				// The footer is shown only while the header fills most of the window (no keyboard).
				boolean footerFits = shouldShowFooter() && ratio > 0.8;

				View footerView = findViewById(R.id.tour_footer);

				if ( footerView != null )
					footerView.setVisibility(footerFits ? View.VISIBLE : View.GONE );
			}
		});

		SlideoutLayout slideoutLayout = (SlideoutLayout) findViewById(R.id.header_slideout);
		if (slideoutLayout != null)
			slideoutLayout.setRetractSize();

		slideoutLayout = (SlideoutLayout) findViewById(R.id.footer_slideout);
		if (slideoutLayout != null)
			slideoutLayout.setRetractSize();

		if (AMConfig.isSearchEnabled())
		{
			searchOverlay = getLayoutInflater().inflate(R.layout.search_overlay, null);
			// The search overlay stays hidden until animateSearchOverlay shows its loading state.
			searchOverlay.setVisibility(View.GONE);
			((ViewGroup) findViewById(R.id.search_container)).addView(searchOverlay);
		}

		// Paired with the removal at the start of onDestroy.
		TourData.addStopVisitedListener(this);
	}

	// Opens the system Bluetooth settings.
	private void goSettings()
	{
		// System settings action string for the Bluetooth screen.
		Intent intent = new Intent("android.settings.BLUETOOTH_SETTINGS");
		startActivity(intent);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		boolean allWerePermitted = true;
		// An empty result array, as when the request is interrupted, leaves the activity as it is.
		if ( grantResults.length == 0 )
			return;

		// Any single denied permission makes the whole result count as denied.
		for ( int result : grantResults )
			allWerePermitted &= (result == PackageManager.PERMISSION_GRANTED);

		// If they granted the permission, lets go back through this activity from the top
		if ( allWerePermitted ) {
			// Relaunches with the same intent so onCreate runs again with the permissions in
			// place.
			finish();
			startActivity(getIntent());
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// The location updater's request goes back to it. The keypad and QR code screens return
		// whether auto-triggered audio should stay paused.
		if (locationUpdater!= null && requestCode== GoogleLocationUpdater.REQUEST_LOCATION)
			locationUpdater.onActivityResult(requestCode, resultCode, intent);
		else if ((requestCode == KeypadActivity.REQUEST_CODE || requestCode == QRCodeActivity.REQUEST_CODE) && intent != null)
		{
			// Keypad and QR screens return "result" true to ask that auto-triggered popup audio
			// stay paused.
			boolean result = intent.getBooleanExtra( "result", false );
			if ( result )
			{
				if (popupManager != null)
					popupManager.audioManagerSetPause(true);
			}
		}
	}

	@Override
	protected void onDestroy()
	{
		// The visited listener is removed before teardown. The scheduler is shut down so no
		// refresh can be scheduled afterwards.
		TourData.removeStopVisitedListener(this);
		super.onDestroy();
		unregisterReceiver(bluetoothReceiver);
		scheduler.shutdownNow();
	}

	private AMConfig.TourDefaultViews getTourDefaultView()
	{
		// The configured default view is parsed by TourDefaultViews.fromString.
		return AMConfig.TourDefaultViews.fromString(AMConfig.getTourDefaultView());
	}

	@Override
	public void fullScreenMode(boolean enable) {
		// Hides or restores the header and footer. Afterwards it asks the header for a single
		// inset update so the children re-pad.
		if (enable)
			expandContentView();
		else
			contractContentView();

		TranslucentHeaderLayout header = (TranslucentHeaderLayout) findViewById(R.id.header_layout);
		header.oneshotInsetUpdate(false, true, false, true);
	}

	private void expandContentView()
	{
        final Activity activity = this;
        ((SlideoutLayout)this.findViewById(R.id.footer_slideout)).triggerRetract(new Runnable() {
            @Override
            public void run() {
                ViewUtils.viewop( activity, R.id.tour_header ).setVisible(false);
                ViewUtils.viewop( activity, R.id.footer_layout ).setVisible(false);
                FrameLayout cameraWrapper = (FrameLayout) TourActivity.this.findViewById(R.id.cameraButtonWrapper);
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) cameraWrapper.getLayoutParams();
                lp.setMargins( 0, 0, 0, 0 );
                cameraWrapper.setLayoutParams(lp);
            }
        });
		((SlideoutLayout)this.findViewById(R.id.header_slideout)).triggerRetract(null);

		// The content slides down by the footer height over 200 ms. The bottom padding is cleared
		// only when the animation ends, to avoid a jump.
		Animation translate = new TranslateAnimation( Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, getResources().getDimensionPixelSize(R.dimen.tour_footer_height));
		translate.setDuration(200);
		translate.setInterpolator(new AccelerateInterpolator());

		translate.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				findViewById(R.id.views_container_wrapper).setPaddingRelative(0, 0, 0, 0);
				findViewById(R.id.views_container_wrapper).clearAnimation();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});
        findViewById( R.id.views_container_wrapper ).startAnimation(translate);
	}

	private void contractContentView()
	{
        // The reverse of expandContentView: the content slides up by the footer height, and the
        // footer padding comes back when the slide ends.
        Animation translate = new TranslateAnimation( Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, -getResources().getDimensionPixelSize(R.dimen.tour_footer_height));
        translate.setDuration(200);
        translate.setInterpolator(new AccelerateInterpolator());

		translate.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
                findViewById(R.id.views_container_wrapper).setPaddingRelative(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.tour_footer_height));
                findViewById(R.id.views_container_wrapper).clearAnimation();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});
		findViewById(R.id.views_container_wrapper).startAnimation(translate);

		SlideoutLayout footerSlideoutLayout = (SlideoutLayout) findViewById(R.id.footer_slideout);
		SlideoutLayout headerSlideoutLayout = (SlideoutLayout) findViewById(R.id.header_slideout);

		footerSlideoutLayout.triggerExpand();
		headerSlideoutLayout.triggerExpand();

		ViewUtils.viewop( this, R.id.tour_header ).setVisible(true);
		ViewUtils.viewop( this, R.id.footer_layout).setVisible(true);
		FrameLayout cameraWrapper = (FrameLayout) findViewById(R.id.cameraButtonWrapper);
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) cameraWrapper.getLayoutParams();
		// The camera button is lifted back above the footer.
		lp.setMargins( 0, 0, 0, (int) getResources().getDimension(R.dimen.tour_footer_height) );
		cameraWrapper.setLayoutParams(lp);
	}

	private View getViewByOrderType(Order order)
	{
		// Every order except ByDistance maps to the by-stop menu item.
		View whichLabel = findViewById(R.id.sort_by_stop_button);
		if (order == Order.ByDistance)
			whichLabel = findViewById(R.id.sort_by_distance_button);
		return whichLabel;
	}

	private String getSavedSortPreferences()
	{
		return PreferenceManager.getDefaultSharedPreferences(this).getString(KEY_SORT_TYPE, Order.ByStop.toString());
	}

	private String getSavedSelectedTabPreferences()
	{
		// Falls back to the name of the tour's default view when no tab is stored.
		return PreferenceManager.getDefaultSharedPreferences(this).getString(KEY_SELECTED_TAB, tourDefaultView.getName());
	}

	private void savePreferences(String key, String value)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor pEdit = prefs.edit();
		pEdit.putString(key, value);
		// commit writes synchronously. onStop calls this twice, once for the sort order and once
		// for the tab.
		pEdit.commit();
	}

	/* Only show the footer if the tour enables at least two separate stop views. Otherwise, just show the view without a button to toggle. */
	private boolean shouldShowFooter()
	{
		// For example, grid and list on with map off gives true; list alone gives false. GPS tours
		// with online maps always get a footer.
		return (isGPSTour && AMConfig.isOnlineMapEnabled())
				|| (AMConfig.isTourMapEnabled() && (AMConfig.isTourGridEnabled() || AMConfig.isTourListEnabled()))
				|| (AMConfig.isTourGridEnabled() && AMConfig.isTourListEnabled());
	}

	@Override
	protected void onResume()
	{
		// Resumes the location updates, popups and offline map paused in onPause.
		if (locationUpdater != null)
			locationUpdater.onResume();

		if (popupManager != null)
			popupManager.onResume();

		if (mv != null)
			mv.onResume(true);
		// Cleared so that only a keypad or QR visit started after this resume keeps audio playing
		// on stop.
		keyPadAndQRButtonClicked = false;

		if (isGPSTour || isBeaconTour)
		{
			currentOrderType = Order.fromString(getSavedSortPreferences());

			// Search bars stay shown unless distance order is active on a tab other than the list.
			// Only beacon tours act on this, because updateSearchVisibility returns early for
			// other tours.
			boolean stopListHasOwnSearch = currentOrderType != Order.ByDistance || currentSelectedTab == AMConfig.TourDefaultViews.LIST;
			updateSearchVisibility(stopListHasOwnSearch);

			if (isBeaconTour)
			{
				// Beacon tours run in distance order while resumed, whatever order was saved.
				currentOrderType = Order.ByDistance;

				findViewById(R.id.update_icon).setVisibility(View.INVISIBLE);

				// Keep each known beacon valid for one more second.
				for (BeaconDistance beaconDistance : beaconDistances.values())
					beaconDistance.timestamp = System.currentTimeMillis() - BEACON_CLEANUP_TIMEOUT + 1000;

				// A manager whose availability check fails is dropped. That makes
				// onSortByDistancePressed offer to enable Bluetooth.
				if (beaconManager == null || !beaconManager.checkAvailability())
					beaconManager = null;
			} else if (isGPSTour) {
				// The spinner animation used by onSortByDistancePressed while GPS distances
				// recompute.
				rotateAnimation = AnimationUtils.loadAnimation(getBaseContext(),R.anim.rotator);
			}

			createOrUpdateStopDetails();

			// Beacon tours in distance order only update the menu state here; their rows arrive
			// through the scheduled refresh rather than through updateLists.
			if (isBeaconTour && currentOrderType == Order.ByDistance)
				updateSortMenu(getViewByOrderType(currentOrderType), currentOrderType);
			else
				sortStopDetailsListAndUpdateView(getViewByOrderType(currentOrderType), currentOrderType);

			// Does anything only for beacon tours in distance order; see scheduleSortRefresh.
			scheduleSortRefresh();
		}

		for (int i = 0; i < animatorContainer.getChildCount(); i++)
		{
			View v = animatorContainer.getChildAt(i);
			v.invalidate();

			// Online maps resume the marker clustering that was suspended while the activity was
			// away.
			if (v instanceof BaseOnlineMapView) {
				((BaseOnlineMapView) v).resumeCluster();
			}
		}

		for (SearchBar searchBar : searchBars)
			searchBar.clearQueryFocus();

		if (animatorContainer != null)
		{
			View currentView = animatorContainer.getCurrentView();
			// A null sub-view lets the current stop view refresh itself after returning from
			// another screen.
			if (currentView instanceof StopBaseView)
				((StopBaseView)currentView).updateGridView(null);
		}

		// Called last, after the lists and views are current.
		super.onResume();
	}

	public void pauseAutoTrigger()
	{
		if (popupManager != null)
			popupManager.pauseAudio();
	}

	@Override
	protected void onPause()
	{
		if (task != null)
			task.cancel(false);

		if (locationUpdater != null)
			locationUpdater.onPause();

		if (mv != null)
			mv.onPause(true);

		if (popupManager != null)
			popupManager.onPause();

		// Stops the beacon refresh. onResume schedules it again.
		cancelSortRefresh();

		super.onPause();

	}

	private static boolean checkAvailability(IBeaconManager beaconManager) {
		// Bluetooth LE needs API 18, so older systems raise BleNotAvailableException, which
		// setupBluetooth turns into the unsupported error overlay.
		if (Build.VERSION.SDK_INT < 18) {
			throw new BleNotAvailableException("Bluetooth LE not supported by this operating system");
		}
		return beaconManager.checkAvailability();
	}

	private void setupBluetooth()
	{
		// Binds at most once: non-beacon tours and an already-bound manager skip this. Repeated
		// onStart and Bluetooth-on calls are therefore harmless.
		if (isBeaconTour && beaconManager == null)
		{
			beaconManager = isBeaconTour ? IBeaconManager.getInstanceForApplication(this) : null;
			if (beaconManager != null)
			{
				try
				{
					if (checkAvailability(beaconManager))
					{
						// Binding leads to onIBeaconServiceConnect, which starts ranging. Success
						// clears both Near Me overlays.
						beaconManager.bind(this);
						hideNearMeOverlay();
						hideNearMeErrorOverlay();
					}
					else
					{
						Log.i(TAG, "BeaconManager unavailable");
						beaconManager = null;
						showNearMeErrorOverlay(NearMeErrorType.NearMeErrorBluetoothDisabled);
					}
				}
				catch (BleNotAvailableException e)
				{
					Log.i(TAG, "BLE Error", e);
					beaconManager = null;
					showNearMeErrorOverlay(NearMeErrorType.NearMeErrorBluetoothOrBLEUnsupported);
				}
			}
		}
	}

	private void teardownBluetooth()
	{
		if (beaconManager != null)
		{
			// Ranging stops before unbinding; a RemoteException is only logged. Clearing the field
			// lets setupBluetooth bind again later.
			try { beaconManager.stopRangingBeaconsInRegion(beaconRegion); } catch (RemoteException e) { TristanLogger.error(e); }
			beaconManager.unBind(this);
			beaconManager = null;
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// Rebinds what onStop tore down.
		setupBluetooth();
		((TextView)getViewByOrderType(Order.ByStop).findViewById(R.id.text)).setText(isBeaconTour ? S.LABEL_FILTER_SHOW_ALL() : S.LABEL_SORT_BY_STOP());
		((TextView)getViewByOrderType(Order.ByDistance).findViewById(R.id.text)).setText(isBeaconTour ? S.LABEL_FILTER_NEAR_ME() : S.LABEL_SORT_BY_DISTANCE());

		currentOrderType = Order.fromString(getSavedSortPreferences());
		// Restores the tab whose analytics event is started just below.
		currentSelectedTab = getSavedSelectedTab();

		// Starts the timed analytics event for the current tab. onStop ends it.
		logFlurryEvent(true);

		if (locationUpdater != null)
			locationUpdater.onStart();
	}

	// Returns the saved tab. If there is no saved tab, use the tourDefaultView, replacing the grid with the Near Me view for beacon tours.
	private AMConfig.TourDefaultViews getSavedSelectedTab()
	{
		// Null when no tab has been stored yet.
		String selectedTabPref = PreferenceManager.getDefaultSharedPreferences(this).getString(KEY_SELECTED_TAB, null);

		// With nothing stored, a GRID default turns into NEAR_ME for beacon tours; otherwise the
		// tour's default view is used.
		AMConfig.TourDefaultViews selectedTab = AMConfig.TourDefaultViews.fromString(TextUtils.isEmpty(selectedTabPref)
				? (tourDefaultView.equals(AMConfig.TourDefaultViews.GRID) && isBeaconTour ? AMConfig.TourDefaultViews.NEAR_ME : tourDefaultView).getName()
				: selectedTabPref);

		// For non-beacon tours with NEAR_ME stored, the field is set to GRID while the returned
		// value stays NEAR_ME.
		if (!isBeaconTour && selectedTab == AMConfig.TourDefaultViews.NEAR_ME)
			currentSelectedTab = AMConfig.TourDefaultViews.GRID;

		if (isBeaconTour) {
			// Beacon tours fall back from GRID to NEAR_ME unless the Near Me grid is enabled.
			if (selectedTab == AMConfig.TourDefaultViews.GRID && (selectedTab == null || !AMConfig.isTourNearMeGridEnabled()))
				selectedTab = AMConfig.TourDefaultViews.NEAR_ME;
		}

		return selectedTab;
	}

	@Override
	protected void onStop()
	{
		if (locationUpdater != null)
			locationUpdater.onStop();

		// Ends the current tab's timed event before the tab is saved.
		logFlurryEvent(false);

		savePreferences(KEY_SORT_TYPE, currentOrderType.toString());
		savePreferences(KEY_SELECTED_TAB, currentSelectedTab.toString());

		// Ranging stops while the activity is not visible; onStart binds again.
		teardownBluetooth();

		super.onStop();
	}

	private void initContainer()
	{
		Animation fadeIn = new AlphaAnimation(0.0f, 1.0f);
		// 500 ms fades. onNearMe reads the out-animation duration as its delay.
		fadeIn.setDuration(500);

		Animation fadeOut = new AlphaAnimation(1.0f, 0.0f);
		fadeOut.setDuration(500);

		animatorContainer.setInAnimation(fadeIn);
		animatorContainer.setOutAnimation(fadeOut);
	}

	@Override
	public void onBackPressed()
	{
		View currentView = animatorContainer.getCurrentView();
		// On an online map with an expanded cluster, back collapses the cluster instead of leaving
		// the activity.
		if ( currentView instanceof BaseOnlineMapView ) {
			BaseOnlineMapView onlineMapView = (BaseOnlineMapView)currentView;
			if ( onlineMapView.getIsClusterClicked() ) {
				onlineMapView.onClusterFinishedClick();
				return;
			}
		}

		super.onBackPressed();
	}

	public void onBack(View v)
	{
		// Auto-triggered audio is paused before the activity finishes.
		pauseAutoTrigger();
		finish();
	}

	public void onNearMe(View v)
	{
		setAnimatorDisplayChild(R.id.stop_near_me_view);
		// Before the first logFlurryEvent, tab switches are not tracked. After it, the old tab's
		// event is ended, the tab changes, and the new tab's event starts.
		if (hasTrackingYet)
		{
			logFlurryEvent(false);
			currentSelectedTab = AMConfig.TourDefaultViews.NEAR_ME;
			logFlurryEvent(true);
		}

		updateSearchVisibility(false);
		// The no-results overlay reappears only on non-beacon tours whose Near Me list was
		// recorded as empty.
		updateSearchOverlayVisibility(!isBeaconTour && empties.keySet().contains(currentSelectedTab) ? empties.get(currentSelectedTab) : false);

		Handler handler = new Handler();
		// The Near Me overlays are shown only after the outgoing view has faded; 500 ms with the
		// animations from initContainer.
		final int delay = (int)animatorContainer.getOutAnimation().getDuration();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				updateNearMeVisibility(true);
			}
		}, delay);

		findViewById(R.id.sort_button).setVisibility(isGPSTour ? View.VISIBLE : View.GONE);
		setButtonColor(v, tourColor);

		if (popupManager != null)
			popupManager.toggleAlertBlurBackground(true);
	}

	public void onSalon(View v)
	{
		// Shows the grid view. The rest mirrors onNearMe, except that the Near Me overlays are
		// hidden at once.
		setAnimatorDisplayChild(R.id.stop_salon_view);

		if (hasTrackingYet)
		{
			logFlurryEvent(false);
			currentSelectedTab = AMConfig.TourDefaultViews.GRID;
			logFlurryEvent(true);
		}

		updateSearchVisibility(false);
		updateSearchOverlayVisibility(!isBeaconTour && empties.keySet().contains(currentSelectedTab) ? empties.get(currentSelectedTab) : false);
		updateNearMeVisibility(false);

		findViewById(R.id.sort_button).setVisibility(isGPSTour ? View.VISIBLE : View.GONE);
		setButtonColor(v, tourColor);

		if (popupManager != null)
			popupManager.toggleAlertBlurBackground(true);
	}

	public void onList(View v)
	{
		setAnimatorDisplayChild(R.id.stop_list_view);

		if (hasTrackingYet)
		{
			logFlurryEvent(false);
			currentSelectedTab = AMConfig.TourDefaultViews.LIST;
			logFlurryEvent(true);
		}

		updateSearchVisibility(true);
		// The list shows the overlay on beacon tours, for tabs with no record yet, or for tabs
		// recorded as empty. updateSearchOverlayVisibility can only bring back an overlay that is
		// invisible, not one that is gone.
		updateSearchOverlayVisibility(isBeaconTour || !empties.keySet().contains(currentSelectedTab) || empties.get(currentSelectedTab));
		updateNearMeVisibility(false);

		findViewById(R.id.sort_button).setVisibility(isGPSTour ? View.VISIBLE : View.GONE);
		setButtonColor(v, tourColor);

		if (popupManager != null)
			popupManager.toggleAlertBlurBackground(true);
	}

	public void onMap(View v)
	{
		setAnimatorDisplayChild(R.id.stop_map_view);

		if (hasTrackingYet)
		{
			logFlurryEvent(false);
			currentSelectedTab = AMConfig.TourDefaultViews.MAP;
			logFlurryEvent(true);
		}

		// The map has no search, so any visible no-results overlay is hidden.
		updateSearchOverlayVisibility(false);
		updateNearMeVisibility(false);

		// On GPS tours the sort button keeps its space while invisible, so the header layout does
		// not shift.
		findViewById(R.id.sort_button).setVisibility(isGPSTour ? View.INVISIBLE : View.GONE);
		setButtonColor(v, tourColor);

		View currentView = animatorContainer.getCurrentView();
		if ( currentView instanceof BaseOnlineMapView  ) {
			((BaseOnlineMapView) currentView).zoomMapToShowAllMarkers();
		}

		if (popupManager != null)
			popupManager.toggleAlertBlurBackground(false);
	}

	private void logFlurryEvent(boolean timed)
	{
		// After the first call, the tab handlers also log tab switches.
		hasTrackingYet = true;

		// Starts with the list event's parameter names. A tab matching none of the cases below
		// keeps the previous lastFlurryEvent.
		String tour_id = Flurry.FLURRY_EVENT_STOP_LIST_VIEWED_PARAM_TOUR_ID,
				tour_name = Flurry.FLURRY_EVENT_STOP_LIST_VIEWED_PARAM_TOUR_NAME,
				tour_language = Flurry.FLURRY_EVENT_STOP_LIST_VIEWED_PARAM_TOUR_LANGUAGE;
		if (currentSelectedTab == AMConfig.TourDefaultViews.GRID)
		{
			lastFlurryEvent = Flurry.FLURRY_EVENT_STOP_GRID_VIEWED;
			tour_id = Flurry.FLURRY_EVENT_STOP_GRID_VIEWED_PARAM_TOUR_ID;
			tour_name = Flurry.FLURRY_EVENT_STOP_GRID_VIEWED_PARAM_TOUR_NAME;
			tour_language = Flurry.FLURRY_EVENT_STOP_GRID_VIEWED_PARAM_TOUR_LANGUAGE;
		}
		else if (currentSelectedTab == AMConfig.TourDefaultViews.NEAR_ME)
		{
			lastFlurryEvent = Flurry.FLURRY_EVENT_NEAR_ME_VIEWED;
			tour_id = Flurry.FLURRY_EVENT_NEAR_ME_VIEWED_PARAM_TOUR_ID;
			tour_name = Flurry.FLURRY_EVENT_NEAR_ME_VIEWED_PARAM_TOUR_NAME;
			tour_language = Flurry.FLURRY_EVENT_NEAR_ME_VIEWED_PARAM_TOUR_LANGUAGE;
		}
		else if (currentSelectedTab == AMConfig.TourDefaultViews.LIST)
		{
			lastFlurryEvent = Flurry.FLURRY_EVENT_STOP_LIST_VIEWED;
			tour_id = Flurry.FLURRY_EVENT_STOP_LIST_VIEWED_PARAM_TOUR_ID;
			tour_name = Flurry.FLURRY_EVENT_STOP_LIST_VIEWED_PARAM_TOUR_NAME;
			tour_language = Flurry.FLURRY_EVENT_STOP_LIST_VIEWED_PARAM_TOUR_LANGUAGE;
		}
		else if (currentSelectedTab == AMConfig.TourDefaultViews.MAP)
		{
			lastFlurryEvent = Flurry.FLURRY_EVENT_STOP_MAP_VIEWED;
			tour_id = Flurry.FLURRY_EVENT_STOP_MAP_VIEWED_PARAM_TOUR_ID;
			tour_name = Flurry.FLURRY_EVENT_STOP_MAP_VIEWED_PARAM_TOUR_NAME;
			tour_language = Flurry.FLURRY_EVENT_STOP_MAP_VIEWED_PARAM_TOUR_LANGUAGE;

			// plus map_id and map name
			if (mv != null)
				mv.logFlurryEvent(timed);
		}

		if (timed)
		{
			ImmutableMap.Builder<String, String> builder = new ImmutableMap.Builder<>();
			builder.put(tour_id, String.valueOf(tour.uid));
			builder.put(tour_name, localeTour == null ? "" : localeTour.title);
			builder.put(tour_language, Datastore.get_language());

			ImmutableMap<String, String> params = builder.build();
			TristanLogger.logEvent(lastFlurryEvent, params, timed);
		}
		else
			TristanLogger.endTimedEvent(lastFlurryEvent);
	}

	private void setAnimatorDisplayChild(int id)
	{
		// Looks the view up by id and shows it at its index in the animator.
		animatorContainer.setDisplayedChild(animatorContainer.indexOfChild(findViewById(id)));
	}

	private void setButtonColor(View button, int tint)
	{
		// All buttons are reset first, so only the tapped button ends up tinted. A null button
		// leaves every button reset.
		clearFooterButtonsColor(tint);

		if (button == null) return;

		TristanTextView text = (TristanTextView)button.findViewById(R.id.tour_footer_button_text);
		text.setTextColor(tint);

		ThemedImageView imageView = (ThemedImageView)button.findViewById(R.id.tour_footer_button_icon);
		imageView.setChecked(true);
		imageView.setColorFilter(tint, PorterDuff.Mode.MULTIPLY);
	}

	private void clearFooterButtonsColor(int tint)
	{
		ViewGroup footerContainer = (ViewGroup)findViewById(R.id.tour_footer_container);
		for (int i=0; i<footerContainer.getChildCount(); i++)
		{
			LinearLayout button = (LinearLayout)footerContainer.getChildAt(i);
			ThemedTextView tv = (ThemedTextView)button.findViewById(R.id.tour_footer_button_text);
			Theme.Themable themable = tv.getThemer().getThemable();
			// Theme colors are used when present; otherwise grey for the default state and white
			// for the pressed state.
			Integer colorDefault = themable.color.get() != null ? themable.color.get() : getResources().getColor(R.color.am_grey_transparent);
			Integer colorOn = themable.color.get("on") != null ? themable.color.get("on") : getResources().getColor(R.color.white);

			// Android uses the first matching state: a checked button gets the tour tint, a
			// pressed one the "on" color, and any other the default.
			ColorStateList colorStates = new ColorStateList(
					new int[][] {
							new int[] { android.R.attr.state_checked}, // checked
							new int[] { android.R.attr.state_pressed}, // on
							new int[] { } // default
					},
					new int[] {
							tint,
							colorOn,
							colorDefault
					}
			);
			tv.setTextColor(colorStates);

			ThemedImageView imageView = (ThemedImageView)button.findViewById(R.id.tour_footer_button_icon);
			imageView.setChecked(false);
			imageView.clearColorFilter();
		}
	}

	private void setSortButtonsColor(View button)
	{
		// Resets every item, then marks this one: selected theme id, a visible checked icon tinted
		// with its theme color, or black when there is none.
		initSortButtonsColor();
		((IThemedView)button.findViewById(R.id.text)).getThemer().setId("menu_item_selected");
		((CheckableImageView)button.findViewById(R.id.icon)).setChecked(true);
		((CheckableImageView)button.findViewById(R.id.icon)).setVisibility(View.VISIBLE);

		Integer highlightColor = ((ThemedTextView)button.findViewById(R.id.text)).getThemeColor();
		((CheckableImageView)button.findViewById(R.id.icon)).setColorFilter(highlightColor != null ? highlightColor : getResources().getColor(R.color.black), PorterDuff.Mode.MULTIPLY);
	}

	private void initSortButtonsColor()
	{
		LinearLayout sortButtonsContainer = (LinearLayout)findViewById(R.id.sort_buttons);
		for (int i = 0; i < sortButtonsContainer.getChildCount(); i++)
		{
			ViewGroup sortButtons = (ViewGroup)sortButtonsContainer.getChildAt(i);
			for (int j=0; j<sortButtons.getChildCount(); j++)
			{
				View button = sortButtons.getChildAt(j);
				// Every menu item returns to the unselected theme. Check icons are hidden, except
				// the update spinner icon.
				if (button instanceof IThemedView && button.getId() == R.id.menu_layout)
					((IThemedView) button.findViewById(R.id.text)).getThemer().setId("menu_item");
				if (button instanceof TristanTextView)
					((TristanTextView)button).setTextColor(tourColor);
				if (button instanceof CheckableImageView)
				{
					CheckableImageView cimg = (CheckableImageView)button;
					cimg.setChecked(false);
					cimg.setColorFilter(tourColor, PorterDuff.Mode.MULTIPLY);
					if (cimg.getId() != R.id.update_icon)
						cimg.setVisibility(View.GONE);
				}
			}
		}
	}

	public void onNavigate(View v)
	{
		String tag = (String)v.getTag();
		// Going to the keypad or camera screen sets the flag so shouldContinuePlayingOnStop keeps
		// audio playing.
		if ("keypad".equals(tag) || "camera".equals(tag))
			keyPadAndQRButtonClicked = true;

		Bundle extras = new Bundle();
		extras.putLong(EXTRA_TOURID, tour.uid);
		// The target screen is chosen by the view's tag and receives this tour's id.
		HomeActivity.startActivityWithTag(this, (String)v.getTag(), extras);
	}

	private void showHideSortMenu(boolean shouldExpand)
	{
		// The collapsed label shows the active filter on beacon tours ("Near" or "All") and "Sort"
		// otherwise. It is refreshed even when the menu is already collapsed.
		if (!shouldExpand)
			((TristanTextView)findViewById(R.id.sort_button_open_label)).setText(isBeaconTour ? (currentOrderType == Order.ByDistance ? S.LABEL_NEAR() : S.LABEL_ALL()) : S.LABEL_SORT());

		// Nothing more is done when the menu is already in the requested state.
		if (sortContainerExpand == shouldExpand)
			return;

		SlideoutLayout sortContainer = (SlideoutLayout)findViewById(R.id.sort_container);
		if (shouldExpand)
		{
			sortContainer.triggerExpand();
			findViewById(R.id.sort_button_open).setVisibility(View.INVISIBLE);
			findViewById(R.id.sort_button_close).setVisibility(View.VISIBLE);
			findViewById(R.id.menu_layout).setVisibility(View.VISIBLE);
			findViewById(R.id.tour_content).requestLayout();
		}
		else
		{
			findViewById(R.id.sort_button_open).setVisibility(View.VISIBLE);
			findViewById(R.id.sort_button_close).setVisibility(View.INVISIBLE);
			// The menu layout is hidden only once the retract animation has finished, so it stays
			// visible while sliding.
			sortContainer.triggerRetract(new Runnable() {
				@Override
				public void run() {
					findViewById(R.id.menu_layout).setVisibility(View.GONE);
					findViewById(R.id.tour_content).requestLayout();
				}
			});
		}

		sortContainerExpand = shouldExpand;
	}

	public void onMoreButtonClicked(View sender)
	{
		showHideSortMenu(!sortContainerExpand);
	}

	private void cancelSortRefresh()
	{
		// Synchronized with scheduleSortRefresh. cancel(false) lets a tick that is already running
		// finish.
		synchronized (this)
		{
			if (refreshTask != null)
			{
				refreshTask.cancel(false);
				refreshTask = null;
			}
		}
	}

	private void scheduleSortRefresh()
	{
		// Currently only Beacon tours reschedule.
		if (isBeaconTour && currentOrderType == Order.ByDistance && !scheduler.isShutdown()) {
			cancelSortRefresh();

			synchronized (this) {
				// First tick after 2 s, then one every BEACON_UI_REFRESH_TIME ms, for example 1500
				// ms for a configured 1.5. Each tick hops to the UI thread because it updates
				// views.
				refreshTask = scheduler.scheduleAtFixedRate(new Runnable() {
					@Override
					public void run() {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								createOrUpdateStopDetails();
								notifySortListeners();

								if (popupManager != null)
									popupManager.setLocation(null, beaconDistances);
							}
						});
					}
				}, 2000, BEACON_UI_REFRESH_TIME, TimeUnit.MILLISECONDS);
			}
		}
	}

	private void onSortByDistancePressed(final View menuItemView)
	{
		boolean proceedWithSort = true;
		// A beacon tour without a working manager gets a dialog instead of a sort. "Enable"
		// switches the adapter on and sets the flag so bluetoothReceiver finishes the sort when
		// Bluetooth is on.
		if (isBeaconTour && (beaconManager == null  || !beaconManager.checkAvailability()))
		{
			proceedWithSort = false;
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(S.DIALOG_BLUETOOTH_MESSAGE()).setTitle(S.DIALOG_BLUETOOTH_TITLE())
					.setPositiveButton(S.LABEL_ENABLE(), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i)
						{
							// The beaconManager will be restarted once the Bluetooth state change completes.
							BluetoothAdapter.getDefaultAdapter().enable();
							sortByNearOnBTEnablement = true;
						}
					})
					.setNegativeButton(S.LABEL_NO(), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {}
					});
			AlertDialog dialog = builder.create();
			dialog.show();
		}

		if (proceedWithSort) {
			setSortButtonsColor(menuItemView);
			currentOrderType = Order.ByDistance;

			// The distances are recomputed off the UI thread while holding stopDetailsList's lock.
			// On GPS tours a pause of at least 500 ms keeps the spinner visible. The results are
			// pushed afterwards on the UI thread.
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected void onPreExecute() {
					if (isGPSTour) {
						View update_icon = findViewById(R.id.update_icon);
						update_icon.startAnimation(rotateAnimation);
					}
				}

				@Override
				protected Void doInBackground(Void... voids) {
					if (isGPSTour) {
						try {
							Thread.sleep(500);
						} catch (Exception e) {
						}
					}
					synchronized (stopDetailsList) {
						createOrUpdateStopDetails();
					}
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					findViewById(R.id.update_icon).setAnimation(null);
					notifySortListeners();
					// The periodic refresh only starts for beacon tours.
					scheduleSortRefresh();
					if (isGPSTour) {
						showHideSortMenu(false);
					}
					super.onPostExecute(result);
				}
			}.execute();
		}

		// Beacon tours close the menu right away, even when the Bluetooth dialog was shown.
		if (isBeaconTour)
			showHideSortMenu(false);
	}

	private void createAdsTable(ArrayList<AMAdModel> tableData)
	{
		// Every ad stored in the datastore becomes a candidate; filterStopsAndAds and the views
		// narrow them down.
		Iterable<AMAdModel> adIt = Datastore.iterate(new TypeReference<AMAdModel>() { });
		for (AMAdModel ad : adIt)
			tableData.add(ad);
	}

	private void createStopsTable(ArrayList<StopDetails> tableData)
	{
		// The row loop below needs the stop-to-beacon map.
		loadStopsToBeaconMap();

		int ordinal = 0;
		for (long stopId : TourData.getTourStopID(tour))
		{
			Stop stop = Datastore.getStopById(stopId);
			if (stop != null && stop.hasLanguage())
			{
				Collection<AutourBeacon> beaconsForStop = stopsToBeaconMap.get(stop);
				if (beaconsForStop == null) beaconsForStop = Collections.emptyList();
				// Distance in kilometres from the current userLocation, stored for every tour
				// kind.
				double distance = getDistanceToStopInKM(LocationPopupManager.getCoordinateFromStopLocation(stop.location));

				StopDetails stopDetails = new StopDetails(ordinal++, stopId, distance, stop.code, stop.byLanguage().title, isGPSTour, stop.location, beaconsForStop);
				tableData.add(stopDetails);
			}

			// Refreshed after each stop, so it ends as an unfiltered copy of all rows before
			// filterStopsAndAds removes any.
			stopDetailsGrid = new ArrayList<>(tableData);
		}
	}

	private void filterStopsAndAds(ArrayList<StopDetails> stops, ArrayList<AMAdModel> ads, String filterStr)
	{
		// An empty filter keeps every stop and ad.
		if (filterStr.length() == 0)
			return;

		// A full-text query returns matching ids. Stop ids and ad uids are checked against the
		// same set, so with hits {5, 9}, stops 5, 7 and 9 become 5 and 9.
		List<Long> hits = Datastore.lazyTextQuery(filterStr, AMSearchDb.ensureStopAndAdFts0(this));

		Set<Long> hitSet = new HashSet<>(hits.size());
		for (Long hit : hits)
			hitSet.add(hit);

		Iterator<StopDetails> stopIt = stops.iterator();
		while (stopIt.hasNext())
		{
			if (!hitSet.contains(stopIt.next().stopId))
				stopIt.remove();
		}

		Iterator<AMAdModel> adIt = ads.iterator();
		while (adIt.hasNext())
		{
			if (!hitSet.contains(adIt.next().uid))
				adIt.remove();
		}
	}

	private void updateLists()
	{
		// Only the newest request builds lists; an older one stops at its next isCancelled check
		// or skips onPostExecute.
		if (task != null)
			task.cancel(false);

		// The order and filter are captured now, so changes made while the task runs affect only
		// the next build.
		final Order orderType = currentOrderType;
		final String filter = TourActivity.this.filter;
		final ArrayList<StopDetails> stops = new ArrayList<>();
		final ArrayList<AMAdModel> filteredAds = new ArrayList<>();
		task = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				if (isCancelled())
					return null;

				// New rows are built from the datastore each time, not copied from
				// stopDetailsList.
				createStopsTable(stops);
				createAdsTable(filteredAds);

				if (isCancelled())
					return null;

				filterStopsAndAds(stops, filteredAds, filter);

				if (isCancelled())
					return null;

				// Sorted with the captured order, using the distances computed in
				// createStopsTable.
				Collections.sort(stops, orderType);

				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				if (isCancelled())
					return;
				// The field is cleared only if no newer task has replaced it.
				if (task == this)
					task = null;

				// The filtered, sorted rows become the shared list read by notifySortListeners and
				// the distance refresh.
				stopDetailsList = stops;

				updateSortListeners(stopDetailsList, filteredAds, orderType);
				showHideSortMenu(false);

				boolean selectedListIsEmpty = false, allListsAreEmpty = false;
				for (SortListener sortListener : sortListeners)
				{
					// Records, per tab, whether the view's filtered list is empty; the tab
					// handlers use this when switching tabs.
					List<StopDetails> filteredStops = sortListener.filterAds(sortListener.getAds(), filteredAds);
					empties.put(sortListener.getTab(), filteredStops.isEmpty());
					if (filteredStops.isEmpty())
					{
						if (sortListener.getTab() == currentSelectedTab)
							selectedListIsEmpty = true;
						allListsAreEmpty = true;
					}
				}

				// Show a "No Search Results" overlay: visible if the currently opened tab is empty, otherwise hidden if any other list is empty.
				if (stopDetailsList.size() == 0 && filter.length() > 0)
				{
					// Example: searching "xyz" with no stop hits shows the no-results overlay when
					// the current tab is empty. If another tab is empty instead, the overlay is
					// set up but left invisible.
					if (selectedListIsEmpty)
						showNoSearchResults(true);
					else if (allListsAreEmpty)
						showNoSearchResults(false);
				}
				else
				{
					// Remove the overlay if any of the lists contain results (it is tab independent).
					// The overlay should only be shown during the loading screen.
					hideSearchOverlay();
				}
			}

			@Override
			protected void onCancelled(Void result) {
			}
		};

		task.execute();
	}

	private void notifySortListeners()
	{
		// Except for blank search strings, beacon stops has different sort mechanics.
		List<StopDetails> specificStopSortList = Lists.newArrayList(Iterables.filter(stopDetailsGrid, currentOrderType));
		// Stays empty unless a Near Me view provides the ads near the user.
		List<StopDetails> ads = new ArrayList<>();

		for (SortListener sortListener : sortListeners)
		{
			List<StopDetails> sortList = null;
			// Searchable views get stopDetailsList through the order's filter on non-beacon tours,
			// or when there is no search text. Non-searchable views get the unfiltered grid copy.
			// A searchable view on a beacon tour with search text gets nothing here, so it keeps
			// its search results.
			if (sortListener.isSearchable() && (TextUtils.isEmpty(filter) || !isBeaconTour))
				sortList = Lists.newArrayList(Iterables.filter(stopDetailsList, currentOrderType));
			else if (!sortListener.isSearchable())
			{
				sortList = Lists.newArrayList(Iterables.filter(stopDetailsGrid, currentOrderType));

				// Only the Near Me view reports its beacon-filtered ads, for the empty check
				// below.
				if (sortListener.isNearMe())
					ads = sortListener.filterAds(sortListener.getAds(), null);
			}

			if (sortList != null)
			{
				// Show-all views take the whole list, unfiltered by the order predicate.
				if (sortListener.isShowAll())
					sortList = stopDetailsList;

				sortListener.sortList(sortList, null, currentOrderType);
			}
		}

		// The "searching" overlay appears when no stop has a beacon in range and no ad is near.
		// Otherwise both Near Me overlays are hidden.
		if (isBeaconTour && currentSelectedTab == AMConfig.TourDefaultViews.NEAR_ME && beaconManager != null)
		{
			if (specificStopSortList.size() == 0 && ads.size() == 0)
				showNearMeOverlay();
			else
			{
				hideNearMeOverlay();
				hideNearMeErrorOverlay();
			}
		}
	}

	// Returns false if the beacon timestamp is older than the configured cleanup time.
	public static boolean timestampValid(long beaconTimestamp)
	{
		// Strictly newer than the timeout: with 10000 ms, a reading from 9500 ms ago is valid and
		// one from exactly 10000 ms ago is not.
		return beaconTimestamp + BEACON_CLEANUP_TIMEOUT > System.currentTimeMillis();
	}

	// Returns false if the distance is out of the configured accuracy threshold.
	public static boolean distanceValid(double beaconDistance)
	{
		// With no threshold, any reading except Double.MAX_VALUE counts. With a threshold of 3.0,
		// 2.9 passes while 3.0 and 0.0 do not.
		return DISTANCE_THRESHOLD <= 0.0 ? beaconDistance != Double.MAX_VALUE : beaconDistance > 0.0 && beaconDistance < DISTANCE_THRESHOLD;
	}

	// Builds the stops-to-beacons map once and keeps it for later calls.
	public Map<VersionedModel, Collection<AutourBeacon>> loadStopsToBeaconMap()
	{
		// Built on first use and cached in stopsToBeaconMap.
		if (stopsToBeaconMap == null)
			stopsToBeaconMap = TourData.createStopToBeaconMap();
		return stopsToBeaconMap;
	}

	private void updateDistanceToStop(StopDetails stopDetails)
	{
		// For GPS tours, just calculate the distance to the user.
		// For beacon tours, the distance is 0 if one of the stop's beacons is in range.
		// If none of the beacons for the stop are in range, the distance is Double.MAX_VALUE.
		double distance = INVALID_DISTANCE;
		if (isGPSTour)
			distance = getDistanceToStopInKM(LocationPopupManager.getCoordinateFromStopLocation(stopDetails.location));
		else if (isBeaconTour)
		{
			// The first fresh, close beacon sets the distance to 0.0. A stale or distant reading
			// is removed from beaconDistances, so it is not checked again until the beacon is
			// ranged anew.
			for (AutourBeacon beacon : stopDetails.beacons)
			{
				String beaconKey = beaconIdentifier(beacon);
				BeaconDistance beaconDistance = beaconDistances.get(beaconKey);
				if (beaconDistance != null)
				{
					if (timestampValid(beaconDistance.timestamp) && distanceValid(beaconDistance.distance))
					{
						distance = 0.0;
						break;
					}
					else
						beaconDistances.remove(beaconKey);
				}
			}
		}

		// Non-GPS, non-beacon tours always end with INVALID_DISTANCE.
		stopDetails.distance = distance;
	}

	/**
	 * Synchronized because it runs on the UI thread and inside the distance-sort AsyncTask. The
	 * first call builds the rows and the quiz question ids; later calls only refresh distances.
	 */
	private synchronized void createOrUpdateStopDetails()
	{
		if (stopDetailsList == null)
		{
			stopDetailsList = new ArrayList<>();
			questionIDs = new ArrayList<>();

			loadStopsToBeaconMap();

			int ordinal = 0;
			for (long stopId : TourData.getTourStopID(tour))
			{
				Stop stop = Datastore.getStopById(stopId);
				if (stop != null && stop.hasLanguage())
				{
					Collection<AutourBeacon> beaconsForStop = stopsToBeaconMap.get(stop);
					if (beaconsForStop == null) beaconsForStop = Collections.emptyList();

					// Don't set the distance here. updateDistanceToStop takes care of that.
					StopDetails stopDetails = new StopDetails(ordinal++, stopId, 0, stop.code, stop.byLanguage().title, isGPSTour, stop.location, beaconsForStop);
					updateDistanceToStop(stopDetails);
					stopDetailsList.add(stopDetails);

					// Quiz question stops record their question id for the grid and list views.
					if(!TextUtils.isEmpty(stop.stop_type) && stop.stop_type.equals("quiz_question"))
						questionIDs.add(stop.quiz_question_id);
				}
			}

			// Unfiltered copy in tour order, with distances already set.
			stopDetailsGrid = new ArrayList<>(stopDetailsList);
		}
		else
		{
			// Rows are updated in place in both lists. A row appearing in both gets the same value
			// twice.
			for (StopDetails stopDetails : stopDetailsList)
				updateDistanceToStop(stopDetails);
			for (StopDetails stopDetails : stopDetailsGrid)
				updateDistanceToStop(stopDetails);
		}

		// Beacon tours keep tour order and let the views filter by ByDistance. Other tours sort by
		// the current order.
		Collections.sort(stopDetailsList, isBeaconTour ? Order.ByStop : currentOrderType);
	}

	private void updateSortListeners(List<StopDetails> stops, List<AMAdModel> ads, Order orderType)
	{
		// Each listener gets the same list and ads, with no per-view filtering.
		for (SortListener sortListener : sortListeners)
			sortListener.sortList(stops, ads, orderType);
	}

	private double getDistanceToStopInKM(GeoUtil.Coordinate coord)
	{
		// Kilometres from the user's last known coordinate to the stop.
		return LocationPopupManager.distanceInKilometers(userLocation, coord);
	}

	private void updateSearchOverlayVisibility(boolean emptyUI)
	{
		if (searchOverlay == null)
			return;

		// Hiding turns VISIBLE into INVISIBLE but leaves GONE alone. Showing turns only INVISIBLE
		// into VISIBLE. An overlay removed with hideSearchOverlay therefore stays gone until a new
		// search shows it.
		if (!emptyUI)
		{
			// hide the overlay if it is showing
			int final_display_setting = searchOverlay.getVisibility() != View.VISIBLE ? searchOverlay.getVisibility() : View.INVISIBLE;
			searchOverlay.setVisibility(final_display_setting);
		}
		else
			searchOverlay.setVisibility(searchOverlay.getVisibility() == View.INVISIBLE ? View.VISIBLE : searchOverlay.getVisibility());
	}

	private void updateNearMeVisibility(boolean currentTab)
	{
		if (!isBeaconTour || nearMeOverlay == null || nearMeErrorOverlay == null)
			return;

		// Same rule for both overlays: only visible ones become invisible, and only invisible ones
		// come back. A gone overlay stays gone.
		if (!currentTab)
		{
			nearMeOverlay.setVisibility(nearMeOverlay.getVisibility() == View.VISIBLE ? View.INVISIBLE : nearMeOverlay.getVisibility());
			nearMeErrorOverlay.setVisibility(nearMeErrorOverlay.getVisibility() != View.VISIBLE ? nearMeErrorOverlay.getVisibility() : View.INVISIBLE);
		}
		else
		{
			nearMeOverlay.setVisibility(nearMeOverlay.getVisibility() == View.INVISIBLE ? View.VISIBLE : nearMeOverlay.getVisibility());
			nearMeErrorOverlay.setVisibility(nearMeErrorOverlay.getVisibility() != View.INVISIBLE ? nearMeErrorOverlay.getVisibility() : View.VISIBLE);
		}
	}

	private void updateSearchVisibility(boolean enable)
	{
		// Only beacon tours toggle the search bars here.
		if (!isBeaconTour)
			return;

		// The keyboard is closed before the search bars disappear.
		if (!enable && getCurrentFocus() != null)
			((InputMethodManager)this.getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

		for (SearchBar searchBar : searchBars)
			searchBar.setVisibility(enable ? View.VISIBLE : View.GONE);
	}

	public void onSortMenuItemSelected(View sender)
	{
		if (sender.getId() == R.id.sort_by_distance_button)
		{
			onSortByDistancePressed(sender);
			updateSearchVisibility(false);
		}
		else
		{
			// Other menu items carry an Order name as their tag, which is parsed with fromString.
			sortStopDetailsListAndUpdateView(sender, Order.fromString(sender.getTag().toString()));
			updateSearchVisibility(true);
		}
	}

	private void updateSortMenu(View sender, Order order)
	{
		// Only updates the state and menu. Callers decide whether the lists are rebuilt.
		currentOrderType = order;
		setSortButtonsColor(sender);
		showHideSortMenu(false);
	}

	private synchronized void sortStopDetailsListAndUpdateView(View sender, Order orderType)
	{
		// The periodic refresh stops and the lists are rebuilt through updateLists. The refresh
		// resumes only on a later scheduleSortRefresh call.
		cancelSortRefresh();
		updateSortMenu(sender, orderType);
		updateLists();
	}

	@Override
	public void onLocationChanged(Location coordinate)
	{
		// Only the first fix, while sorting by distance, refreshes the stop views at once. Later
		// fixes only update the popup manager here.
		boolean shouldUpdateSortPage = userLocation == null && currentOrderType == Order.ByDistance;
		userLocation = GeoUtil.debugCoordinate(new GeoUtil.Coordinate(
				coordinate.getLatitude(),
				coordinate.getLongitude()));

		onLocationUpdate();

		if (shouldUpdateSortPage)
		{
			// The callback may not come on the UI thread, so the view refresh is posted there.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					createOrUpdateStopDetails();
					notifySortListeners();
				}
			});
		}
	}

	private void onLocationUpdate()
	{
		// Shows the update icon and passes the fix to the popup manager without beacon data.
		showUpdateIcon(true);
		if (popupManager != null)
			popupManager.setLocation(userLocation, null);
	}

	private void showUpdateIcon(boolean show)
	{
		findViewById(R.id.update_icon).setVisibility(show ? View.VISIBLE : View.GONE);
	}

	private void animateSearchOverlay()
	{
		if (searchOverlay == null)
			return;

		// Loading state: spinner shown, image hidden, loading title.
		searchOverlay.setVisibility(View.VISIBLE);
		searchOverlay.findViewById(R.id.search_overlay_progress).setVisibility(View.VISIBLE);
		searchOverlay.findViewById(R.id.search_overlay_image).setVisibility(View.INVISIBLE);
		((TextView)searchOverlay.findViewById(R.id.search_overlay_title)).setText(S.SEARCH_LOADING_RESULTS());
	}

	private void showNoSearchResults(boolean show)
	{
		if (searchOverlay == null)
			return;

		// "False" leaves the overlay INVISIBLE rather than GONE, so switching to an empty tab can
		// reveal it again.
		searchOverlay.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
		searchOverlay.findViewById(R.id.search_overlay_progress).setVisibility(View.INVISIBLE);
		searchOverlay.findViewById(R.id.search_overlay_image).setVisibility(View.VISIBLE);
		((TextView)searchOverlay.findViewById(R.id.search_overlay_title)).setText(S.SEARCH_SORRY_NO_RESULTS_TITLE());
	}

	private void createNearMeOverlays()
	{
		// Add the Near Me overlays only for Beacon tours with the grid enabled
		if (isBeaconTour && AMConfig.isTourGridEnabled())
		{
			nearMeOverlay = getLayoutInflater().inflate(R.layout.nearme_overlay, null);
			nearMeOverlay.setVisibility(View.GONE);
			((ThemedTextView)nearMeOverlay.findViewById(R.id.nearMeSearching)).setTextColor(tourColor);
			((ProgressBar)nearMeOverlay.findViewById(R.id.nearMeSpinner)).getIndeterminateDrawable().setColorFilter(tourColor, PorterDuff.Mode.MULTIPLY);
			((ViewGroup) findViewById(R.id.nearme_container)).addView(nearMeOverlay);

			nearMeErrorOverlay = getLayoutInflater().inflate(R.layout.nearme_error_overlay, null);
			nearMeErrorOverlay.setVisibility(View.GONE);

			// error icon
			ThemedImageView errorIcon = (ThemedImageView)nearMeErrorOverlay.findViewById(R.id.nearMeErrorIcon);
			// The error icon takes its tint from its theme color.
			errorIcon.setColorFilter(errorIcon.getThemer().getThemable().color.get(), PorterDuff.Mode.MULTIPLY);
			((ViewGroup) findViewById(R.id.nearme_container)).addView(nearMeErrorOverlay);

			nearMeErrorOverlay.findViewById(R.id.settingsButton).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					goSettings();
				}
			});
		}
		else
		{
			nearMeOverlay = null;
			nearMeErrorOverlay = null;
		}
	}

	private void showNearMeErrorOverlay(TourActivity.NearMeErrorType errorType)
	{
		if (nearMeErrorOverlay == null)
			return;

		hideNearMeOverlay();
		hideSearchOverlay();

		TextView nearMeErrorTitle = (ThemedTextView)nearMeErrorOverlay.findViewById(R.id.nearMeErrorTitle);
		TextView nearMeErrorText = (ThemedTextView)nearMeErrorOverlay.findViewById(R.id.nearMeErrorText);
		Button nearMeSettingsButton = (ThemedButton)nearMeErrorOverlay.findViewById(R.id.settingsButton);

		// On rental devices the error always reads "unavailable" and the settings button is
		// hidden.
		if ( Datastore.get_active_device().is_rental() ) {
			errorType = NearMeErrorType.NearMeErrorUnavailable;
		}

		switch (errorType)
		{
			case NearMeErrorBluetoothDisabled:
				nearMeErrorTitle.setText(getResources().getText(R.string.BLUETOOTH_DISABLED_TITLE));
				nearMeErrorText.setText(getResources().getText(R.string.BLUETOOTH_DISABLED_TEXT_ANDROID));
				nearMeSettingsButton.setVisibility(View.VISIBLE);
				break;
			case NearMeErrorBluetoothOrBLEUnsupported:
				nearMeErrorTitle.setText(getResources().getText(R.string.BLUETOOTH_UNSUPPORTED_TITLE));
				nearMeErrorText.setText(getResources().getText(R.string.BLUETOOTH_UNSUPPORTED_TEXT));
				nearMeSettingsButton.setVisibility(View.GONE);
				break;
			case NearMeErrorUnavailable:
				nearMeErrorTitle.setText(getResources().getText(R.string.NEAR_ME_UNAVAILABLE_TITLE));
				nearMeErrorText.setText(getResources().getText(R.string.NEAR_ME_UNAVAILABLE_TEXT));
				nearMeSettingsButton.setVisibility(View.GONE);
				break;
		}

		// Prepared but invisible when another tab is open, so updateNearMeVisibility can reveal it
		// on the Near Me tab.
		int final_display_setting = currentSelectedTab != AMConfig.TourDefaultViews.NEAR_ME ? View.INVISIBLE : View.VISIBLE;
		nearMeErrorOverlay.setVisibility(final_display_setting);
	}

	private void showNearMeOverlay()
	{
		// An overlay that is already visible is left alone. Showing it hides the error overlay,
		// since only one of them belongs on screen.
		if (nearMeOverlay == null || nearMeOverlay.getVisibility() == View.VISIBLE)
			return;
		int final_display_setting = currentSelectedTab != AMConfig.TourDefaultViews.NEAR_ME ? View.INVISIBLE : View.VISIBLE;
		nearMeOverlay.setVisibility(final_display_setting);

		hideNearMeErrorOverlay();
	}

	private void hideSearchOverlay()
	{
		if (searchOverlay == null)
			return;

		searchOverlay.setVisibility(View.GONE);
	}

	private void hideNearMeOverlay()
	{
		if (nearMeOverlay == null)
			return;
		nearMeOverlay.setVisibility(View.GONE);
	}

	private void hideNearMeErrorOverlay()
	{
		if (nearMeErrorOverlay == null)
			return;
		nearMeErrorOverlay.setVisibility(View.GONE);
	}

	@Override
	public void onSearchTextChanged(SearchBar searchBar, String filter)
	{
		// Switch between searches if the search bar's text has been updated
		for (SearchBar otherBar : searchBars)
		{
			// Every other bar shows the same text, so the search carries over between tabs.
			if (otherBar != searchBar)
				otherBar.setText(filter);
		}

		// The same text again does nothing. A change empties every view, shows the loading state
		// and starts a rebuild.
		if (!this.filter.equals(filter))
		{
			this.filter = filter;
			updateSortListeners(new ArrayList<StopDetails>(), new ArrayList<AMAdModel>(), currentOrderType);
			animateSearchOverlay();
			updateLists();
		}
	}

	@Override
	public void onFocusChange(boolean focused) {
		// Location alerts are hidden while a search bar has focus.
		if (popupManager != null)
			popupManager.toggleAlertView(!focused);
	}

	@Override
	public void onStopVisited(long stopId)
	{
		// Posted to the activity's handler, then each visited-aware child updates itself and maps
		// refresh their annotations.
		getHandler().post( new Runnable() {
			@Override
			public void run() {
				for ( int i = 0; i < animatorContainer.getChildCount(); i++){
					View view = animatorContainer.getChildAt(i);
					if ( view instanceof  TourData.VisitedListener ){
						TourData.VisitedListener listener = (TourData.VisitedListener) view;
						listener.onStopVisited(stopId);
					}
					else if ( view instanceof AnnotationsMapDelegate ) {
						AnnotationsMapDelegate mapDelegate = (AnnotationsMapDelegate) view;
						mapDelegate.onVisitedChanged();
					}
					view.invalidate();
				}
			}
		} );
	}

	@Override
	protected boolean shouldContinuePlayingOnStop() {
		// Audio keeps playing past onStop when the popup manager launched a stop or the user went
		// to the keypad or camera screen.
		return popupManager != null && (popupManager.didLaunchStop() || keyPadAndQRButtonClicked); }

	@Override
	protected boolean shouldUnloadAudioOnStop() {
		return goingBack;
	}

	public static String beaconIdentifier(IBeacon beacon)
	{
		// Same format as the AutourBeacon overload, so live readings and tour data produce
		// matching keys. UUID u, major 12, minor 7 gives "U-12-7" in upper case; Locale.US keeps
		// the digits ASCII.
		return String.format(Locale.US, "%s-%d-%d",
				beacon.getProximityUuid(),
				beacon.getMajor(),
				beacon.getMinor()).toUpperCase();
	}

	public static String beaconIdentifier(AutourBeacon beacon)
	{
		// Keys for stored beacons, built the same way as the live-reading keys above.
		return String.format(Locale.US, "%s-%d-%d",
				beacon.getUUID(),
				beacon.getMajor(),
				beacon.getMinor()).toUpperCase();
	}

	@Override
	public void onIBeaconServiceConnect()
	{
		// One second between foreground scans.
		beaconManager.setForegroundBetweenScanPeriod(1000);
		beaconManager.setRangeNotifier(new RangeNotifier()
		{
			@Override
			public void didRangeBeaconsInRegion(Collection<IBeacon> iBeacons, Region region)
			{
				// Inserts or updates each ranged beacon's reading with its accuracy and arrival
				// time. Removal happens in updateDistanceToStop when a reading turns stale or
				// distant.
				for (IBeacon beacon : iBeacons)
				{
					BeaconDistance beaconDistance = beaconDistances.get(beaconIdentifier(beacon));
					if (beaconDistance == null)
						beaconDistances.put(beaconIdentifier(beacon), beaconDistance = new BeaconDistance());

					beaconDistance.distance = beacon.getAccuracy();
					beaconDistance.timestamp = System.currentTimeMillis();
				}
			}
		});

		try
		{
			// Ranging covers the wildcard region, so every nearby beacon reports; a
			// RemoteException is only logged.
			beaconManager.startRangingBeaconsInRegion(beaconRegion);
		}
		catch (RemoteException e)
		{
			Log.e(TAG, "Could not range beacons", e);
		}
	}

	@Override
	public void onLocationAvailabilityChanged(ILocationUpdater locationUpdater) {

	}

	@Override
	public void applicationRecordWasUpdated() {
		// Rebuilds the header buttons and the camera button after the app record changes.
		updateHeader();
		HomeActivity.rebuildCameraButton(this, shouldShowFooter());
	}

	public void updateHeader()
	{
		// Buttons that configureNavigationButtons leaves without a tag are hidden.
		ImageView[] btns = HomeActivity.configureNavigationButtons(this, getResources(), findViewById(R.id.navigationBtn0), findViewById(R.id.navigationBtn1), findViewById(R.id.navigationBtn2), findViewById(R.id.navigationBtn3));
		for (int j=0; j<btns.length; j++)
		{
			btns[j].setVisibility(btns[j].getTag() == null ? View.GONE : View.VISIBLE);

			// Don't display the map button if there are no maps defined for the tour.
			if ("map".equals(btns[j].getTag()))
			{
				mapsForTour = NavMapView.getMaps(tour.uid);
				// The map navigation button is hidden when the tour has no maps, or when either
				// map flag is on.
				if (mapsForTour.size() == 0 || AMConfig.isTourMapEnabled() || AMConfig.isOnlineMapEnabled())
					btns[j].setVisibility(View.GONE);
			}
		}
	}
}
