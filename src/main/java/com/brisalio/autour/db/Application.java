/*
 * Holds the app-wide settings and pack list read from JSON, and stores and loads that JSON in the
 * local application table. Settings are boxed, so an absent key stays null, and each @JsonIgnore
 * accessor substitutes its own default. setCurrent turns the instance back into a JSON tree,
 * replaces the table's contents with it inside one transaction and stamps two preference
 * timestamps; getCurrent reads the newest row and rebuilds an Application from it. All three
 * static entry points synchronize on the class, so they never run at the same time.
 */
package com.brisalio.autour.db;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.brisalio.autour.Autour;
import com.brisalio.autour.AutourApplication;
import com.brisalio.component.GeoUtil;
import com.brisalio.util.TristanLogger;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;

public class Application {
    /**
     * JSON shape for gps_center_on: an object with latitude and longitude.
     */
    private static class LatLong {
        public double latitude;
        public double longitude;
    };

    @JsonProperty private Boolean backup;
    @JsonProperty private Boolean update_on_start_charge;
    @JsonProperty private Boolean update_on_stop_charge;
    @JsonProperty private String update_period_when_charging;
    @JsonProperty private String update_period_when_not_charging;
    @JsonProperty private Boolean update_on_startup;
    @JsonProperty private Boolean update_on_resume;
    @JsonProperty private Boolean receive_app_alerts;
    @JsonProperty private Boolean receive_push_notifications;
    @JsonProperty private Boolean show_alerts_on_unplug;
    @JsonProperty private String notifications;

    @JsonProperty private Boolean cache_all;
    @JsonProperty private Boolean force_language_selection;
    @JsonProperty private Boolean sharing;
    @JsonProperty private Boolean scrapbook;
    @JsonProperty private Boolean ads;
    @JsonProperty private Boolean zoom;
    @JsonProperty private Boolean free_iap;
    @JsonProperty private Boolean links;
    @JsonProperty private Boolean disabled;
    @JsonProperty private Boolean auto_update;
    @JsonProperty private Boolean show_hidden;
    @JsonProperty private LatLong gps_center_on;

    @JsonProperty private Boolean rental;
    @JsonProperty private Boolean head;
    @JsonProperty private String provisioning;
    @JsonProperty private Long snapshot;
    @JsonProperty private Boolean staging;
    @JsonProperty private Boolean posts_headers;
    @JsonProperty private String dev_flag;

    @JsonProperty private List<Pack> packs;

    /**
     * Arbitrary nested values under "application", carried through deserialization and back out
     * again by setCurrent.
     */
    @JsonProperty private Map<String, Object> application;

    /**
     * From here to getDevFlag a missing setting reads as a default: links, sharing, scrapbook,
     * ads, zoom, app alerts, push notifications, update on startup and update on start of charging
     * default to true, the other flags to false, the strings to "" and both update periods to
     * "60".
     */
    @JsonIgnore public boolean shouldAutoUpdate() { return (auto_update != null) ? auto_update.booleanValue() : false; }
    @JsonIgnore public boolean shouldBackup() { return (backup != null) ? backup.booleanValue() : false; }
    @JsonIgnore public boolean shouldCacheAll() { return (cache_all != null) ? cache_all.booleanValue() : false; }

    @JsonIgnore
    public boolean shouldForceLanguageSelection() {
        // True when either the bundled config forces language selection or this record's flag is
        // set; a null flag counts as not set.
        return AutourApplication.getInstance().getApp().getConfig().forceLanguageSelection() || (force_language_selection != null && force_language_selection);
    }
    @JsonIgnore public boolean canAccessHead() { return (head != null) ? head.booleanValue() : false; }
    @JsonIgnore public boolean canAccessStaging() { return (staging != null) ? staging.booleanValue() : false; }
    /**
     * Returns the raw value, so null means no custom snapshot was given.
     */
    @JsonIgnore public Long customSnapshotPointerUID() { return snapshot; }
    @JsonIgnore public boolean shouldPostHeaders() { return (posts_headers != null) ? posts_headers.booleanValue() : false; }

    @JsonIgnore
    public GeoUtil.Coordinate getGPSCenter() {
        if (gps_center_on == null)
            return null;
        return new GeoUtil.Coordinate(gps_center_on.latitude, gps_center_on.longitude);
    }

    @JsonIgnore public boolean isDisabled() { return (disabled != null) ? disabled.booleanValue() : false; }

    @JsonIgnore public boolean isFreeIAP() { return (free_iap != null) ? free_iap.booleanValue() : false; }
    @JsonIgnore public boolean isRental() { return (rental != null) ? rental.booleanValue() : false; }

    @JsonIgnore public boolean enableLinks() { return (links != null) ? links.booleanValue() : true; }
    @JsonIgnore public boolean enableSharing() { return (sharing != null) ? sharing.booleanValue() : true; }
    @JsonIgnore public boolean enableScrapbook() { return (scrapbook != null) ? scrapbook.booleanValue() : true; }
    @JsonIgnore public boolean enableAds() { return (ads != null) ? ads.booleanValue() : true; }
    @JsonIgnore public boolean enableZoom() { return (zoom != null) ? zoom.booleanValue() : true; }

    @JsonIgnore public boolean shouldReceiveAppAlerts() { return (receive_app_alerts != null) ? receive_app_alerts.booleanValue() : true; }
    @JsonIgnore public boolean shouldReceivePushNotifications() { return (receive_push_notifications != null) ? receive_push_notifications.booleanValue() : true; }
    @JsonIgnore public boolean showAlertsOnUnplug() { return (show_alerts_on_unplug != null) ? show_alerts_on_unplug.booleanValue() : false; }
    @JsonIgnore public String getNotificationEnvironment() { return (notifications != null) ? notifications : ""; }

