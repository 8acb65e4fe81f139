package com.brisalio.soltatix.data;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * DESCRIPTION:
 * Just a generic utility class to help manage permission groups
 */

public class PermissionUtil {

    public static final int REQUEST_CODE_CAMERA_PERMISSION = 1;
    public static final int REQUEST_CODE_LOCATION_PERMISSION = 2;
    public static final int REQUEST_CODE_BLUETOOTH_PERMISSION = 3;
    public static final int REQUEST_CODE_PUSH_NOTIFICATIONS_PERMISSION = 4;
    public static final int REQUEST_CODE_IN_APP_ALERTS_PERMISSION = 5;
    public static final int REQUEST_CODE_GOOGLE_MAP_PERMISSION = 6;
    /**
     * Any permission that contains this placeholder has it swapped for the app's own package name
     * at check time.
     */
    public static final String PACKAGE_NAME_PLACEHOLDER = "[apppackagename]";

    /**
     * DESCRIPTION:
     * This will ensure a permission has been accepted or not
     *
     * NOTE: You will need to call checkSelfPermissions from the app's package name
     * since this method does a string replace on the package name for permission only defined when
     * registered to the application itself (ex: com.asdf.app.permission.GOOGLE_MAPS_KEY
     *
     * @param context
     * @param permType
     * @return whether all permissions are granted or not
     */
    public static boolean checkSelfPermissions(Context context, PermissionType permType) {
        // An empty permission list returns true. Any single denied permission returns false
        // straight away.
        boolean granted = false;
        for (String permission : permType.getPermissions()) {
            if(permission.contains(PACKAGE_NAME_PLACEHOLDER)) {
                permission = permission.replace(PACKAGE_NAME_PLACEHOLDER, context.getPackageName());
            }

            // checkCallingOrSelfPermission also counts a permission held by an IPC caller, not
            // just by this app.
            granted = (context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED);
            if(!granted) return false;
        }
        return true;
    }

    /**
     * Initiate a run-time permission request for given permission type
     * @param activity the activity used to perform permission request
     * @param permTypes string permission types
     * @param requestCode the custom code used for asynch result id
     */
    public static void requestRunTimePermission(Activity activity,
                                                String[] permTypes,
                                                int requestCode) {

        // The result is delivered asynchronously to the activity's onRequestPermissionsResult,
        // under requestCode.
        ActivityCompat.requestPermissions(activity,
                permTypes,
                requestCode);
    }

    /**
     * Check if context has required permissions
     * @param c context
     * @param permissions string of permissions
     * @return whether the activity is granted the expected permissions
     */
    public static boolean hasPermission(Activity c, String[] permissions) {
        for (String perm : permissions) {
            if (ContextCompat.checkSelfPermission(c, perm) != PackageManager.PERMISSION_GRANTED)
                return false;
        }

        return true;
    }

    /**
     * DESCRIPTION:
     * Request permissions only when there is a need for it
     * @param activity
     */
    public static void getPermissions(Activity activity, String[] permissions, int requestCode) {
        // The request is only made when at least one permission is missing. The whole array is
        // requested, including permissions already granted.
        if (!hasPermission(activity, permissions)) {
            requestRunTimePermission(activity,
                    permissions,
                    requestCode);
        }
    }

    // Enum to help organize permission types and keep them within their groups
    public enum PermissionType {
        Camera(Manifest.permission.CAMERA),
        GoogleMap("com.google.android.providers.gsf.permission.READ_GSERVICES"),
        OnlineMapOrGPS(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
        /**
         * The beacon group includes coarse location, because BLE scanning needs a location
         * permission to be granted.
         */
        Beacons(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.ACCESS_COARSE_LOCATION),
        GCMNotifications("com.google.android.c2dm.permission.RECEIVE", PACKAGE_NAME_PLACEHOLDER + ".permission.C2D_MESSAGE"),
        Alerts(Manifest.permission.BROADCAST_STICKY);

        /**
         * The array is shared and handed out directly by getPermissions, so callers must not
         * modify it.
         */
        private final String[] permissions;

        PermissionType(String... permissions) {
            this.permissions = permissions;
        }

        public String[] getPermissions() {
            return permissions;
        }
    }
}
