/*
 * Builds and drives clustered stop and ad markers on a Google Map. setUpClusterer must run first.
 * It creates one ClusterManager with its own renderer for each tour, using a single tour or every
 * sorted tour when none is given. It fills each manager with items built from the tour's located
 * stops and matching map ads, and wires up the shared MarkerManager, info window adapter and
 * camera listener. The renderer draws single items as pins and groups of two or more as a count
 * bubble, both through the static icon builders that combine tour colour, visited state and
 * trigger state. Later calls to onVisitedChanged and updateStops walk the markers currently shown
 * and redraw the affected icons, while cluster clicks either zoom to fit or centre the map and
 * open a list window.
 */
package com.brisalio.soltatix.controller;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.google.maps.android.MarkerManager;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.brisalio.soltatix.data.AMAdModel;
import com.brisalio.soltatix.data.AMConfig;
import com.brisalio.soltatix.data.LocationPopupManager;
import com.brisalio.soltatix.data.TourData;
import com.brisalio.soltatix.views.BaseOnlineMapView;
import com.brisalio.soltatix.views.MapClusterBubbleView;
import com.brisalio.soltatix.views.MapPinView;
import com.brisalio.soltatix.views.MapUtil;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Stop;
import com.brisalio.autour.db.Tour;
import com.brisalio.component.GeoUtil;
import com.brisalio.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A control object to handle common tasks in managing a Google Map with clustered annotations/popovers
 */
