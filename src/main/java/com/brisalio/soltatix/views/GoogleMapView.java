/*
 * Hosts a Google map in a fragment and, once the map reports ready, shows either a single stop's
 * pin or every stop of one tour or of all tours. In single-stop mode the pin is added here and
 * tracked in markersData, which the info window adapter and the visited and trigger refreshes
 * read. In tour mode the marker options are only built and recorded in markersOptions to compute
 * bounds, optional debug radius circles are drawn, and on the first camera change a cluster
 * controller is created for the pins. The googleMap field is null until onMapReady, so methods
 * that use it directly must not run before then.
 */
package com.brisalio.soltatix.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.brisalio.soltatix.activity.HomeActivity;
import com.brisalio.soltatix.controller.GoogleInfoWindowAdapter;
import com.brisalio.soltatix.controller.GoogleMapMyClusterController;
import com.brisalio.soltatix.controller.ILocationUpdater;
import com.brisalio.soltatix.data.AMConfig;
import com.brisalio.soltatix.data.LocationPopupManager;
import com.brisalio.soltatix.data.TourData;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Stop;
import com.brisalio.autour.db.Tour;
import com.brisalio.component.GeoUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GoogleMapView extends BaseOnlineMapView implements OnMapReadyCallback {


    private GoogleMap googleMap;

    /**
     * Holds the pins added to the map, each with its stop id; in this file it gets an entry only
     * in single-stop mode, so the info window lookups and icon refreshes below work on that one
     * pin.
     */
    final Map<Marker, Long> markersData = new HashMap<>();

    /**
     * Every marker built by generateMarker is recorded here in both modes; its keys are used only
     * for their positions when fitting the camera to all pins.
     */
    final Map<MarkerOptions, Long> markersOptions = new HashMap<>();

    private GoogleMapMyClusterController gm;

    /**
     * Set only by the tour-mode first camera change listener, so in single-stop mode
     * zoomMapToShowAllMarkers never moves the camera.
     */
    private boolean isMapReady = false; //flag that the map view is initialized and ready to use

    /**
     * Applied around the bounds in both zoom-to-fit methods so that edge pins are not drawn
     * against the screen border.
     */
    private int padding = 200; //in pixels

    private Circle userCircle = null;

    public GoogleMapView(Context context, long stopId, long tourId, ILocationUpdater locationUpdater) {
        super(context, stopId, tourId, locationUpdater);
    }

    public GoogleMapView(Context context, long stopId, ImageView findMeButton, ILocationUpdater locationUpdater) {
        super(context, stopId, findMeButton, locationUpdater);
    }

    public GoogleMapView(Context context, long stopId, ImageView findMeButton, LocationPopupManager triggerManager, ILocationUpdater locationUpdater) {
        super(context, stopId, findMeButton, triggerManager, locationUpdater);
    }

    /**
     * The context must be a FragmentActivity, since the cast below throws otherwise; mapParent
     * needs a view id because the fragment is added into the container with that id.
     */
    @Override
    public void addMapViewToParent(ViewGroup mapParent) {

        SupportMapFragment supportMapFragment = new SupportMapFragment();

        FragmentActivity fragmentActivity = (FragmentActivity) getContext();
        FragmentManager fragmentManager = fragmentActivity.getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        fragmentTransaction.add(mapParent.getId(), supportMapFragment);
        fragmentTransaction.commit();

        // Getting GoogleMap object from the fragment, will be called onMapReady
        supportMapFragment.getMapAsync(this);
    }

    @Override
    public void resumeCluster() {
        // Does nothing until the tour-mode first camera change has created the controller.
        if (gm != null)
            gm.setupCameraListener();
    }

    @Override
    protected void turnOnCompassOnMap() {
        googleMap.getUiSettings().setCompassEnabled(true);
    }

    /**
     * Does nothing for a null location; otherwise centers on it, keeping the current zoom if it is
     * closer than 15 and else zooming in to 15. For example, a previous zoom of 17 stays 17 and a
     * previous zoom of 12 becomes 15. The builder sets no bearing, so the camera returns to its
     * default bearing.
     */
    @Override
    public void moveToMyLocation(Location location, boolean animate) {
        if (location != null) {
            Log.v("Debug","moveToMyLocation");
            CameraPosition previousPosition = googleMap.getCameraPosition();

            LatLng target = new LatLng(location.getLatitude(), location.getLongitude());

            CameraPosition.Builder position = new CameraPosition.Builder();

            float zoom = 15;
            if (previousPosition.zoom>zoom) {
                zoom = previousPosition.zoom;
            }

            position.zoom(zoom);
            position.target(target);

            if (animate) {
                googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(position.build()));
            } else {
                googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(position.build()));
            }
        }
    }

    /**
     * Works like moveToMyLocation, but when the fix carries a bearing it turns the camera to that
     * heading and rotates the find-me button to match; without a bearing the camera goes back to
     * its default bearing.
     */
    @Override
    public void moveToMyLocationWithBearing(Location location, boolean animate) {
        if (location != null) {
            Log.v("Debug","moveToMyLocationWithBearing");
            CameraPosition previousPosition = googleMap.getCameraPosition();

            LatLng target = new LatLng(location.getLatitude(), location.getLongitude());

            CameraPosition.Builder position = new CameraPosition.Builder();

            float zoom = 15;
            if (previousPosition.zoom>zoom) {
                zoom = previousPosition.zoom;
            }

            position.zoom(zoom);
            position.target(target);
            if (location.hasBearing()) {
                position.bearing(location.getBearing());
                setFindMeRotation(location.getBearing());
            }

            if (animate) {
                googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(position.build()));
            } else {
                googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(position.build()));
            }

        }
    }

    @Override
    public void zoomMapToShowAllMarkers() {
        // Building bounds from no points would throw, so an empty set is skipped along with the
        // not-ready case.
        if (isMapReady && !markersOptions.isEmpty()) {
            LatLngBounds.Builder builder = new LatLngBounds.Builder();

            for (MarkerOptions marker : markersOptions.keySet()) {
                builder.include(marker.getPosition());
            }

            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(builder.build(),
                    this.padding);

            googleMap.moveCamera(cu);
        }
    }

    /**
     * The items must not be empty, because LatLngBounds.Builder.build() throws when no point has
     * been included. Unlike zoomMapToShowAllMarkers this animates and is not guarded by
     * isMapReady.
     */
    @Override
    public void zoomMapToFitCluster(List<? extends GoogleMapMyClusterController.ItemBase> items) {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        for (GoogleMapMyClusterController.ItemBase item : items) {
            LatLng latLng = new LatLng(item.getCoordinate().latitude, item.getCoordinate().longitude);
            builder.include(latLng);
        }
        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(builder.build(),
                this.padding);

        googleMap.animateCamera(cu);
    }

    /**
     * Called once the map from addMapViewToParent is available. A stopId of -1 selects tour mode.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;

        //set mapType
        this.googleMap.setMapType(AMConfig.getMapType().getGoogleType());

        //enable location user blue dot on the map
        this.googleMap.setMyLocationEnabled(true);

        //disable the google maps my-location button
        this.googleMap.getUiSettings().setMyLocationButtonEnabled(false);

        //Disable the google maps direction button
        this.googleMap.getUiSettings().setMapToolbarEnabled(false);

        //plot a pin on map for Stop
        if (this.stopId != -1) {
            // generateMarker returns null for a missing stop or unusable location; no pin is
            // plotted then.
            final MarkerOptions marker = generateMarker(this.stopId, this.tour);
            // Returning here also skips the camera listener and the info window adapter, leaving
            // an empty map.
            if (marker == null)
                return;

            final Marker googleMarker = this.googleMap.addMarker(marker);
            this.markersData.put(googleMarker, this.stopId);

            //move the camera to the pin
            Location location = new Location("");
            // The pin's own position is wrapped in a Location so that the same camera logic (zoom
            // at least 15) centers it without animation.
            location.setLatitude(googleMarker.getPosition().latitude);
            location.setLongitude(googleMarker.getPosition().longitude);
            this.moveToMyLocation(location, false);

            //show info window whenever the camera changes
            this.googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                // Re-shows the info window on every camera change, so the single pin's window
                // stays open while the user pans or zooms.
                @Override
                public void onCameraChange(CameraPosition cameraPosition) {
                    googleMarker.showInfoWindow();
                }
            });

            //set the custom info window view
            GoogleInfoWindowAdapter googleInfoWindow = new GoogleInfoWindowAdapter(this.getContext(), this.markersData, this.tour);
            // The adapter receives the live markersData map, so it sees the pin added just above.
            this.googleMap.setInfoWindowAdapter(googleInfoWindow);

        }
        //plot pins on map for Tour
        else {
            //set the onClickListener method for the info window
            this.googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                // Maps the tapped marker back to its stop id and opens that stop under the tour
                // found for the stop.
                @Override
                public void onInfoWindowClick(Marker marker) {
                    Stop stop = Datastore.getStopById(markersData.get(marker));
                    Tour tour = TourData.tourByStop(stop);
                    HomeActivity.goToStop(getContext(), markersData.get(marker), tour.uid);
                }
            });

            List<Tour> tours;
            // A null tour means all tours are shown, in TourData's sorted order.
            if (this.tour == null)
                tours = TourData.sortedTours();
            else
                tours = Arrays.asList(this.tour);

            for (Tour tmpTour : tours) {
                List<Long> stopIDs = TourData.getTourStopID(tmpTour);

                for (Long stopID : stopIDs) {
                    MarkerOptions marker = generateMarker(stopID, tmpTour);
                    // Building the marker also records it in markersOptions; in this loop it is
                    // not added to the map, and only the debug circle below is drawn.
                    if (marker != null) {
                        if (AMConfig.isDebugTriggerRadiusEnabled() && TourData.isAutoTriggerTour(tmpTour)) {
                            Stop stop = Datastore.getStopById(stopID);

                            if (LocationPopupManager.isStopTriggerable(stop)) {
                                CircleOptions stopTriggerRadius = new CircleOptions();
                                // Keeps the tour color's RGB bits and replaces its alpha with
                                // 0x40, about a quarter opacity; for example 0xFF3366CC becomes
                                // 0x403366CC. The AND binds before the OR.
                                stopTriggerRadius.fillColor(TourData.tourColorByTour(tmpTour) & 0xffffff | 0x40000000);
                                stopTriggerRadius.radius(LocationPopupManager.getStopAutoTriggerRadius(tmpTour, stop));
                                stopTriggerRadius.center(marker.getPosition());
                                stopTriggerRadius.strokeWidth(0f);
                                this.googleMap.addCircle(stopTriggerRadius);
                            }
                        }
                    }
                }
            }

            if (AMConfig.isDebugTriggerRadiusEnabled() && TourData.isAutoTriggerTour(tour)) {
                CircleOptions tourTriggerRadius = new CircleOptions();
                tourTriggerRadius.fillColor(0x50992299);
                tourTriggerRadius.radius(TourData.getTourAutoTriggerRadius(tour));
                tourTriggerRadius.strokeWidth(1f);

                //start with 0,0 and we'll change it when it's time to show
                tourTriggerRadius.center(new LatLng(0,0));

                // The circle starts at 0,0 and is kept because onLocationChanged moves it to each
                // new user position once this view is registered with the location updater.
                userCircle = this.googleMap.addCircle(tourTriggerRadius);
                locationUpdater.addDelegate(this);
            }

            this.googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                // Runs on the first camera change, after the map has been laid out, which
                // bounds-based camera updates need. isMapReady has to be set before
                // zoomMapToShowAllMarkers, which checks it, and the listener removes itself so the
                // zoom and the cluster setup happen once.
                @Override
                public void onCameraChange(CameraPosition cameraPosition) {

                    //turn on the flag that indicates that the map is fully loaded and ready to use
                    isMapReady = true;

                    //move the map to the center of all the pins
                    GoogleMapView.this.zoomMapToShowAllMarkers();

                    //unregister listener so this runs only once
                    GoogleMapView.this.googleMap.setOnCameraChangeListener(null);

                    //set up clusterer
                    gm = new GoogleMapMyClusterController(GoogleMapView.this, GoogleMapView.this.googleMap, GoogleMapView.this.triggerManager);
                    gm.setUpClusterer(GoogleMapView.this.tour);
                }
            });
        }
    }

    /**
     * Returns null when the stop does not exist, has no language version, has an empty location,
     * or its location cannot be parsed into a coordinate. Only then is nothing recorded in
     * markersOptions.
     */
    private MarkerOptions generateMarker(Long stopId, Tour tour) {
        Stop stop = Datastore.getStopById(stopId);

        if (stop == null)
            return null;

        Stop.StopByLanguage stopByLanguage = stop.byLanguage();

        if (stopByLanguage == null || TextUtils.isEmpty(stop.location))
            return null;

        GeoUtil.Coordinate coordinate = MapUtil.getCoordinateFromStopLocation(stop.location);

        if (coordinate == null) {
            return null;
        }

        String stopTitle = stopByLanguage.title;
        // The stop's number becomes the snippet, shown under the title in the info window.
        String stopNumber = AMConfig.stopNumberMap(tour, stop, true);

        final MarkerOptions marker = new MarkerOptions()
                .title(stopTitle)
                .snippet(stopNumber)
                .position(new LatLng(coordinate.latitude, coordinate.longitude));

        BitmapDescriptor icon = getMarkerIconFrom(stop, tour);
        if (icon != null)
            marker.icon(icon);
        markersOptions.put(marker, stopId);

        return marker;
    }

    public BitmapDescriptor getMarkerIconFrom(Stop stop, Tour tour) {
        int tourColor = TourData.tourColorByTour(tour);
        // In single-stop mode the pin is drawn without its stop number.
        Bitmap b = createMarkerIcon(getContext(), tour, stop, tourColor, this.stopId != -1, this.triggerManager);
        return BitmapDescriptorFactory.fromBitmap(b);
    }

    /**
     * Without a trigger manager every pin is drawn as not triggered. The number label is left out
     * when oneStopOnly is true, and the visited flag comes from TourData.
     */
    public static Bitmap createMarkerIcon(Context context, Tour tour, Stop stop, int tourColor, boolean oneStopOnly, LocationPopupManager triggerManager) {

        MapPinView.TriggerState triggerState = MapPinView.TriggerState.NOT_TRIGGERED;

        if (null != triggerManager) {
            LocationPopupManager.Triggered trig = triggerManager.getTriggered();
            triggerState = trig.getTriggerState(stop.uid);
        }

        Bitmap b = MapUtil.googleMapAnnotationIcon(context, tourColor,
                oneStopOnly  ? null : AMConfig.stopNumberMap(tour, stop, false),
                TourData.wasStopVisited(stop.uid),
                false,
                false,
                triggerState,
                stop.annotation_icon_id);

        return b;
    }


    /**
     * Only markers whose info window is open are refreshed: each gets its icon redrawn with the
     * new visited state and its window shown again so the content is rebuilt.
     */
    @Override
    public void onVisitedChanged() {
        super.onVisitedChanged();

        //reset the visited state of the pins
        if (gm != null) gm.onVisitedChanged();

        // search for any open info windows, and refresh them
        for (Marker marker : this.markersData.keySet()) {
            if (marker.isInfoWindowShown()) {
                Stop stop = Datastore.getStopById(this.markersData.get(marker));
                marker.setIcon(getMarkerIconFrom(stop, TourData.tourByStop(stop)));
                marker.showInfoWindow();
            }
        }

    }

    /**
     * Only stops whose trigger state differs between the two snapshots are redrawn, in the cluster
     * and in the tracked markers.
     */
    @Override
    public void onTriggerChange(LocationPopupManager.Triggered lastTriggered,
                                LocationPopupManager.Triggered newTriggered) {

        Set<Long> changedStops = lastTriggered.getChangedIDs(newTriggered);

        // Update the cluster pins
        if (gm != null) gm.updateStops(changedStops);

        // Loop over markers and update the trigger state
        for (Marker marker : this.markersData.keySet()) {
            Long stopId = markersData.get(marker);


            if (changedStops.contains(stopId)) {
                //grab the stop object from the db
                Stop stop = Datastore.getStopById(stopId);
                marker.setIcon(getMarkerIconFrom(stop, TourData.tourByStop(stop)));
            }
        }

    }

    /**
     * userCircle exists only when the debug tour trigger radius was drawn in tour mode; then it
     * follows the user's position.
     */
    @Override
    public void onLocationChanged(Location location) {
        super.onLocationChanged(location);

        if (userCircle != null) {
            userCircle.setCenter(new LatLng(location.getLatitude(), location.getLongitude()));
        }
    }


}
