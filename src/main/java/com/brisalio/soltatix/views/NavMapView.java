/*
 * Shows one site map at a time, with its stops, ads and, on GPS maps, the user's position, plus a
 * slide-out footer menu for switching between maps. getMaps picks and orders the maps once in the
 * constructor, and the constructor builds one menu row per map. loadMap(index) builds a delegate
 * for the chosen map: NavMapDelegate, or GpsMapDelegate when TourData.isGPSMap says so. That
 * delegate feeds stops, ads and clusters to the MapView's annotation layout and handles taps on
 * it. The paused flag, set only by forced onPause/onResume calls, decides whether the non-forced
 * calls made inside loadMap actually start GPS updates and attach to the trigger manager.
 */
package com.brisalio.soltatix.views;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Location;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.common.collect.ImmutableMap;
import com.brisalio.soltatix.R;
import com.brisalio.soltatix.S;
import com.brisalio.soltatix.activity.HomeActivity;
import com.brisalio.soltatix.activity.TourActivity;
import com.brisalio.soltatix.controller.AnnotationsMapDelegate;
import com.brisalio.soltatix.data.AMAdModel;
import com.brisalio.soltatix.data.AMAdModel.MapLocation;
import com.brisalio.soltatix.data.Flurry;
import com.brisalio.soltatix.data.LocationPopupManager;
import com.brisalio.soltatix.data.TourData;
import com.brisalio.soltatix.theme.AMTheme;
import com.brisalio.soltatix.theme.Theme;
import com.brisalio.soltatix.theme.ThemedTextView;
import com.brisalio.soltatix.theme.ThemedTranslucentHeaderLayout;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.LookupHandler;
import com.brisalio.autour.db.SiteMap;
import com.brisalio.autour.db.Stop;
import com.brisalio.autour.db.Tour;
import com.brisalio.component.GeoUtil;
import com.brisalio.component.LocationUpdater;
import com.brisalio.util.Debug;
import com.brisalio.util.StringUtils;
import com.brisalio.util.TristanLogger;
import com.brisalio.util.Util;
import com.brisalio.util.ViewUtils;
import com.brisalio.widget.MapView;
import com.brisalio.widget.PanZoomDelegate;
import com.brisalio.widget.PanZoomDelegateWrapper;
import com.brisalio.widget.PanZoomView;
import com.brisalio.widget.SlideoutLayout;
import com.brisalio.widget.TranslucentHeaderLayout;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.codehaus.jackson.type.TypeReference;

/**
 * View displaying the available SiteMaps with their stops and a menu to switch between them.
 */
public class NavMapView extends ThemedTranslucentHeaderLayout implements AnnotationsMapDelegate {


  public static final long NO_TOUR_FILTER = -1;
  private static final int MAX_VISIBILE_MENU_ITEMS = 3;
  private static final int LOCATION_UPDATE_INTERVAL = 5000;

  /**
   * If tourID == NO_TOUR_FILTER, loads all maps that have a title in the current language.
   * If tourID != NO_TOUR_FILTER, loads maps that contain at least one stop associated to that tour.
   * @param tourID Filter objects by tourID if not NO_TOUR_FILTER.
   */
  public static List<SiteMap> getMaps(final long tourID) {
    // Maps are kept only if they have a title in the current language. When a tour is given, they
    // must also hold at least one stop that has a language and belongs to that tour.
    final List<SiteMap> mapsWithStops = new ArrayList<SiteMap>();

    Collection<SiteMap> maps = Datastore.iterate(new TypeReference<SiteMap>() {});
    for (SiteMap map: maps) {
      if(Util.byLanguage(map.title) == null) {
        continue;
      }

      boolean include = true;

      if(tourID != NO_TOUR_FILTER) {
        // With a tour filter a map starts excluded, and is included only when a matching stop and
        // tour are found. Both loops then stop early, so no further stops are fetched.
        include = false; // wait until we find a tour

        Collection<Stop> stops = LookupHandler.fetch_field("map", map.name, Stop.class);
        for(Stop stop : stops) {
          Collection<Tour> tours = Datastore.toursFromStopId(stop.uid);

          for(Tour tour : tours) {

            if(stop.hasLanguage() && tour.uid == tourID) {
              include = true;
              break;
            }
          }

          if(include == true) {
            break;
          }
        }
      }

      if(include == true) {
        mapsWithStops.add(map);
      }
    }

    // order by the maps' tagged ordinals
    Collections.sort(mapsWithStops, new Datastore.TaggedOrdinalComparator());

    return mapsWithStops;
  }

