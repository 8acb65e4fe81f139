/*
 * Fetches pending alerts from the server on a background task, picks the first one newer than the
 * stored last-shown ID that has text in the current language, sends it as a sticky broadcast, and
 * stores its ID so it is skipped on later calls. The last-shown ID lives in a preference, and
 * resetLastAlertID clears that preference file so earlier alerts can qualify again.
 */
package com.brisalio.soltatix.data;

import android.content.Context;
import android.content.Intent;

import com.google.common.base.Throwables;
import com.brisalio.soltatix.activity.InAppAlertActivity;
import com.brisalio.autour.Autour;
import com.brisalio.autour.AutourActivityBase;
import com.brisalio.autour.db.Application;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Model;
import com.brisalio.util.Debug;
import com.brisalio.util.Preferences;
import com.brisalio.util.Services;
import com.brisalio.util.Threading;

import java.io.IOException;
import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public abstract class InAppAlerts {
    /**
     * Show an alert if one is available from the server
     */
    public static void popAlert(final Context context) {
        // Returns early, with no network call, when there is no current application or when it
        // does not take alerts.
        if ((Application.getCurrent() == null) || (!Application.getCurrent().shouldReceiveAppAlerts()))
            return;

        // The fetch runs through Threading.submitFor keyed on this class instead of on the
        // caller's thread, so the network request does not block the caller.
        Threading.submitFor(InAppAlerts.class, new Threading.Task<Class<InAppAlerts>>() {
            @Override
            public void run(Class<InAppAlerts> key) {
                try {
                    // e.g. <server address>/api/3.0/a/<application id>/n?environment=production
                    String endpoint = String.format(Locale.US, AutourActivityBase.getConfig().getServerAddress() + "/api/3.0/a/%s/n", AutourActivityBase.getConfig().getApplicationId());
                    // When the device has no notification environment, the endpoint is used
                    // without the environment query.
                    String env = Datastore.get_active_device().get_notification_environment();

                    if (env != null)
                        endpoint += "?environment=" + env;

                    // Fetch the alerts
                    Services.Response response = Services.get(endpoint);
                    if (!response.isSuccess()) {
                        Debug.error(response.toString());
                        return;
                    }

                    String responseBody = response.getBody();

                    // The last ID is read once before the loop, so all alerts in this response are
                    // compared against the same value.
                    int lastAlert = InAppAlerts.getLastAlertID();

                    // Parse the alerts and iterate through them until we find an alert with ID > last alert ID
                    List<AlertContainer.Alert> pendingAlerts = Model.objectmapper.readValue(responseBody, AlertContainer.class).data;

                    Debug.print("Pending alerts: " + pendingAlerts.size() + ", last alert ID: " + lastAlert);

                    // Alerts are checked in server order and at most one is shown per call; e.g.
                    // with last ID 5 and alerts 3, 7, 9, where 7 lacks the current language, 3 and
                    // 7 are skipped and 9 is shown, after which 7 stays below the stored ID.
                    for (AlertContainer.Alert alert : pendingAlerts) {
                        if (alert.id <= lastAlert) {
                            Debug.print("Ignoring pending alert id: " + alert.id + " <= last alert ID: " + lastAlert);
                            continue;
                        }

                        if (!alert.i18n.containsKey(Datastore.get_language())) {
                            Debug.print("Ignoring pending alert id: " + alert.id + " " + Datastore.get_language() + " is not available");
                            continue;
                        }

                        Debug.print("Showing pending alert: " + alert);

                        InAppAlerts.showAlert(context, alert);
                        return;
                    }
                } catch (IOException e) {
                    // Rethrows the IOException wrapped in an unchecked exception, since run()
                    // cannot declare a checked exception.
                    Throwables.propagate(e);
                }
            }
        });
    }

    private static void showAlert(Context context, AlertContainer.Alert alert) {
        Intent alertIntent = new Intent(InAppAlertActivity.ACTION)
                .putExtra("alert", alert);

        // The entry for the current language is known to exist because popAlert checks for it
        // first.
        Debug.print("Broadcasting alert: " + alert.i18n.get(Datastore.get_language()).text);
        // A sticky broadcast stays in place after it is sent, so a receiver registered later still
        // gets this alert.
        context.sendStickyBroadcast(alertIntent);

        Debug.print("Setting last alert to: " + alert.id);
        // The ID is stored only after the broadcast has been sent.
        InAppAlerts.setLastAlertID(alert.id);
    }

    public static void resetLastAlertID(Context context) {
        context.getSharedPreferences(InAppAlerts.Pref.class.getCanonicalName(), Context.MODE_PRIVATE).edit().clear().commit();
    }

    // Alerts maintain a last shown alert ID pref
    interface Pref {
        void lastID(int id);

        int lastID();
    }

    /**
     * Built when the class is first loaded, using the application from Autour.
     */
    private static final Pref pref = Preferences.create(Pref.class, Autour.getAndroidApplication());

    public static void setLastAlertID(int id) {
        pref.lastID(id);
    }

    public static int getLastAlertID() {
        return pref.lastID();
    }

    public static class AlertContainer implements Serializable {
        public List<Alert> data;

        public static class Alert implements Serializable {
            public int id;
            public Date date_expires;

            /**
             * Keyed by the same language code that Datastore.get_language returns, as popAlert's
             * lookup requires.
             */
            public Map<String, LocalizedAlert> i18n;

            public static class LocalizedAlert implements Serializable {
                public String text;
                public String href;
            }
        }
    }
}
