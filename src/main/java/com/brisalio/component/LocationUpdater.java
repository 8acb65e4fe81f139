package com.brisalio.component;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

/**
 * Hands the device's position fixes from the platform {@link LocationManager} (GPS and network
 * providers) to a delegate, between {@link #onResume()} and {@link #onPause()}.
 */
public class LocationUpdater implements LocationListener {
    public interface Delegate {
        void onLocationUpdate(Location location);
    }

    private static final String TAG = "LocationUpdater";
    private static final long DEFAULT_INTERVAL_MS = 1000;
    /**
     * GPS comes first, so when fixes tie on time, the strict comparison below keeps the GPS fix.
     */
    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    private final LocationManager locationManager;
    private final Delegate delegate;
    private boolean updating;

    public LocationUpdater(Context context, Delegate delegate) {
        // The service may be absent, so every method checks for null.
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.delegate = delegate;
    }

    /** @return true if the device has a GPS or network location provider */
    public boolean isLocationSupported() {
        if (locationManager == null) {
            return false;
        }
        for (String provider : PROVIDERS) {
            // getAllProviders lists disabled providers too, so a supported provider may still be
            // switched off.
            if (locationManager.getAllProviders().contains(provider)) {
                return true;
            }
        }
        return false;
    }

    /** @return true if one of those providers is switched on */
    public boolean isLocationEnabled() {
        if (locationManager == null) {
            return false;
        }
        for (String provider : PROVIDERS) {
            if (locationManager.isProviderEnabled(provider)) {
                return true;
            }
        }
        return false;
    }

    public void onResume() {
        onResume(DEFAULT_INTERVAL_MS);
    }

    /**
     * Starts updates from every enabled provider, at most one per interval each, and first hands
     * on the newest last known fix so the delegate need not wait for the next one.
     */
    public void onResume(long intervalMs) {
        // Earlier requests are dropped first. A second onResume then neither registers twice nor
        // keeps the old interval.
        onPause();
        if (locationManager == null) {
            return;
        }
        Location newest = null;
        for (String provider : PROVIDERS) {
            try {
                if (!locationManager.isProviderEnabled(provider)) {
                    continue;
                }
                // A minimum distance of 0 passes every fix however little the device moved.
                // Callbacks come on the main looper, so the delegate runs on the main thread.
                locationManager.requestLocationUpdates(provider, intervalMs, 0, this, Looper.getMainLooper());
                // This is set only after a successful request with a non-null manager, which
                // onPause relies on.
                updating = true;
                Location last = locationManager.getLastKnownLocation(provider);
                // Fixes are compared by getTime, the fix time in UTC milliseconds.
                if (last != null && (newest == null || last.getTime() > newest.getTime())) {
                    newest = last;
                }
            } catch (SecurityException | IllegalArgumentException e) {
                // no permission for, or no such, provider: the others may still work
                Log.w(TAG, "Location provider " + provider + " unavailable: " + e);
            }
        }
        if (newest != null) {
            // The delegate is called synchronously, inside onResume, before any live update
            // arrives.
            delegate.onLocationUpdate(newest);
        }
    }

    public void onPause() {
        if (updating) {
            // One call removes this listener from every provider it was registered with.
            locationManager.removeUpdates(this);
            updating = false;
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        delegate.onLocationUpdate(location);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