  private List<SiteMap> maps;
  private MapUtil.Delegate mapDelegate;
  /**
   * Index into maps of the map on screen. -1 until the first successful loadMap, and
   * logFlurryEvent does nothing while it is negative.
   */
  private int selectedMap = -1;
  /**
   * Starts true, so the non-forced onPause/onResume calls made by loadMap do nothing until a
   * caller forces onResume(true).
   */
  private boolean paused = true;
  private LocationPopupManager triggerManager;
  private long tourID;
  private MapView mapView;
  /**
   * Largest top content inset seen so far. It only ever grows, and it places the GPS button below
   * the translucent header.
   */
  private int buttonsPositionFromTop = -1;
  /**
   * Makes sure the GPS button margin is applied on the first inset change only.
   */
  private boolean hasInitLayoutSet = false;
  /**
   * True while a timed map-viewed analytics event is open. It lets logFlurryEvent skip repeated
   * start or end calls.
   */
  private boolean tracking = false;
  private boolean isMapActivity;
  public ImageView tourBack;
  private ImageView gpsIconView;
  private MapClusterBubbleView bubbleView;
  
  /**
   * Set as a side effect whenever the GPS delegate computes the user marker position. It is true
   * when that position falls outside the map area.
   */
  public boolean isOffMap=true;
  
  private SiteMap map;



