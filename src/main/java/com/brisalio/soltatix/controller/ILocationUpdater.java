/*
 * Declares a location source that notifies delegates of new fixes and of availability changes, and
 * that expects the host activity to forward its lifecycle callbacks and activity results to it.
 */
package com.brisalio.soltatix.controller;

import android.content.Intent;
import android.location.Location;

import com.google.android.gms.location.LocationListener;

public interface ILocationUpdater {
    public interface Delegate extends LocationListener {
        void onLocationAvailabilityChanged(ILocationUpdater locationUpdater);
    }

    void addDelegate(Delegate delegate);
    void removeDelegate(Delegate delegate);

    boolean isLocationAvailable();
    Location getLastLocation();

    void onStart();
    void onStop();
    void onPause();
    void onResume();
    void onActivityResult(int requestCode, int resultCode, Intent data);
}
