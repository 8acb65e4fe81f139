package com.brisalio.autour;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;

/**
 * The device's location through Google Play services, for Robolectric (robolectric.properties
 * names these shadows of the play-services-location 16.0.0 classes the app calls): Robolectric's
 * device runs no Play services process, so no client would connect. Here the client connects and
 * calls back onConnected, the location settings check answers success, and the fused provider
 * hands on the device's GPS fixes (Android's LocationManager, which AppHost.locate moves), as on a
 * phone.
 */
public class DeviceLocation {
    /**
     * Android's own location service, where the device's GPS fixes are set.
     */
    private static LocationManager locationManager() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    /** The client GoogleApiClient.Builder builds: it connects at once, on its looper. */
    @Implements(className = "com.google.android.gms.common.api.internal.zaaw")
    public static class Client {
        private Handler handler;
        private List<GoogleApiClient.ConnectionCallbacks> callbacks;
        private boolean connected;

        /**
         * The parameter list matches the shadowed constructor's, which Robolectric needs to route
         * the call here. Only the looper and the connection callbacks are kept.
         */
        @Implementation
        protected void __constructor__(Context context, Lock lock, Looper looper, ClientSettings settings,
                GoogleApiAvailability availability, Api.AbstractClientBuilder<?, ?> signIn, Map<?, ?> apis,
                List<GoogleApiClient.ConnectionCallbacks> callbacks, List<GoogleApiClient.OnConnectionFailedListener> failed,
                Map<?, ?> clients, int autoManageId, int signInMode, ArrayList<?> apiCallbacks, boolean fromBuilder) {
            this.handler = new Handler(looper);
            this.callbacks = callbacks;
        }

        @Implementation
        protected void connect() {
            // A second connect while connected posts no second onConnected.
            if (connected) {
                return;
            }
            connected = true;
            // Posted rather than called at once, so onConnected comes after connect returns, on
            // the client's looper.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The copy lets a callback add or remove callbacks without a
                    // ConcurrentModificationException. The connected check lets a disconnect in
                    // one callback stop the rest.
                    for (GoogleApiClient.ConnectionCallbacks callback : new ArrayList<>(callbacks)) {
                        if (connected) {
                            // No connection hint bundle is given.
                            callback.onConnected(null);
                        }
                    }
                }
            });
        }

        @Implementation
        protected void disconnect() {
            // Callbacks stay registered, so a later connect calls them again.
            connected = false;
        }

        @Implementation
        protected boolean isConnected() {
            return connected;
        }
    }

    /** LocationServices.FusedLocationApi: the GPS's fixes, delivered on the caller's looper. */
    @Implements(className = "com.google.android.gms.internal.location.zzq")
    public static class FusedProvider {
        /**
         * Each Play services listener maps to the Android listener wrapping it, so removal can
         * find the wrapper that LocationManager knows.
         */
        private final Map<LocationListener, android.location.LocationListener> listening = new HashMap<>();

        @Implementation
        protected Location getLastLocation(GoogleApiClient client) {
            // Null until a GPS fix has been set.
            return locationManager().getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }

        /**
         * The GPS's fixes, as often as the request's fastest interval allows; a listener asked for
         * again has its earlier request replaced.
         */
        @Implementation
        protected PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
            android.location.LocationListener gps = new android.location.LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    listener.onLocationChanged(location);
                }
            };
            // Drops the listener's earlier wrapper, which would otherwise keep delivering
            // alongside the new one.
            removeLocationUpdates(client, listener);
            listening.put(listener, gps);
            // Minimum time is the request's fastest interval and minimum distance is 0, so every
            // fix that time allows is passed on. Fixes arrive on the calling thread's looper.
            locationManager().requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getFastestInterval(), 0, gps, Looper.myLooper());
            return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS);
        }

        @Implementation
        protected PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            // A listener that was never registered, or was already removed, leaves nothing to undo
            // and still gets success.
            android.location.LocationListener gps = listening.remove(listener);
            if (gps != null) {
                locationManager().removeUpdates(gps);
            }
            return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS);
        }
    }

    /** LocationServices.SettingsApi: the device's location settings meet any request. */
    @Implements(className = "com.google.android.gms.internal.location.zzbk")
    public static class Settings {
        @Implementation
        protected PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client, LocationSettingsRequest request) {
            // Every request is answered as met, so no resolution is asked for.
            return PendingResults.immediatePendingResult(new LocationSettingsResult(Status.RESULT_SUCCESS));
        }
    }
}