  public NavMapView(final Context context, long tourID, ImageView _tourBack, boolean isMapActivity) {
    super(context, "map", "content_background", true, false);
    inflate(context, R.layout.nav_map_view, this);

    this.tourID = tourID;
    this.tourBack = _tourBack;

    this.isMapActivity = isMapActivity;

    this.setBackgroundColor(getContext().getResources().getColor(R.color.am_white));
    getThemer().updateTheme();

    maps = getMaps(tourID);

    // The map switcher is hidden when there is zero or one map, because there is nothing to switch
    // to.
    ViewUtils.viewop(this, R.id.map_menu).setVisible(maps.size() > 1);

    ViewGroup menu = (ViewGroup) findViewById(R.id.map_buttons);
    gpsIconView = (ImageView) findViewById(R.id.gps_icon);
    gpsIconView.setVisibility(View.GONE);

    View.OnClickListener menuClick = new View.OnClickListener() {

      @Override
      public void onClick(View v)
      {
        // Each menu row carries its position in maps as its tag. That position is the index
        // loadMap expects.
        int index = (Integer)v.getTag();

        loadMap(index);
        toggleMenu();
      }};

    for(int i=0;i<maps.size();i++)
    {
      MenuItem view = new MenuItem(context);
      view.setTag(i);

      view.setOnClickListener(menuClick);

      menu.addView(view);
    }

    //NOTE: we are actually handling toggles here, not clicks

    View footerButton = findViewById(R.id.footer_container);
    footerButton.setOnClickListener(new OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        toggleMenu();
      }});

    // Shows the first map. If getMaps returned nothing, loadMap returns at its range check and no
    // map or delegate is set up.
    loadMap(0);
  }

  public NavMapView(final TourActivity context, long tourID, LocationPopupManager triggerManager, ImageView _tourBack) {
    // The delegating constructor already ran loadMap(0) while triggerManager was null, so
    // registration happens here instead.
    this(context, tourID, _tourBack, false);

    this.triggerManager = triggerManager;

    if(triggerManager != null) {
      triggerManager.addDelegate(this);
    }
  }

  @Override
  public void onContentInsetsChanged(TranslucentHeaderLayout view, Rect oldInsets, Rect newInsets) {
    // Keeps the maximum of the new top inset and the stored value. Example: insets of 80 then 40
    // leave buttonsPositionFromTop at 80.
    buttonsPositionFromTop = newInsets.top > buttonsPositionFromTop? newInsets.top: buttonsPositionFromTop;
    MapView mapView = (MapView) findViewById(R.id.map);
    // The map is padded left, top and right so its content clears the header, and its own bottom
    // padding is kept. The bottom inset goes to this layout instead.
    mapView.setPadding(newInsets.left, newInsets.top, newInsets.right, mapView.getPaddingBottom());
    setPadding(0, 0, 0, newInsets.bottom);

    if (hasInitLayoutSet == false) {
      hasInitLayoutSet = true;
      updateButtonsMargin();
    }
  }

  /**
   * Pushes the GPS button down by the recorded top inset, so it sits below the translucent header
   * rather than under it.
   */
  private void updateButtonsMargin() {
    FrameLayout.LayoutParams btnLayout = (FrameLayout.LayoutParams)gpsIconView.getLayoutParams();
    btnLayout.setMargins(btnLayout.leftMargin, buttonsPositionFromTop + btnLayout.rightMargin, 
          btnLayout.rightMargin, btnLayout.bottomMargin);
    gpsIconView.setLayoutParams(btnLayout);
  }

  

  public void loadMap(int index) {
    // Selecting the map already on screen is a no-op, so tapping the current menu row does not
    // rebuild the delegate.
    if(index == selectedMap) {
      return;
    }
    
    if(index < 0 || index >= maps.size()) {
      return;
    }

    // Non-forced pause: it only acts if the view is currently resumed. It then stops the old GPS
    // delegate and detaches from the trigger manager, leaving paused unchanged.
    onPause(false);
    map = maps.get(index);
    
    
    PanZoomDelegate mapImage = MapUtil.loadMapImage(getContext(), map);
    if (mapDelegate instanceof GpsMapDelegate) {
      GpsMapDelegate gpsDelegate = (GpsMapDelegate)mapDelegate;
      gpsDelegate.onPause();
    }
    // Cleared so that, if the new map image fails to load, the annotation layout gets a null
    // delegate instead of the previous map's.
    mapDelegate = null;

    mapView = (MapView) findViewById(R.id.map);
    
    if(mapImage != null) {
      List<Stop> unfilteredStops = LookupHandler.fetch_field(
          "map", map.name, Stop.class
          );
      List<Stop> stops = new ArrayList<Stop>();
      // A stop is kept if it has a language and at least one of its tours passes the tour filter
      // and is shown on the map. The break adds it only once, however many tours match, and a stop
      // with no tours is never shown.
      for(int i=0;i<unfilteredStops.size();i++) {
        Stop stop = unfilteredStops.get(i);
        Collection<Tour> tours = Datastore.toursFromStopId(stop.uid);
        for(Tour tour : tours) {

          if(stop != null && stop.hasLanguage()) {
            if(tourID == NavMapView.NO_TOUR_FILTER || tourID == tour.uid) {
              if(TourData.tourIsShowOnMap(tour) == true) {
                System.out.println("Visible stop " + stop.uid + "  " + stop.name);
                stops.add(stop);
                break;
              }
            }
          }
        }
      }
      
      // One pair per ad location placed on this map, and, when filtered, tagged with the current
      // tour. A single ad with two matching locations yields two pairs.
      List<Pair<AMAdModel, MapLocation>> ads = new ArrayList<Pair<AMAdModel, MapLocation>>();
      Collection<AMAdModel> allAds = AMAdModel.findAds(AMAdModel.Place.MAP, map.uid);
      for(AMAdModel ad : allAds) {
        for(MapLocation loc : Util.byLanguage(ad.i18n).map.locations) {
          if(loc.map_id != map.uid) {
            continue;
          }
          if(tourID != NO_TOUR_FILTER && loc.tour_ids.contains(tourID) == false) {
            continue;
          }
          ads.add(new Pair<AMAdModel, MapLocation>(ad, loc));
        }
      }
      
      if(TourData.isGPSMap(map)==true) {
        mapDelegate = new GpsMapDelegate(stops, ads, MapUtil.isVector(mapImage), mapView, map, tourID);
        GpsMapDelegate gpsDelegate = (GpsMapDelegate)mapDelegate;
        // Must run after construction. It picks the fixed override position or a live location
        // updater, and wires the GPS button.
        gpsDelegate.initUserLocation();
      } else {
        mapDelegate = new NavMapDelegate(stops, ads, MapUtil.isVector(mapImage), mapView, map, tourID);
      }

      mapDelegate.setTourBack(this.tourBack);
      mapDelegate.setIsMapActivity(this.isMapActivity);

      // Wraps the image's own pan/zoom handling. After each pan or zoom, clusters are recomputed
      // for the new zoom scale.
      mapView.setDelegate(new PanZoomDelegateWrapper(mapImage) {
        @Override
        public void onPanZoom(PanZoomView view)
        {
          super.onPanZoom(view);

          mapDelegate.clustersUpdateZoom(view.zoomScale());
        }
      });
      
      ((View)mapImage).setOnClickListener((View.OnClickListener)mapDelegate);
    }
    else {
      mapView.setDelegate(null);
    }

    if(mapDelegate != null) {
      //NOTE: here's where we link the config and the map data source for the list within the map
      mapView.getAnnotationLayout().setConfig(new MapUtil.Config(mapDelegate.clusters, mapDelegate.stops.size(), mapDelegate));
    }
    else {
      mapView.getAnnotationLayout().setConfig(new MapUtil.Config(null, 0));
    }
    mapView.getAnnotationLayout().setDelegate(mapDelegate);
    mapView.setOnRecalcListener(mapDelegate);

    // Ends the previous map's timed analytics event before selectedMap moves, so each map's
    // viewing time is logged separately.
    if (selectedMap != -1) {
      logFlurryEvent(false);
    }

    selectedMap = index;
    logFlurryEvent(true);

    SiteMap map = maps.get(selectedMap);

    ViewUtils.viewop(this, R.id.current_map_title).setTextOrHide(StringUtils.stringWithDirectionalMark(Util.byLanguage(map.title)));

    ViewGroup menu = (ViewGroup) findViewById(R.id.map_buttons);

    for(int i=0;i<menu.getChildCount();i++)
    {
      MenuItem view = (MenuItem)menu.getChildAt(i);
      SiteMap theMap = maps.get(i);

      int iconResource = R.drawable.footer_icon_current;
      // The selected row's icon defaults to footer_icon_current, and a themed menu_item_selected
      // image overrides it. Every other row gets 0, which clears the icon.
      Theme.Themable themable = AMTheme.getCurrentTheme().getThemable("map", "menu_item_selected");
      if (themable != null && themable.image.get() != null) {
        iconResource = themable.image.get();
      }
      if (i != selectedMap) {
        iconResource = 0;
      }
      view.setIconLeft(iconResource, 0);

      boolean isSelected = i == selectedMap;
      view.setText(StringUtils.stringWithDirectionalMark(Util.byLanguage(theMap.title)), isSelected, "map");
      // Hides the divider under the last row only.
      view.setDividerVisible(i != menu.getChildCount() - 1);
    }

    // Non-forced resume: it restarts GPS and re-attaches the trigger delegate only if the view was
    // already resumed before this switch.
    onResume(false);
  }

  public void logFlurryEvent(final boolean booleanState) {
    // Acts only when a map is selected and the requested state differs from tracking. A start
    // opens a timed event with the map's uid and title, using an empty title when there is none; a
    // stop ends that event.
    if (this.selectedMap >= 0 && booleanState != tracking) {
      tracking = booleanState;

      if (tracking == true) {
        final SiteMap map = maps.get(this.selectedMap);
        ImmutableMap.Builder<String, String> builder = new ImmutableMap.Builder<String, String>();
        builder.put(Flurry.FLURRY_EVENT_MAP_VIEWED_PARAM_MAP_ID, String.valueOf(map.uid));
        builder.put(Flurry.FLURRY_EVENT_MAP_VIEWED_PARAM_MAP_NAME, Util.byLanguage(map.title) == null ? "" : Util.byLanguage(map.title));
        ImmutableMap<String, String> params = builder.build();
        TristanLogger.logEvent(Flurry.FLURRY_EVENT_MAP_VIEWED, params, true);
      } else {
        TristanLogger.endTimedEvent(Flurry.FLURRY_EVENT_MAP_VIEWED);
      }
    }
  }

  @Override
  public void onVisitedChanged()
  {
    // Redraws annotations and refreshes cluster visited state after a stop's visited status
    // changes.
    if(mapView != null) {
      mapView.getAnnotationLayout().reloadData();
    }
    if(mapDelegate != null) {
      mapDelegate.onClusterVisitedChanged();
    }
  }

  private void toggleMenu()
  {
    final LinearLayout list = (LinearLayout) findViewById(R.id.footer_menu_item_container);
    final SlideoutLayout menu = (SlideoutLayout)findViewById(R.id.map_menu);
    final ViewGroup buttons = (ViewGroup) findViewById(R.id.map_buttons);

    // Visible buttons mean the menu is open, so this branch collapses it. The list height drops to
    // 0 and the buttons are hidden only after the retract animation finishes.
    if (buttons.getVisibility() == VISIBLE) {
      SiteMap map = maps.get(selectedMap);
      ((ThemedTextView) findViewById(R.id.current_map_title)).getThemer().setId("menu_item_collapsed");
      ViewUtils.viewop(this, R.id.current_map_title).setTextOrHide(
          StringUtils.stringWithDirectionalMark(Util.byLanguage(map.title))
      );
      ViewUtils.viewop(this, R.id.map_menu_more).setTextOrHide(S.LABEL_MORE());
      ((Checkable) findViewById(R.id.map_menu_more_chevron)).setChecked(false);
      menu.triggerRetract(new Runnable() {
        @Override
        public void run() {
          list.setLayoutParams(new LinearLayout.LayoutParams(
              LinearLayout.LayoutParams.FILL_PARENT, 
              0
              ));
          buttons.setVisibility(View.GONE);
        }
      });
    } else {
      ((ThemedTextView) findViewById(R.id.current_map_title)).getThemer().setId("menu_title");
      ViewUtils.viewop(this, R.id.current_map_title).setTextOrHide(S.MAP_LABEL_SELECT_MAP().toUpperCase());
      ViewUtils.viewop(this, R.id.map_menu_more).setTextOrHide(S.LABEL_CLOSE());
      ((Checkable) findViewById(R.id.map_menu_more_chevron)).setChecked(true);

      int totalItems = maps.size();
      int mapHeight = findViewById(R.id.map).getHeight();
      // The list may use the map height minus one menu row and the header. Example: map 1000px,
      // row 100px, header 100px gives 800px, room for 8 rows. With 3 maps the list shrinks to
      // 300px; with 10 it stays 800px.
      int height = mapHeight - getResources().getDimensionPixelSize(R.dimen.map_menu_item_height)
          - getResources().getDimensionPixelSize(R.dimen.header_item_height);
      int itemHeight = getResources().getDimensionPixelSize(R.dimen.map_menu_item_height);
      // shrink the list to its items when they all fit into the available height
      if (totalItems <= height / itemHeight) {
        height = itemHeight * totalItems;
      }
      list.setLayoutParams(new LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.FILL_PARENT, 
          height
          ));
      buttons.setVisibility(View.VISIBLE);
      menu.triggerExpand();
    }
  }

  public void onResume(boolean force) {
    // A non-forced resume does nothing while paused. Only a forced call clears paused, and after
    // that loadMap's own resume calls take effect.
    if (force == false && this.paused == true) {
      return;
    }

    if (mapDelegate instanceof GpsMapDelegate) {
      GpsMapDelegate gpsDelegate = (GpsMapDelegate)mapDelegate;
      gpsDelegate.onResume();
    }

    if (force == true) {
      this.paused = false;
    }

    // Registering repeatedly is left to LocationPopupManager.addDelegate. A forced resume after
    // the TourActivity constructor calls it a second time.
    if (triggerManager != null) {
      triggerManager.addDelegate(this);
    }
  }

  public void onPause(boolean force) {
    // Mirrors onResume: non-forced calls are ignored while paused, and only a forced call sets
    // paused.
    if (force == false && this.paused == true) {
      return;
    }

    if (mapDelegate instanceof GpsMapDelegate) {
      GpsMapDelegate gpsDelegate = (GpsMapDelegate)mapDelegate;
      gpsDelegate.onPause();
    }

    if (force == true) {
      this.paused = true;
    }

    if (triggerManager != null) {
      triggerManager.removeDelegate(this);
    }
  }

  @Override
  public void onTriggerChange(LocationPopupManager.Triggered oldValue, LocationPopupManager.Triggered newValue) {
  }

  /**
   * Delegate for maps without GPS. It keeps the GPS button hidden, handles marker and bubble taps,
   * and deselects on taps on the bare map.
   */
  private class NavMapDelegate extends MapUtil.Delegate implements OnClickListener
  {
    public NavMapDelegate(List<Stop> stops, List<Pair<AMAdModel, MapLocation>> ads, boolean isVector, MapView mapView, SiteMap map, long tourID)
    {
      super(stops, ads, isVector, mapView, map, tourID);
      
      gpsIconView.setVisibility(View.GONE);
    }

    @Override
    public void onAnnotationActivated(int viewType, int index, View view)
    {
      Debug.print("onActivated");

      // viewType 0 is a stop marker. The map zooms to its maximum scale on that stop only when
      // selectStop reports the selection succeeded.
      if(viewType == 0) {
        // stop marker: select the stop and zoom in on it
        if(selectStop(index) == true) {
          mapView.zoomToContentPoint(mapView.maxZoomScale(), getAnnotationPosition(viewType, index));
        }
      }
      else if(viewType == 1) {
        // enter the stop as before when clicking on the title
        if(selectedStop >= 0 && selectedStop <= stops.size()) {
          HomeActivity.goToStop(NavMapView.this.getContext(), stops.get(selectedStop).uid,
              (NavMapView.this.tourID != NO_TOUR_FILTER)? Long.valueOf(NavMapView.this.tourID) : null);
        }
      }
    }


    @Override
    public void onClick(View view)
    {
      Debug.print("onClick");

      // simulate deselect
      selectStop(-1);
    }

    @Override
    protected boolean showTourInBubble() {
      // The tour name appears in the bubble only on the unfiltered view, and only when the
      // datastore holds more than one tour.
      return NavMapView.this.tourID == NavMapView.NO_TOUR_FILTER && Datastore.iterate(new TypeReference<Tour>() {}).size() > 1;
    }
    
    protected int getGPSIconVisibility() {
      // Non-GPS maps never show the locate-me button.
      return View.GONE;
    }

  }

  /**
   * Adds the user's position to a GPS-capable map: a type 3 annotation, the locate-me button, and
   * a LocationUpdater paused and resumed alongside this view.
   */
  private final class GpsMapDelegate extends NavMapDelegate implements OnClickListener, LocationUpdater.Delegate {

    private ImageView userPositionView;
    /**
     * Starts at 0,0 until an override or a location update sets it, and every position and
     * visibility check reads it.
     */
    private GeoUtil.Coordinate userLocation = new GeoUtil.Coordinate(0.0, 0.0);
    private LocationUpdater locationUpdater = null;

    public GpsMapDelegate(List<Stop> stops, List<Pair<AMAdModel, MapLocation>> ads, boolean isVector, MapView mapView, SiteMap map, long tourID)
    {
      super(stops, ads, isVector, mapView, map, tourID);
    }
    
    @Override
    protected int getGPSIconVisibility() {
      // The button is visible only while the user's projected map point lies inside the map area.
      return isPointOffMapArea(coordinateToPosition(userLocation.latitude, userLocation.longitude)) ? View.GONE : View.VISIBLE;
    }

    
    public void initUserLocation() {
      userPositionView = new ImageView(mapView.getContext());
      userPositionView.setImageResource(R.drawable.map_current_location);

      // Matches the active device's custom GPS center written as latitude, 'x', longitude.
      // Example: "48.1x11.5" gives latitude 48.1, longitude 11.5.
      Pattern regex = Pattern.compile("(.+)x(.+)");

      // GeoUtil.DEBUG_LOCATION is static and shared. Resetting it here stops an override from an
      // earlier load outliving the current device setting.
      GeoUtil.DEBUG_LOCATION = null;

      if(Datastore.get_active_device() != null) {
        Matcher matcher = regex.matcher(Datastore.get_active_device().custom_gps_center());
        if (matcher.matches()) {
          GeoUtil.DEBUG_LOCATION = new GeoUtil.Coordinate(Double.parseDouble(matcher.group(1)), Double.parseDouble(matcher.group(2)));
        } else {
          GeoUtil.DEBUG_LOCATION = null;
        }
      }

      // With a fixed override position no LocationUpdater is created, so the marker stays at the
      // override and pause/resume calls have nothing to act on.
      if (GeoUtil.DEBUG_LOCATION == null) {
        locationUpdater = new LocationUpdater(mapView.getContext(), this);
      }

      if (GeoUtil.DEBUG_LOCATION != null) {
        userLocation = GeoUtil.DEBUG_LOCATION;
      }
      resumeLocationUpdaterIfAvailable();
      
      gpsIconView.setOnClickListener(new OnClickListener()
      {
        @Override
        public void onClick(View v) {
          // The locate-me button zooms to maximum scale, centered on the user's projected
          // position.
          Point center = coordinateToPosition(userLocation.latitude, userLocation.longitude);
          mapView.maxZoomToContentPoint(center);
        }});
    }

    @Override
    public Point getAnnotationPosition(int viewType, int index)
    {
      Point position = super.getAnnotationPosition(viewType, index);
      // current GPS location marker
      if (viewType == 3) {
        position = coordinateToPosition(this.userLocation.latitude, this.userLocation.longitude);
        NavMapView.this.isOffMap=isPointOffMapArea(position);
        if(NavMapView.this.isOffMap==true)
          gpsIconView.setVisibility(View.GONE);
        else
          gpsIconView.setVisibility(View.VISIBLE);
      }
      return position;
    }

    @Override
    public int getNumberOfAnnotations(int viewType)
    {
      if (viewType == 3) {
        // One user marker when the map is GPS-enabled (the inherited isGps flag), otherwise none.
        return this.isGps ? 1 : 0;
      } else {
        return super.getNumberOfAnnotations(viewType);
      }
    }

    @Override
    public void onClick(View view)
    {
      // simulate deselect
      selectStop(-1);
    }

    @Override
    protected boolean showTourInBubble() {
      return NavMapView.this.tourID == NavMapView.NO_TOUR_FILTER && Datastore.iterate(new TypeReference<Tour>() {}).size() > 1;
    }

    @Override
    public void onLocationUpdate(Location location) {
      // Live fixes pass through GeoUtil.debugCoordinate before they are stored.
      userLocation = GeoUtil.debugCoordinate(new GeoUtil.Coordinate(location.getLatitude(), location.getLongitude()));
      onLocationUpdate();
    }

    private void onLocationUpdate() {
      gpsIconView.setVisibility(getGPSIconVisibility());
      // Only the type 3 user marker is re-laid-out, not the stops.
      this.mapView.getAnnotationLayout().updateType(3);
    }

    public void onResume() {
      resumeLocationUpdaterIfAvailable();
    }

    public void onPause() {
      if (locationUpdater != null) {
        locationUpdater.onPause();
      }
    }

    private void resumeLocationUpdaterIfAvailable() {
      if (locationUpdater != null) {
        // LOCATION_UPDATE_INTERVAL (5000) is passed to the updater when it resumes. Nothing
        // happens when the override position is in use, because then no updater exists.
        locationUpdater.onResume(LOCATION_UPDATE_INTERVAL);
      }
    }

  }

}
