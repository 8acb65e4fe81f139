package com.brisalio.soltatix.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.brisalio.soltatix.controller.AMScrapbookSyncService;
import com.brisalio.soltatix.controller.PushNotificationController;
import com.brisalio.soltatix.data.PermissionUtil;
import com.brisalio.autour.AutourActivityBase;
import com.brisalio.autour.db.Application;
import com.brisalio.util.Debug;

/**
 * Entry activity. It sets up push registration and scrapbook sync, and listens for in-app alerts
 * while in the foreground.
 */
public class MainActivity extends ActivityBase {
    /**
     * This is static, so the Play Services error dialog appears at most once per process, even
     * when the activity is recreated.
     */
    private static boolean didDeviceGooglePlayServiceChecked;
    private BroadcastReceiver inAppAlertReceiver;

    /**
     * GooglePlay result code for {@code GooglePlayServicesUtil.getErrorDialog(...)}
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * Sets up push notification registration when enabled, then starts scrapbook syncing.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // For Google Cloud Messaging:
        Application app = Application.getCurrent();
        // For Application.getCurrent() is null, we should check it
        if ((app != null) && (app.shouldReceivePushNotifications())
                && (!AutourActivityBase.getConfig().deviceIdDisabled())
                && (PermissionUtil.checkSelfPermissions(this, PermissionUtil.PermissionType.GCMNotifications))
                && (AutourActivityBase.getConfig().getGCMSenderId() != null)) {

            // The application context is used so that registration does not hold on to this
            // activity.
            Context applicationContext = getApplicationContext();

            // Check if a valid play service is available
            if (checkPlayServices()) {
                // The play service is available. See if we need to registered with the play service
                String regId = PushNotificationController.getRegistrationId(applicationContext);

                // Register GCM in the background, if we haven't registered previously
                if (regId.isEmpty()) {
                    PushNotificationController.registerGCMInBackground(applicationContext);
                }
            } else {
                Debug.print("No valid Google Play Services APK found.");
            }

            // This is set even when the check fails, which stops the dialog from appearing again
            // on later creations.
            didDeviceGooglePlayServiceChecked = true;
        }

        AMScrapbookSyncService.init(this);
    }

    @Override
    protected void onResume() {
        Application app = Application.getCurrent();
        if ((app != null) && (app.shouldReceiveAppAlerts())) {
            // Registered only between onResume and onPause, so alerts open InAppAlertActivity only
            // while this screen is visible.
            inAppAlertReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Debug.print("Received alert broadcast: " + intent);

                    Intent newIntent = new Intent(MainActivity.this, InAppAlertActivity.class);
                    newIntent.putExtras(intent.getExtras());
                    startActivity(newIntent);

                    // The alert arrives as a sticky broadcast. Removing it keeps the same alert
                    // from being delivered again at the next registration.
                    removeStickyBroadcast(intent);
                }
            };

            registerReceiver(inAppAlertReceiver, new IntentFilter(InAppAlertActivity.ACTION));
        }

        super.onResume();
    }

    @Override
    protected void onPause() {
        if (inAppAlertReceiver != null) {
            unregisterReceiver(inAppAlertReceiver);
            inAppAlertReceiver = null;
        }

        super.onPause();
    }

    /**
     * Check the device to make sure it has the Google Play Services APK. If
     * it doesn't, display a dialog that allows users to download the APK from
     * the Google Play Store or enable it in the device's system settings.
     */
    private boolean checkPlayServices() {
        Debug.print("check if Google Play service available");

        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                // A recoverable error shows the dialog only once per process. Any failure returns
                // false, so registration is skipped.
                if (!didDeviceGooglePlayServiceChecked) {
                    GooglePlayServicesUtil.getErrorDialog(resultCode, this, PLAY_SERVICES_RESOLUTION_REQUEST).show();
                }
            } else {
                Debug.print("This device is not supported.");
            }
            return false;
        }
        return true;
    }
}
