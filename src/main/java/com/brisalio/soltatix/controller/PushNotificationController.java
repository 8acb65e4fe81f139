/*
 * Keeps the app's push-notification state in one private SharedPreferences file named after the
 * site identifier: the GCM registration ID with the app version it was saved under, and the user
 * and channel binding. registerGCMInBackground registers with GCM off the main thread and reports
 * the ID through sendToBackend. It stores the ID only if the server accepts it, and
 * getRegistrationId returns it only while the app version is unchanged. sendNotification turns an
 * incoming push intent into a status-bar notification and may also show an in-app alert.
 * startActivity brings an activity to the front.
 */
package com.brisalio.soltatix.controller;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.common.base.Strings;
import com.brisalio.soltatix.R;
import com.brisalio.soltatix.activity.ActivityBase;
import com.brisalio.soltatix.activity.HomeActivity;
import com.brisalio.soltatix.data.InAppAlerts;
import com.brisalio.soltatix.data.PermissionUtil;
import com.brisalio.soltatix.services.NotificationIntentService;
import com.brisalio.autour.Autour;
import com.brisalio.autour.AutourActivityBase;
import com.brisalio.util.Debug;
import com.brisalio.util.Platform;
import com.brisalio.util.Services;
import com.brisalio.util.TristanLogger;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class PushNotificationController {
    public final static String PLATFORM = "android/release";
    public final static String EXTRA_ALERT = "alert";
    /**
     * Counter for notification IDs, so each posted notification gets its own ID and does not
     * replace an earlier one; it starts from zero again in each new process.
     */
    private static int id = 0;

    public final static String REG_ID = "registration_id";
    public final static String CHANNEL_ID = "channel_id";
    public final static String USER_ID = "user_id";
    private static final String APP_VERSION = "appVersion";

    /**
     * Every key this class uses lives in this one file. Its name follows the configured site
     * identifier, so a different identifier reads a separate set of values.
     */
    public static SharedPreferences getPreferences(Context context) {
        Debug.print("Class Name:" + AutourActivityBase.getConfig().getSiteIdentifier());
        return context.getSharedPreferences(AutourActivityBase.getConfig().getSiteIdentifier(), Context.MODE_PRIVATE);
    }

    /**
     * Compares both stored values without regard to case. When nothing is stored,
     * equalsIgnoreCase(null) gives false. Both arguments must be non-null.
     */
    public static boolean hasBind(Context context, String userId, String channelId) {
        SharedPreferences preferences = getPreferences(context);
        String oldUserId = preferences.getString(USER_ID, null);
        String oldChannelId = preferences.getString(CHANNEL_ID, null);
        return userId.equalsIgnoreCase(oldUserId) && channelId.equalsIgnoreCase(oldChannelId);
    }

    public static void setBind(Context context, String userId, String channelId) {
        SharedPreferences.Editor preferences = getPreferences(context).edit();
        preferences.putString(USER_ID, userId);
        preferences.putString(CHANNEL_ID, channelId);
        // Saves the app version with the binding, using the same key that getRegistrationId
        // checks, only when no registration ID is stored, so a stored ID keeps its own version.
        if (getPreferences(context).getString(REG_ID, "").isEmpty()) {
            preferences.putInt(APP_VERSION, getAppVersion(context));
        }
        preferences.apply();
    }

    /**
     * Clears the whole preferences file, so the registration ID and its saved version are removed
     * too, not only the binding.
     */
    public static void clearBind(Context context) {
        getPreferences(context).edit().clear().apply();
    }

    /**
     * Registration and the server call run in an AsyncTask's background method, because both block
     * on the network.
     */
    public static void registerGCMInBackground(final Context context) {
        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {
                String msg = "";
                try {
                    GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
                    String regId = gcm.register(AutourActivityBase.getConfig().getGCMSenderId());
                    msg = "Device registered, registration ID=" + regId;
                    // Only an ID the server accepted is saved. On failure nothing is stored, so
                    // getRegistrationId keeps returning an empty string.
                    boolean success = sendToBackend(AutourActivityBase.getConfig().getApplicationId(), regId);
                    if (success) {
                        setRegistrationId(context, regId);
                    }
                    Debug.print(msg);
                } catch (IOException ex) {
                    msg = "Error :" + ex.getMessage();
                }
                return msg;
            }
        }.execute(null, null, null);
    }

    /**
     * The keys fill the URL placeholders in order. The first goes into the segment after /a/, and
     * each further key adds a "/%s" segment after /n/d. With two keys, such as application ID and
     * registration ID, the format ends in "/a/%s/n/d/%s". With no keys, Strings.repeat gets a
     * count of -1 and throws; that is caught as a RuntimeException and the method returns false.
     */
    public static boolean sendToBackend(Object... keys) {
        try {
            String format = AutourActivityBase.getConfig().getServerAddress() + "/api/3.0/a/%s/n/d" + Strings.repeat("/%s", keys.length-1);
            JSONObject json = new JSONObject()
                    .put("platform", PLATFORM)
                    .put("name", Platform.getDeviceID());
            // The body names the platform and this device's ID. The result is true only when the
            // response reports success.
            return Services.put(json, format, keys).isSuccess();

        } catch (JSONException e) {
            TristanLogger.error(e);
        } catch (RuntimeException e) {
            TristanLogger.error(e);
        }

        return false;
    }

    /**
     * Pops up a status bar notification for the given push intent.
     */
    public static void sendNotification(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        // A push intent without extras produces no notification.
        if (extras == null) {
            return;
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setAutoCancel(true);
        builder.setSmallIcon(R.drawable.icon);
        builder.setContentTitle(context.getResources().getString(R.string.app_name));
        String message = intent.getStringExtra(EXTRA_ALERT);
        builder.setContentText(message);
        builder.setDefaults(Notification.DEFAULT_ALL);
        // 3. Create Notification
        Intent launchIntent = new Intent(context, NotificationIntentService.class);
        // Tapping the notification starts NotificationIntentService rather than an activity.
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, launchIntent, 0);
        builder.setContentIntent(pendingIntent);

        // 4. Send Notification
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(id++, builder.build());

        // The in-app alert is shown only when the application object exists and the Alerts
        // permission is granted.
        if (Autour.getAndroidApplication() != null && PermissionUtil.checkSelfPermissions(context, PermissionUtil.PermissionType.Alerts))
            InAppAlerts.popAlert(context);
    }

    /**
     * Returns the installed package's versionCode. A missing package is wrapped in an unchecked
     * exception, so callers see no checked exception.
     */
    public static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().
                    getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    public static String getRegistrationId(Context context) {
        SharedPreferences prefs = getPreferences(context);
        String registrationId = prefs.getString(REG_ID, "");
        if (registrationId.isEmpty()) {
            Debug.print("Registration not found.");
            return "";
        }
        // A registration ID stored by a different app version is not used.
        int registeredVersion = prefs.getInt(APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            Debug.print("App version changed.");
            return "";
        }
        Debug.print("Registration Id already exist: " + registrationId);
        return registrationId;
    }

    /**
     * Saves the ID together with the current version, which getRegistrationId later compares
     * against. apply writes to disk asynchronously.
     */
    public static void setRegistrationId(Context context, String regId) {
        SharedPreferences prefs = getPreferences(context);
        int appVersion = getAppVersion(context);
        Debug.print("Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(REG_ID, regId);
        editor.putInt(APP_VERSION, appVersion);
        editor.apply();
    }

    /**
     * Start RootActivity or Autour Activity, depending on current activity
     */
    public static void startActivity(Context context) {
        Activity activity = ActivityBase.getActivity();
        Intent intent;
        // Inside this branch activity is non-null, so the intent targets the current activity's
        // class and the ternaries always choose NEW_TASK, SINGLE_TOP and RESET_TASK_IF_NEEDED.
        // NEW_TASK is needed because context may not be an activity.
        if (activity != null) {
            Class<?> rootActivity = activity != null ? activity.getClass() : HomeActivity.class;
            intent = new Intent(context, rootActivity);
            int flags = activity == null ? Intent.FLAG_ACTIVITY_CLEAR_TOP : Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED;
            intent.setFlags(flags);
        } else {
            // With no current activity, Autour is started explicitly by component and launcher
            // category, with the same flags as the other branch.
            intent = new Intent(context, Autour.class);
            intent.setComponent(new ComponentName(context.getPackageName(),
                    Autour.class.getName()));
            int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED;
            intent.setFlags(flags);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
        }
        context.startActivity(intent);
    }
}
