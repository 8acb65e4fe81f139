/*
 * Wraps the Google Play services fused location provider behind the ILocationUpdater contract and
 * passes its events on to registered delegates. The host activity drives it. onStart connects the
 * API client, and the client's onConnected callback checks the device location settings against
 * the shared request. If the settings are approved, it marks location available, pushes the last
 * known fix and subscribes to updates. If the user must change settings, it launches the system
 * resolution dialog, whose outcome comes back through onActivityResult. onPause and onResume
 * remove and re-add the subscription, and onStop disconnects; the locationAvailable flag gates
 * getLastLocation and both subscription calls.
 */
package com.brisalio.soltatix.controller;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;

import java.util.ArrayList;
import java.util.List;

public class GoogleLocationUpdater implements
        ILocationUpdater,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener {
    /**
     * Request code passed to startResolutionForResult; the host activity must forward its
     * onActivityResult to this class for this code to be handled.
     */
    public final static int REQUEST_LOCATION = 199;

    /**
     * One request shared by all instances and used both for the settings check and for the update
     * subscription, so the settings the user approves match what is later requested.
     */
    private static final LocationRequest REQUEST = LocationRequest.create();

    static {
        REQUEST.setInterval(5000);             // 5 seconds in millis
        REQUEST.setMaxWaitTime(10000);         // 10 seconds in millis
        // Lets fixes already produced for other clients arrive far more often than the 5 s
        // interval, while the 10 s max wait lets the provider batch roughly two intervals of fixes
        // into one delivery.
        REQUEST.setFastestInterval(16);        // 16 millis
        REQUEST.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    private Activity activity;
    private GoogleApiClient mGoogleApiClient;
    private List<Delegate> delegates;
    /**
     * True only between an approved settings check or a RESULT_OK from the resolution dialog, and
     * a disconnect, suspension, failed connection or cancelled dialog; it starts false.
     */
    private boolean locationAvailable;

    /**
     * Only builds the client; nothing connects until onStart is called.
     */
    public GoogleLocationUpdater(Activity activity) {
        this.activity = activity;

        GoogleApiClient.Builder apiClientBuilder = new GoogleApiClient.Builder(activity);
        apiClientBuilder.addApi(LocationServices.API);
        apiClientBuilder.addConnectionCallbacks(this);
        apiClientBuilder.addOnConnectionFailedListener(this);

        mGoogleApiClient = apiClientBuilder.build();
        delegates = new ArrayList<>();
    }

    @Override
    public void addDelegate(Delegate delegate) {
        // Duplicates are not filtered, so a delegate added twice is notified twice per event.
        delegates.add(delegate);
    }

    @Override
    public void removeDelegate(Delegate delegate) {
        // Removes a single occurrence of the delegate.
        delegates.remove(delegate);
    }

    @Override
    public boolean isLocationAvailable() {
        return locationAvailable;
    }

    @Override
    public Location getLastLocation() {
        // Returns null both when location is unavailable and when the provider has no cached fix.
        if (locationAvailable) {
            return LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        } else {
            return null;
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(REQUEST);
        builder.setAlwaysShow(true);

        // Asks Play services whether the device settings satisfy REQUEST; the answer arrives
        // asynchronously in the callback below.
        PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, builder.build());
        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(LocationSettingsResult locationSettingsResult) {
                Status status = locationSettingsResult.getStatus();
                switch (status.getStatusCode()) {
                    case LocationSettingsStatusCodes.SUCCESS:
                    // SETTINGS_CHANGE_UNAVAILABLE is handled like SUCCESS, so whatever the
                    // provider can deliver is still used.
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE: {
                        Location location = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
                        // The flag must be set before requestLocationUpdates, which does nothing
                        // while it is false; delegates hear about availability before they receive
                        // the cached fix.
                        onLocationAvailabilityChanged(true);
                        if (location != null) {
                            onLocationChanged(location);
                        }
                        requestLocationUpdates();
                        break;
                    }
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED: {
                        // Below this API level no dialog is shown and availability is left as it
                        // was.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                            try {
                                // The user's choice returns through the activity's
                                // onActivityResult with REQUEST_LOCATION.
                                status.startResolutionForResult(
                                        activity,
                                        REQUEST_LOCATION);
                            } catch (IntentSender.SendIntentException ignored) {
                            }
                        }
                        break;
                    }
                }
            }
        });
    }

    @Override
    public void onStart() {
        mGoogleApiClient.connect();
    }

    @Override
    public void onStop() {
        mGoogleApiClient.disconnect();
        // Cleared so later onResume or getLastLocation calls leave the disconnected client alone
        // until the next settings check.
        locationAvailable = false;
    }

    @Override
    public void onPause() {
        // Skipped while location is unavailable, since no subscription was made in that state.
        stopRequestingLocationUpdates();
    }

    @Override
    public void onResume() {
        requestLocationUpdates();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_LOCATION:
                switch (resultCode) {
                    case Activity.RESULT_OK: {
                        // If the client disconnected while the dialog was open, availability is
                        // left unchanged and the next onStart repeats the settings check.
                        if (mGoogleApiClient.isConnected()) {
                            onLocationAvailabilityChanged(true);
                            requestLocationUpdates();
                        }
                        break;
                    }
                    case Activity.RESULT_CANCELED: {
                        // Delegates are told location is off, and no updates are requested.
                        onLocationAvailabilityChanged(false);
                        break;
                    }
                }
                break;
        }
    }

    public void requestLocationUpdates() {
        if (isLocationAvailable()) {
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, REQUEST, this);
        }
    }

    public void stopRequestingLocationUpdates() {
        if (isLocationAvailable()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        // The client can no longer serve requests, so the flag drops and delegates are notified.
        onLocationAvailabilityChanged(false);
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        onLocationAvailabilityChanged(false);
    }

    @Override
    public void onLocationChanged(Location location) {
        // Iterates a copy so a delegate may add or remove delegates from inside its callback
        // without a ConcurrentModificationException.
        for (ILocationUpdater.Delegate delegate : new ArrayList<>(delegates)) {
            delegate.onLocationChanged(location);
        }
    }

    protected void onLocationAvailabilityChanged(boolean available) {
        // Delegates receive the updater itself and read the new state through isLocationAvailable.
        locationAvailable = available;
        for (ILocationUpdater.Delegate delegate : new ArrayList<>(delegates)) {
            delegate.onLocationAvailabilityChanged(this);
        }
    }

}