    @JsonIgnore public boolean updateOnResume() { return (update_on_resume != null) ? update_on_resume.booleanValue() : false; }
    @JsonIgnore public boolean updateOnStartCharge() { return (update_on_start_charge != null) ? update_on_start_charge.booleanValue() : true; }
    @JsonIgnore public boolean updateOnStartup() { return (update_on_startup != null) ? update_on_startup.booleanValue() : true; }
    @JsonIgnore public boolean updateOnStopCharge() { return (update_on_stop_charge != null) ? update_on_stop_charge.booleanValue() : false; }
    @JsonIgnore public String updatePeriodWhenCharging() { return (update_period_when_charging != null) ? update_period_when_charging : "60"; }
    @JsonIgnore public String updatePeriodWhenNotCharging() { return (update_period_when_not_charging != null) ? update_period_when_not_charging : "60"; }

    @JsonIgnore public String getDevFlag() { return (dev_flag != null) ? dev_flag : ""; }


    @JsonIgnore
    public List<Pack> getJsonPacks() {
        return packs;
    }


    @JsonIgnore
    public List<Pack> lookupPacks() {
        // Each listed pack is only a reference here: Pack.lookupHash resolves it by hash, and
        // packs not found are dropped, so the result can be shorter than packs while keeping their
        // order.
        List<Pack> results = new ArrayList<Pack>(packs.size());

        // look up each listed pack by its hash, skipping those not found

        for (Pack pack: packs) {
            Pack lookedUpPack = Pack.lookupHash(pack.hash);
            if (lookedUpPack != null)
                results.add(lookedUpPack);
        }

        return results;
    }

    @JsonIgnore
    public Collection<String> availableLanguages() {
        // LinkedHashSet drops duplicates and keeps first-seen order: packs offering [en, fr] and
        // [fr, de] give [en, fr, de].
        Set<String> languages = new LinkedHashSet<String>();
        for (Pack pack: packs)
            languages.addAll(pack.availableLanguages());

        return languages;
    }

    /**
     * Serializes the JSON representation of this instance to the app's database
     */
    @JsonIgnore
    public void setCurrent() {
        // Built from the @JsonProperty fields, so the stored JSON holds the raw settings rather
        // than the defaults the accessors fill in.
        JsonNode node = Model.objectmapper.valueToTree(this);
        setCurrent(node);
    }

    /**
     * Sets the JSON representation of the current app to the app's database
     * @param node JSON representation of Applications
     */
    public synchronized static boolean setCurrent(JsonNode node) {
        // Opens a dedicated connection and closes it in finally whatever happens; the boolean
        // comes from the overload below.
        SQLiteDatabase db = Datastore.newConnection();
        try {
            return setCurrent(db, node);
        }
        finally {
            db.close();
        }
    }

    public synchronized static boolean setCurrent(SQLiteDatabase db, JsonNode node)
    {
        try {
            // The delete and the insert share one transaction: setTransactionSuccessful is reached
            // only after executeInsert, so if anything throws, endTransaction rolls both back and
            // the old row stays.
            db.beginTransaction();
            db.execSQL("DELETE FROM application;");
            SQLiteStatement statement = db.compileStatement("INSERT INTO application (raw_json, timestamp) VALUES (?, ?);");
            statement.bindString(1, node.toString());
            // Wall-clock milliseconds; getCurrent orders rows by this column, newest first.
            statement.bindLong(2, System.currentTimeMillis());
            statement.executeInsert();

            db.setTransactionSuccessful();
            return true;
        }
        catch (Exception e) {
            // The error is logged and the method falls through to return false.
            TristanLogger.error(e);
        }
        finally {
            if (db != null && db.inTransaction()) {
                db.endTransaction();
            }

            // Runs on success and on failure alike: both preference keys get the current local
            // time as day-month-year hours:minutes, written synchronously by commit.
            SharedPreferences prefs = Autour.getAndroidApplication().getSharedPreferences("com.brisalio.autour", Context.MODE_PRIVATE);
            String now = new SimpleDateFormat("dd-MM-yyyy HH:mm").format(new Date());
            // Resetting preferences for last snapshot and device update
            prefs.edit().putString("device_last_fetch_preference", now)
                    .putString("snapshot_last_check_preference", now)
                    .commit();
        }
        return false;
    }

    /**
     * Gets the current app configuration from the app's database. Does not use the remote
     * database from the server for the app's current configuration.
     *
     * @return Returns an {@link com.brisalio.autour.db.Application} instance of
     *         the current app.
     */
    public synchronized static Application getCurrent()
    {
        // Uses the shared connection, which this method does not close, unlike
        // setCurrent(JsonNode), which opens its own.
        SQLiteDatabase db = Datastore.sharedConnection();

        String sql = "SELECT raw_json FROM application ORDER BY timestamp DESC;";
        Cursor cursor = db.rawQuery(sql, null);

        try {
            // Only the first row, the one with the latest timestamp, is read; an empty table or a
            // null raw_json gives null.
            if (cursor.moveToFirst() && !cursor.isAfterLast() && !cursor.isNull(0)) {
                final String current = cursor.getString(0);
                try {
                    // A parse failure is logged and also ends in null.
                    return Model.objectmapper.readValue(current, Application.class);
                }
                catch (IOException e) {
                    TristanLogger.error(e);
                }
            }
        }
        catch (SQLException e) {
            TristanLogger.error(e);
        }
        finally {
            cursor.close();
        }
        return null;
    }
}