public class GoogleMapMyClusterController
        implements
        ClusterManager.OnClusterClickListener<GoogleMapMyClusterController.GoogleClusterItem>,
        ClusterManager.OnClusterInfoWindowClickListener<GoogleMapMyClusterController.GoogleClusterItem>,
        ClusterManager.OnClusterItemClickListener<GoogleMapMyClusterController.GoogleClusterItem>,
        ClusterManager.OnClusterItemInfoWindowClickListener<GoogleMapMyClusterController.GoogleClusterItem> {
    private GoogleMap googleMap = null;

    private Context context;
    /**
     * May be null, in which case every icon is drawn as not triggered.
     */
    private LocationPopupManager triggerManager;
    private GoogleInfoWindowAdapter infoWindowAdapter;
    private MarkerManager markerManager;
    private BaseOnlineMapView mapView;
    private Tour tour;
    /**
     * Keyed by cluster manager so camera moves reach every manager and markers can be mapped back
     * to items through the matching renderer; it is null until setUpClusterer runs.
     */
    private Map<ClusterManager<GoogleClusterItem>, GoogleItemRenderer> clusterManagerToRendererMap;

    /**
     * Immutable description of one map point, either a stop or an ad, independent of the map
     * library so it can also serve as a MapClusterBubbleView.IClusterItem.
     */
    public static class ItemBase implements MapClusterBubbleView.IClusterItem {
        public final GeoUtil.Coordinate coordinate;
        protected final String title;
        protected final String snippet;
        protected final String code;
        protected final long stopId;
        protected final long tourId;
        protected final long annotationIconId;
        protected final AMAdModel ad;

        public ItemBase(ItemBase other) {
            this(other, true);
        }

        /**
         * With preserveCode false the copy holds a null code, and that null is what the icon
         * builder then receives as its label.
         */
        public ItemBase(ItemBase other, boolean preserveCode) {
            this.coordinate = other.coordinate;
            this.title = other.title;
            this.snippet = other.snippet;
            this.code = preserveCode ? other.code : null;
            this.stopId = other.stopId;
            this.tourId = other.tourId;
            this.annotationIconId = other.annotationIconId;
            this.ad = other.ad;
        }

        public ItemBase(GeoUtil.Coordinate coordinate, String title, String snippet, String code, long stopId, long tourId, long annotationIconId, AMAdModel ad) {
            this.coordinate = coordinate;
            this.title = title;
            this.snippet = snippet;
            this.code = code;
            this.stopId = stopId;
            this.tourId = tourId;
            this.annotationIconId = annotationIconId;
            this.ad = ad;
        }

        @Override
        public long getStopId() {
            return stopId;
        }

        @Override
        public long getTourId() {
            return tourId;
        }

        public String getTitle() {
            return title;
        }

        public String getSnippet() {
            // Returns null when the config switch is off, so rendered pins then carry no snippet.
            return AMConfig.isMapInfoWindowStopCodeEnabled() ? snippet : null;
        }

        public String getCode() {
            return code;
        }

        public long getAnnotationIconId() {
            return annotationIconId;
        }

        public GeoUtil.Coordinate getCoordinate() {
            return coordinate;
        }

        public boolean isAd() {
            // An item counts as an ad exactly when it carries an ad model.
            return ad != null;
        }

        public AMAdModel getAd() {
            return ad;
        }
    }

    /**
     * Adds only the LatLng position the clustering library needs, built fresh on each call from
     * the shared coordinate.
     */
    public static class GoogleClusterItem extends ItemBase implements ClusterItem {

        /**
         * Always keeps the code, because the one-argument copy constructor passes true.
         */
        public GoogleClusterItem(ItemBase other) {
            super(other);
        }

        @Override
        public LatLng getPosition() {
            return new LatLng(coordinate.latitude, coordinate.longitude);
        }
    }

    /**
     * Inner class because it reads the controller's context, map and trigger manager, so it must
     * be created after googleMap is set.
     */
    private class GoogleItemRenderer extends DefaultClusterRenderer<GoogleClusterItem> {
        public GoogleItemRenderer(ClusterManager<GoogleClusterItem> clusterManager) {
            super(context, googleMap, clusterManager);
        }

        @Override
        protected void onBeforeClusterItemRendered(GoogleClusterItem item, MarkerOptions markerOptions) {
            markerOptions.title(item.getTitle());
            markerOptions.snippet(item.getSnippet());
            markerOptions.position(item.getPosition());
            markerOptions.icon(iconFromItem(item));
        }

        @Override
        protected void onBeforeClusterRendered(Cluster<GoogleClusterItem> cluster, MarkerOptions markerOptions) {
            // Only the icon is set, so cluster markers carry no title or snippet.
            markerOptions.icon(iconFromItems(cluster));
        }

        @Override
        protected boolean shouldRenderAsCluster(Cluster cluster) {
            // Render any cluster with more than one item as a cluster
            return cluster.getSize() > 1;
        }
    }

    /**
     * Instantiate the controller
     *
     * @param mapView        The mapView that contains the map
     * @param map            A reference to the actual Google Map object
     * @param triggerManager A reference to the trigger manager that supplies the trigger states of the stops
     */
    public GoogleMapMyClusterController(BaseOnlineMapView mapView, GoogleMap map, LocationPopupManager triggerManager) {
        this.mapView = mapView;
        this.googleMap = map;
        this.context = mapView.getContext();
        this.triggerManager = triggerManager;
    }

    /**
     * Returns true only when every stop has been visited; an empty collection gives true, and ad
     * items are checked with their stop id of 0.
     */
    public static boolean visitedFromItems(Collection<? extends ItemBase> items) {
        for (ItemBase baseItem : items) {
            if (!TourData.wasStopVisited(baseItem.getStopId())) {
                return false;
            }
        }

        return true;
    }

    public static Bitmap iconFromItem(Context context, LocationPopupManager triggerManager, Tour forTour, ItemBase item) {
        // Without a trigger manager the pin is drawn as not triggered.
        MapPinView.TriggerState triggerState = MapPinView.TriggerState.NOT_TRIGGERED;
        if (triggerManager != null) {
            triggerState = triggerManager.getTriggered().getTriggerState(item.getStopId());
        }
        // The two flags after the visited state are false and the item's ad flag here, against
        // true and false for a cluster bubble.
        return MapUtil.googleMapAnnotationIcon(context, TourData.tourColorByTour(forTour), item.getCode(), TourData.wasStopVisited(item.getStopId()), false, item.isAd(), triggerState, item.getAnnotationIconId());
    }

    public static Bitmap iconFromItems(Context context, LocationPopupManager triggerManager, Tour forTour, Collection<? extends ItemBase> items) {
        MapPinView.TriggerState triggerState = MapPinView.TriggerState.NOT_TRIGGERED;
        // A lazy Guava view over the items, so stop ids are read only when the trigger manager
        // iterates it.
        Collection<Long> stopIds = Collections2.transform(items, new Function<ItemBase, Long>() {
            @Override
            public Long apply(ItemBase input) {
                return input.getStopId();
            }
        });
        if (triggerManager != null) {
            triggerState = triggerManager.getTriggered().getTriggerState(stopIds);
        }
        // The label is the item count, so three items give "+3"; an annotation icon id of 0 is
        // passed because the bubble uses no single stop's icon.
        String code = String.format("+%d", items.size());
        return MapUtil.googleMapAnnotationIcon(context, TourData.tourColorByTour(forTour), code, visitedFromItems(items), true, false, triggerState, 0L);
    }

    /**
     * Must run after markerManager and the manager map exist, since both listeners use them;
     * setUpClusterer calls it last.
     */
    public void setupCameraListener() {
        googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            public void onCameraChange(CameraPosition cameraPosition) {
                // Every tour's manager is told about the move so each one re-clusters at the new
                // zoom.
                for (ClusterManager<GoogleClusterItem> manager : clusterManagerToRendererMap.keySet()) {
                    manager.onCameraChange(cameraPosition);
                }
            }
        });
        // Marker clicks go to the shared MarkerManager, which dispatches each click to the cluster
        // manager whose collection owns the marker.
        googleMap.setOnMarkerClickListener(markerManager);
    }

    private BitmapDescriptor iconFromItem(GoogleClusterItem item) {
        // Looks up the item's own tour so the pin takes that tour's colour even when all tours are
        // shown.
        return BitmapDescriptorFactory.fromBitmap(iconFromItem(context, triggerManager, Datastore.getTour(item.getTourId()), item));
    }

    protected BitmapDescriptor iconFromItems(Cluster<GoogleClusterItem> cluster) {
        // Uses only the first item's tour; this works because each manager holds the items of a
        // single tour, so every item in a cluster shares it.
        Tour forTour = Datastore.getTour(cluster.getItems().iterator().next().getTourId());
        return BitmapDescriptorFactory.fromBitmap(iconFromItems(context, triggerManager, forTour, cluster.getItems()));
    }

    /**
     * Redraws single pins whose stop is now visited and bubbles whose items are all visited; other
     * markers keep their current icon.
     */
    public void onVisitedChanged() {
        for (Map.Entry<ClusterManager<GoogleClusterItem>, GoogleItemRenderer> entry : clusterManagerToRendererMap.entrySet()) {
            for (Marker marker : entry.getKey().getMarkerCollection().getMarkers()) {
                GoogleClusterItem clusterItem = entry.getValue().getClusterItem(marker);
                if (TourData.wasStopVisited(clusterItem.getStopId())) {
                    marker.setIcon(iconFromItem(clusterItem));
                }
                // Compared by reference against the item recorded in onClusterItemClick.
                if (clusterItem == infoWindowAdapter.getClickedClusterItem()) {
                    // Rerender the info window for the newly visited stop now that it should have different text
                    marker.showInfoWindow();
                }
            }
            for (Marker marker : entry.getKey().getClusterMarkerCollection().getMarkers()) {
                Cluster<GoogleClusterItem> cluster = entry.getValue().getCluster(marker);
                // A bubble switches icon only once every item in it is visited.
                if (visitedFromItems(cluster.getItems())) {
                    marker.setIcon(iconFromItems(cluster));
                }
            }
        }

    }

    /**
     * Redraws pins whose stop id is in the set and any bubble holding at least one such stop; the
     * break ensures each bubble is redrawn only once.
     */
    public void updateStops(Set<Long> stopIds) {
        for (Map.Entry<ClusterManager<GoogleClusterItem>, GoogleItemRenderer> entry : clusterManagerToRendererMap.entrySet()) {
            for (Marker marker : entry.getKey().getMarkerCollection().getMarkers()) {
                GoogleClusterItem clusterItem = entry.getValue().getClusterItem(marker);
                if (stopIds.contains(clusterItem.getStopId())) {
                    marker.setIcon(iconFromItem(clusterItem));
                }
            }
            for (Marker marker : entry.getKey().getClusterMarkerCollection().getMarkers()) {
                Cluster<GoogleClusterItem> cluster = entry.getValue().getCluster(marker);
                for (GoogleClusterItem clusterItem : cluster.getItems()) {
                    if (stopIds.contains(clusterItem.getStopId())) {
                        marker.setIcon(iconFromItems(cluster));
                        break;
                    }
                }
            }
        }
    }

    /**
     * Stops come first, in TourData's order, followed by the tour's map ads; stops that
     * baseItemForStop rejects are skipped.
     */
    public static List<ItemBase> baseItemsForTour(Tour tour) {
        List<ItemBase> baseItems = new ArrayList<>();

        for (Long stopId : TourData.getTourStopID(tour)) {
            Stop stop = Datastore.getStopById(stopId);
            ItemBase baseItem = baseItemForStop(tour, stop);
            if (baseItem != null) {
                baseItems.add(baseItem);
            }
        }

        for (AMAdModel ad : AMAdModel.findAds(AMAdModel.Place.MAP, tour.uid)) {
            for (AMAdModel.MapLocation mapLocation : Util.byLanguage(ad.i18n).map.locations) {
                // We want to be sure to only get map ad map locations that were set up as general map ads. They will have a map id of 0, and a list of tours. The list should at least include the tour we are currently looking at.
                if (mapLocation.map_id == 0 && mapLocation.tour_ids != null && mapLocation.tour_ids.contains(tour.uid)) {
                    // One ad can yield several items, one for each qualifying location.
                    ItemBase baseItem = baseItemForAd(tour, ad, mapLocation);
                    if (baseItem != null) {
                        baseItems.add(baseItem);
                    }
                }
            }
        }
        return baseItems;
    }

    /**
     * Returns null for a null stop, a missing language entry, an empty location string, or a
     * location MapUtil cannot turn into a coordinate.
     */
    public static ItemBase baseItemForStop(Tour tour, Stop stop) {
        if (stop != null) {
            Stop.StopByLanguage stopByLanguage = stop.byLanguage();
            if (stopByLanguage != null) {
                if (!TextUtils.isEmpty(stop.location)) {
                    GeoUtil.Coordinate coordinate = MapUtil.getCoordinateFromStopLocation(stop.location);
                    if (coordinate != null) {
                        String title = stopByLanguage.title;
                        // The same helper is called twice: without the flag it gives the pin
                        // label, and with it the upper-cased info window snippet.
                        String code = AMConfig.stopNumberMap(tour, stop, false);
                        String snippet = AMConfig.stopNumberMap(tour, stop, true).toUpperCase();
                        return new ItemBase(coordinate, title, snippet, code, stop.uid, tour.uid, stop.annotation_icon_id, null);
                    }
                }
            }
        }

        return null;
    }

    public static ItemBase baseItemForAd(Tour tour, AMAdModel ad, AMAdModel.MapLocation mapLocation) {
        GeoUtil.Coordinate coordinate = new GeoUtil.Coordinate(mapLocation.x, mapLocation.y);
        // Ad items have no title, snippet or code, a stop id and icon id of 0, and are recognised
        // as ads only by their non-null ad model.
        return new ItemBase(coordinate, null, null, null, 0L, tour.uid, 0L, ad);
    }

    public void setUpClusterer(Tour tour) {
        this.tour = tour;
        // A null tour means every sorted tour is shown, each with its own manager, so stops from
        // different tours never merge into one bubble.
        Collection<Tour> tours = tour == null ? TourData.sortedTours() : Arrays.asList(tour);
        // One MarkerManager is shared by all cluster managers so a single marker click listener
        // can serve them all.
        markerManager = new MarkerManager(googleMap);
        clusterManagerToRendererMap = new HashMap<>(tours.size());

        for (Tour curTour : tours) {
            ClusterManager<GoogleClusterItem> clusterManager = new ClusterManager<>(context, googleMap, markerManager);
            // Cluster and item clicks are routed back to this controller; no info window click
            // listeners are registered on the managers.
            GoogleItemRenderer renderer = new GoogleItemRenderer(clusterManager);
            clusterManager.setRenderer(renderer);
            clusterManager.setOnClusterClickListener(this);
            clusterManager.setOnClusterItemClickListener(this);

            for (ItemBase baseItem : baseItemsForTour(curTour)) {
                // Each base item is copied into a map item with its code kept.
                clusterManager.addItem(new GoogleClusterItem(baseItem));
            }

            clusterManagerToRendererMap.put(clusterManager, renderer);
        }

        // The adapter receives the tour, which may be null, and serves both the info window
        // content and the info window clicks.
        infoWindowAdapter = new GoogleInfoWindowAdapter(context, true, tour);
        googleMap.setOnInfoWindowClickListener(infoWindowAdapter);
        googleMap.setInfoWindowAdapter(infoWindowAdapter);

        setupCameraListener();
    }

    // Clusterer
    @Override
    public boolean onClusterClick(Cluster<GoogleClusterItem> cluster) {
        // With more than 10 items and room left to zoom, zoom to fit the cluster instead
        if ((googleMap.getCameraPosition().zoom < googleMap.getMaxZoomLevel()) && (cluster.getItems().size() > 10)) {
            // For example, a cluster of 12 items below max zoom zooms to fit, while 12 items at
            // max zoom, or 10 items at any zoom, instead centre the map and show the list.
            mapView.zoomMapToFitCluster(new ArrayList<>(cluster.getItems()));
        } else {
            // Clears the item recorded by an earlier item click, so onVisitedChanged no longer
            // reopens that item's info window.
            infoWindowAdapter.setClickedClusterItem(null);
            CameraPosition cameraPosition = googleMap.getCameraPosition();
            // Keeps the current zoom, tilt and bearing and only moves the target to the cluster
            // centre, animating over 400 ms.
            CameraPosition.Builder cameraPositionBuilder = new CameraPosition.Builder(cameraPosition);
            cameraPositionBuilder.target(cluster.getPosition());
            googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPositionBuilder.build()), 400, new GoogleMap.CancelableCallback() {
                @Override
                public void onFinish() {
                    showClusterInfoWindow(cluster);
                }

                @Override
                public void onCancel() {
                    // The list still opens if the animation is interrupted.
                    showClusterInfoWindow(cluster);
                }
            });
        }

        // Returning true consumes the click, so the map's default marker handling does not run.
        return true;
    }

    private void showClusterInfoWindow(Cluster<GoogleClusterItem> cluster) {
        mapView.showClusterInfoWindow(new ArrayList<GoogleClusterItem>(cluster.getItems()));
    }

    @Override
    public void onClusterInfoWindowClick(Cluster<GoogleClusterItem> cluster) {

    }

    @Override
    public boolean onClusterItemClick(GoogleClusterItem googleClusterItem) {
        // Recorded so the adapter and onVisitedChanged know which item's window is open; returning
        // false lets the map's default handling centre on the pin and show its info window.
        infoWindowAdapter.setClickedClusterItem(googleClusterItem);
        return false;
    }

    @Override
    public void onClusterItemInfoWindowClick(GoogleClusterItem googleClusterItem) {

    }
}
