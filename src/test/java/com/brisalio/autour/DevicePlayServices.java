package com.brisalio.autour;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The device's Google Play services for Robolectric (robolectric.properties names it): installed
 * and up to date, as on a phone with the Play Store. Robolectric's device has no such package, and
 * the library's check would find none.
 */
@Implements(GooglePlayServicesUtil.class)
public class DevicePlayServices {
    /**
     * Static like the method it shadows; SUCCESS lets callers go on to build and connect their
     * clients.
     */
    @Implementation
    protected static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
