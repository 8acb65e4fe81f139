/*
 * Keeps the app's content and local state in one shared SQLite database held in static fields, and
 * turns stored JSON rows back into model objects. start() may unpack a packaged snapshot zip,
 * opens or rebuilds the database, loads the active site and snapshot, applies pending patches and
 * then starts the lookup index. Content lives in the version table as JSON keyed by (id,
 * version_id). Most readers only return rows whose (id, version) is in the active snapshot, as
 * answered by the separate SnapshotEntryTable and the cached purchased tags. Writers that batch
 * inserts use a Datastore instance, whose put_version statement and LookupHandler must be released
 * with finish().
 */
package com.brisalio.autour.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;
import android.util.Log;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Supplier;
import com.google.common.collect.AbstractIterator;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.io.ByteStreams;
import com.brisalio.autour.Autour;
import com.brisalio.autour.AutourApplication;
import com.brisalio.autour.FullTextSearch;
import com.brisalio.util.BasicEvent;
import com.brisalio.util.Debug;
import com.brisalio.util.JSON;
import com.brisalio.util.Platform;
import com.brisalio.util.Preferences;
import com.brisalio.util.StringUtils;
import com.brisalio.util.TagParser;
import com.brisalio.util.TristanLogger;
import com.brisalio.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.annotation.Nullable;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;
import org.codehaus.jackson.type.TypeReference;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most members are static and work on the shared db field, so start() must have run before any
 * query; calling them earlier dereferences a null database. The transaction helpers, put_version,
 * finish and clean_non_active are instance members, but they still use the same static connection.
 */
@SuppressWarnings( { "ConstantConditions", "deprecation", "WeakerAccess" })
public class Datastore
{
    /** Debug */
    private static final boolean DEBUG_DATASTORE = false;

    /** The database schema */
    private static final int DB_VERSION = 17;

    /** The database name */
    private static final String DATABASE_NAME = "autourDB";

    /** Whether to execute SQL queries in transactions */
    private static final boolean TRANSACTIONS_ENABLED = true;

    // lookup field names
    public static final String K_LOOKUP_ANNOTATION_MAP = "map";
    // Field names under which LookupHandler indexes values taken from a model's JSON. They are
    // used both when the extractors are registered in the static block and when lookups are run.
    public static final String K_LOOKUP_FILE_LANGUAGE = "content_language";
    public static final String K_LOOKUP_FILE_ORIGINAL = "original_file_id";
    public static final String K_LOOKUP_STOP_CODE = "code";
    public static final String K_LOOKUP_STOP_MAP = "map";
    public static final String K_LOOKUP_STOP_TOUR = "stops";

    /** The shared database helper instance */
    private static DatastoreOpenHelper dbhelper;

    /** A static reference to the shared DB */
    private static SQLiteDatabase db;

    /** Filename for the snapshot entry table db file */
    private static final String SNAPSHOT_ENTRY_FILENAME = ".snapshot_entry_table"; //custom table
    // Created lazily by open() and kept across close()/open() cycles. It holds snapshot membership
    // outside the SQLite database, so it must be opened before the helper triggers onUpgrade,
    // which reads it.
    private static SnapshotEntryTable snapshot_entry_table = null;


    // UID type names for registered model classes

    private static final Map <Class <? extends VersionedModel>, String> typeNameDefaults = Maps.newHashMap ();
    // Entries here are added to the builder after the defaults when typeNames() rebuilds the
    // merged map.
    private static final Map <Class <? extends VersionedModel>, String> typeNameOverrides = Maps.newHashMap ();

    // Merged cache of defaults and overrides; null means stale. Each register call resets it, so
    // the next typeNames() call rebuilds it.
    private static ImmutableMap <Class <? extends VersionedModel>, String> typeNames;

    // Primary data tables (linked from a site)

    static
    {
        // Each registration maps a model class to the string stored in version.type. typeFor and
        // typeForNamed reverse this map, so the strings must match what the content feed writes
        // into the type field.
        registerTypeName ("tour", new TypeReference <Tour> () {});
        registerTypeName ("stop", new TypeReference <Stop> () {});
        registerTypeName ("artworkv2", new TypeReference <Artwork> () {});
        registerTypeName ("artistv2", new TypeReference <Artist> () {});
        registerTypeName ("videostop", new TypeReference <VideoStop> () {});
        registerTypeName ("parcel", new TypeReference <Parcel> () {});
        registerTypeName ("map", new TypeReference <SiteMap> () {});
        registerTypeName ("stop_group", new TypeReference <StopGroup> () {});

        // Internal, anonymous data tables needed for data management

        registerTypeName ("file", new TypeReference <FileVersion> () {});

        registerTypeName ("map", new TypeReference <SiteMap> () {});
        registerTypeName ("annotation", new TypeReference <Annotation> () {});
        registerTypeName ("beacon", new TypeReference <AutourBeacon> () {});

        // Indexes stops by a normalized code, so a lookup for " 007" finds a stop stored as "7".
        // lookupStopByCode and lookupStopsByCode run the same stripCodeZeros before they query.
        LookupHandler.registerExtractor ("stop", "code", new LookupHandler.IFieldExtractor ()
        {
            @Nullable
            @Override
            public List <String> getValuesForField (JSONObject obj, String field) throws JSONException
            {
                String code = obj.getString ("code");
                if (code != null)
                {
                    // Trace: "0042" becomes "42" and "000" becomes "0". A code that is blank after
                    // trimming becomes "", and no lookup value is then produced.
                    code = stripCodeZeros (code);
                    if (code.length () > 0)
                        return ImmutableList.of (code);
                }
                return null;
            }

            @Override
            public int getFieldVersion (String field)
            {
                return 3;
            }
        });

        // The index runs from stop id to tour: each stop id listed in the tour's JSON becomes a
        // lookup value, which tourFromStopId and toursFromStopId later query.
        LookupHandler.registerExtractor ("tour", "stops", new LookupHandler.IFieldExtractor ()
        {
            @Override
            public List <String> getValuesForField (JSONObject obj, String field) throws JSONException
            {
                // Tours are special and contain JSON arrays of Stop IDs, not the other way around
                JSONArray json_array = obj.getJSONArray ("stops");
                List <String> stops = new ArrayList <String> (json_array.length ());
                for (int i = 0; i < json_array.length (); ++i)
                {
                    // optLong falls back to 0 for entries that cannot be read as a number, and
                    // those are dropped. Trace: [12, "x", 0, 34] yields ["12", "34"].
                    long stop_id = json_array.optLong (i, 0);
                    if (stop_id != 0)
                        stops.add ("" + stop_id);
                }
                return (stops);
            }

            @Override
            public int getFieldVersion (String field)
            {
                return 0;
            }
        });

        // Indexes files by their trimmed content language. clean_non_active queries this field to
        // find localized copies that do not match the current language.
        LookupHandler.registerExtractor ("file", K_LOOKUP_FILE_LANGUAGE, new LookupHandler.IFieldExtractor ()
        {
            @Override
            public List <String> getValuesForField (JSONObject obj, String field) throws JSONException
            {
                String language = obj.getString (K_LOOKUP_FILE_LANGUAGE);
                if ((language != null) && (language.trim ().length () > 0))
                    return ImmutableList.of (language.trim ());
                return (null);
            }

            @Override
            public int getFieldVersion (String field)
            {
                return 0;
            }
        });

        // Links derived files to the file they were made from. associatedFileIDs looks up this
        // field to find alternatives for an original file id. Ids of zero or below produce no
        // entry.
        LookupHandler.registerExtractor ("file", K_LOOKUP_FILE_ORIGINAL, new LookupHandler.IFieldExtractor ()
        {
            @Override
            public List <String> getValuesForField (JSONObject obj, String field) throws JSONException
            {
                long orig_file_id = obj.optLong (K_LOOKUP_FILE_ORIGINAL, 0);
                if (orig_file_id > 0)
                    return ImmutableList.of ("" + orig_file_id);
                return (null);
            }

            @Override
            public int getFieldVersion (String field)
            {
                return 0;
            }
        });

        // Lets get_annotations_by_map find annotations by the trimmed map value. Blank values are
        // not indexed.
        LookupHandler.registerExtractor ("annotation", K_LOOKUP_ANNOTATION_MAP, new LookupHandler.IFieldExtractor ()
        {
            @Override
            public List <String> getValuesForField (JSONObject obj, String field) throws JSONException
            {
                String map_name = obj.getString (K_LOOKUP_ANNOTATION_MAP);
                if ((map_name != null) && (map_name.trim ().length () > 0))
                    return ImmutableList.of (map_name.trim ());
                return (null);
            }

            @Override
            public int getFieldVersion (String field)
            {
                return 0;
            }
        });
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////
    static void prime(SQLiteDatabase db, boolean initial)
    {
        // Runs on each open, not only at creation. Every statement is CREATE ... IF NOT EXISTS or
        // DROP ... IF EXISTS, so running it again is harmless, and the leftover tables are dropped
        // on every open.
        db_upgrade_17_create_tables(db);

        db.execSQL (
            "CREATE TABLE IF NOT EXISTS device (" +
                "device_id, " +
                "tags" + //internal use tags
            ")");

        db.execSQL (
            "CREATE TABLE IF NOT EXISTS site" +
            "(" +
            "id INTEGER, " +
            "version_id INTEGER, " +

            "name TEXT, " +
            "tags TEXT, " +

            "staging_id INTEGER, " +
            "staging_id_min INTEGER, " +

            "production_id INTEGER, " +
            "production_id_min INTEGER, " +

            "min_version TEXT" + // for forced update
            ")");

        db.execSQL (
            "CREATE TABLE IF NOT EXISTS application_configuration " +
            "(" +
            "id INTEGER, " +
            "version_id INTEGER, " +

            "tags TEXT, " +

            "languages TEXT, " +

            "home_link TEXT, " +
            "home_link_tablet TEXT" +

            ")");

        db.execSQL (
            "CREATE TABLE IF NOT EXISTS  snapshot " +
            "(" +
                "bundle_id INTEGER, "+
                "configuration_id INTEGER, " +
                "configuration_version_id INTEGER, " +

                "language TEXT, " +

                "state INTEGER, " + // 0 uninitialized, 1 ready to download, 2 actively downloading, 3 complete
                "num_items INTEGER, " + // to know when complete

                "PRIMARY KEY (bundle_id)" +
            ")");

        db.execSQL (
            "CREATE TABLE IF NOT EXISTS  store " +
            "(" +
                "key TEXT PRIMARY KEY, " +
                "value TEXT" +
            ")");

        db.execSQL (
            "CREATE TABLE IF NOT EXISTS state " +
            "(" +
                "site_id INTEGER, " +
                "snapshot_id INTEGER, " +
                "version INTEGER" +
            ")");

        // Only a fresh database gets its single state row. get_active_site, get_active_snapshot
        // and open() all read the first row of this table, and the update methods change every row
        // in it.
        if (initial)
        {
            db.execSQL (String.format (Locale.US,
                "INSERT INTO state (site_id, snapshot_id, version) VALUES (0, 0, %d)",
                DB_VERSION));
        }

        db.execSQL (
            "CREATE TABLE IF NOT EXISTS version (" +
                "id INTEGER, " +
                "version_id INTEGER, " +

                "type TEXT, " +
                "name TEXT, " +
                "tags TEXT, " +
                "content TEXT, " +

                "PRIMARY KEY(id, version_id)" +
            ");");

        db.execSQL (
            "CREATE INDEX IF NOT EXISTS idx_version ON version(id, version_id);" );

        db.execSQL (
            "CREATE INDEX IF NOT EXISTS idx_version_type ON version(type);" );

        db.execSQL (
            "CREATE INDEX IF NOT EXISTS idx_version_name ON version(name)" );

        db.execSQL (
            "CREATE TABLE IF NOT EXISTS purchased_tags " +
            "(tag TEXT PRIMARY KEY, " +
                "state INTEGER)");

        // remove tables left over from older schemas
        db.execSQL ("DROP TABLE IF EXISTS file");
        // These legacy tables are dropped after the current tables exist. File and annotation
        // metadata now live as JSON rows in the version table, with indexing done by
        // LookupHandler.
        db.execSQL ("DROP TABLE IF EXISTS map");
        db.execSQL ("DROP TABLE IF EXISTS map_i18n");
        db.execSQL ("DROP TABLE IF EXISTS annotation");
        db.execSQL ("DROP TABLE IF EXISTS annotation_i18n");
    }

    // Shared by prime() and the 16-to-17 migration, so the migration can insert into pack, bundle
    // and bundle_entry before onOpen would create them.
    private static void db_upgrade_17_create_tables (SQLiteDatabase db)
    {
        db.execSQL (
            "CREATE TABLE IF NOT EXISTS application (" +
                "raw_json TEXT, " +
                "timestamp INTEGER)");

        db.execSQL (
            "CREATE TABLE IF NOT EXISTS pack (" +
                "pack_id INTEGER PRIMARY KEY, " +
                "name TEXT, " +
                "hash TEXT, " +
                "raw_json TEXT, " +
                "active INTEGER)");

        db.execSQL (
            "CREATE TABLE IF NOT EXISTS bundle (" +
                "bundle_id INTEGER PRIMARY KEY, " +
                "bundle_hash TEXT, " +
                "name TEXT, " +
                "raw_json TEXT, " +
                "pack_id INTEGER, " +
                "required INTEGER, " +
                "bundle_url TEXT, " +
                "complete INTEGER, " +
                "fetched INTEGER)");

        db.execSQL (
            "CREATE TABLE IF NOT EXISTS bundle_entry (" +
                "bundle_id INTEGER, " +
                "id INTEGER, " +
                "version_id INTEGER)");
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////
    /**
     * SQLiteOpenHelper used to create and manage the database.
     */
    private static class DatastoreOpenHelper extends SQLiteOpenHelper
    {
        private final Context context;

        /**
         * The version passed to the superclass is DB_VERSION, so SQLiteOpenHelper calls onUpgrade
         * when the file's stored user version is lower.
         */
        DatastoreOpenHelper (Context context)
        {
            super (context, DATABASE_NAME, null , DB_VERSION);
            this.context = context;
        }

        @Override
        public void onCreate (SQLiteDatabase db)
        {
            // The initial flag makes prime insert the state row with version DB_VERSION. open()
            // compares that value against DB_VERSION after the helper returns.
            prime (db, true);
        }

        @Override
        public void onOpen (SQLiteDatabase db)
        {
            // The platform calls onOpen after onCreate or onUpgrade as well, so prime runs with
            // initial false even on a brand-new database. Its statements are idempotent, so this
            // is harmless.
            prime (db, false);
        }

        @Override
        public void onUpgrade (SQLiteDatabase db, int oldVersion, int newVersion)
        {
            // Only a 16-to-17 step is migrated. For any other pair, nothing is done here, and
            // open() later finds a state.version that differs from DB_VERSION and deletes the
            // database.
            if (oldVersion == 16 && newVersion == 17)
            {
                Cursor cursor;

                // get the active snapshot
                long site_id;
                // The local named site_id actually holds state.snapshot_id. It is used both to
                // find the legacy snapshot and as the new pack_id.
                cursor = db.rawQuery ("SELECT snapshot_id FROM state", null);
                try
                {
                    if (!cursor.moveToFirst ())
                        return;
                    site_id = cursor.getLong (0);
                }
                finally
                {
                    cursor.close ();
                }

                // fetch the snapshot
                Snapshot snapshot = get_legacy_snapshot (db, site_id);
                // Each early return leaves state.version at 16, so open() then wipes the database.
                // The migration therefore runs only for a snapshot in state 2, which the snapshot
                // table schema labels as actively downloading.
                if ((snapshot == null) || (snapshot.state != 2))
                    return;

                // get the application configuration
                String[] languages;
                cursor = db.rawQuery (
                    "SELECT languages FROM application_configuration WHERE id = ? AND version_id = ?",
                    new String[]
                    {
                        "" + snapshot.configuration_id,
                        "" + snapshot.configuration_version_id
                    });
                try
                {
                    if (!cursor.moveToFirst ())
                        return;
                    // The configuration stores languages as one comma-joined string, for example
                    // "en,fr" becoming {"en", "fr"}. These are copied into both the pack and the
                    // bundle JSON.
                    languages = cursor.getString (0).split (",");
                }
                finally
                {
                    cursor.close ();
                }

                // get device tags
                String tags;
                // A missing device row yields "", so every flag below falls back to its TagParser
                // default.
                cursor = db.rawQuery ("SELECT tags FROM device", null);
                if (cursor.moveToFirst ())
                    tags = cursor.getString (0);
                else
                    tags = "";
                cursor.close ();

                // perform the migration
                Datastore.db_upgrade_17_create_tables (db);
                // Everything from the device JSON to the final version bump is written in one
                // transaction. A failure before setTransactionSuccessful rolls all of it back and
                // leaves version 16 for open() to reset.
                db.beginTransaction ();
                try
                {
                    // device tag migration
                    TagParser tp = new TagParser ();
                    // Each boolean tag is turned into a JSON field of the device object that
                    // Application.setCurrent stores. Tags read with the extra true arguments take
                    // a different default when absent, but those defaults live in TagParser.
                    ObjectNode json_device = Model.objectmapper.createObjectNode ();
                    json_device.put ("backup", tp.boolValueForTag (tags, "backup"));
                    json_device.put ("cache_all", tp.boolValueForTag (tags, "cache_all"));
                    json_device.put ("disabled", tp.boolValueForTag (tags, "disabled"));
                    json_device.put ("rental", tp.boolValueForTag (tags, "rental"));
                    json_device.put ("force_language_selection",
                        tp.boolValueForTag (tags, "force_language_selection"));
                    json_device.put ("auto_update", tp.boolValueForTag (tags, "auto_update"));
                    json_device.put ("posts_headers", tp.boolValueForTag (tags, "posts_headers"));
                    json_device.put ("notifications", tp.valueForTag (tags, "notifications", ""));
                    json_device.put ("receive_push_notifications",
                        tp.boolValueForTag (tags, "receive_push_notifications", true, true));
                    json_device.put ("receive_app_alerts",
                        tp.boolValueForTag (tags, "receive_app_alerts", true, true));
                    json_device.put ("free_iap", tp.boolValueForTag (tags, "free_iap"));
                    json_device.put ("links", tp.boolValueForTag (tags, "links", true, true));
                    json_device.put ("zoom", tp.boolValueForTag (tags, "zoom", true, true));
                    json_device.put ("sharing", tp.boolValueForTag (tags, "sharing", true, true));
                    json_device.put ("show_alerts_on_unplug",
                        tp.boolValueForTag (tags, "show_alerts_on_unplug"));
                    json_device.put ("update_on_startup",
                        tp.boolValueForTag (tags, "update_on_startup", true, true));
                    json_device.put ("update_on_resume",
                        tp.boolValueForTag (tags, "update_on_resume"));
                    json_device.put ("update_on_start_charge",
                        tp.boolValueForTag (tags, "update_on_start_charge", true, true));
                    json_device.put ("update_on_stop_charge",
                        tp.boolValueForTag (tags, "update_on_stop_charge"));
                    json_device.put ("update_period_when_charging",
                        tp.valueForTag (tags, "update_period_when_charging", "60"));
                    json_device.put ("update_period_when_not_charging",
                        tp.valueForTag (tags, "update_period_when_not_charging", "60"));
                    json_device.put ("dev_flag", tp.valueForTag (tags, "dev_flag", ""));

                    // create a pack for the application
                    ObjectNode json_pack = json_device.putArray ("packs").addObject ();
                    // The pack and bundle built here are synthetic: fixed names and placeholder
                    // hashes identify migrated data, and the languages come from the old
                    // configuration.
                    json_pack.put ("hash", "fake pack migration hash");
                    json_pack.putObject ("i18n").putObject ("en").put ("admin_title", "Migration");
                    ArrayNode json_pack_languages = json_pack.putArray ("languages");
                    for (String language : languages)
                        json_pack_languages.add (language);
                    json_pack.put ("name", "db16-db17-migration");

                    // create a required bundle for the snapshot
                    ObjectNode json_bundle = json_pack.putArray ("required_bundles").addObject ();
                    json_bundle.put ("name", "db16-db17-migrated-snapshot");
                    json_bundle.put ("hash", "fake bundle migration hash");
                    json_bundle.put ("files", "mixed");
                    json_bundle.putArray ("languages").addAll (json_pack_languages);

                    // build the application and pack
                    Application.setCurrent (db, json_device);
                    // The pack row is active (1), and its id is the old snapshot id, so the bundle
                    // inserted next can point at it through pack_id.
                    db.execSQL (
                        "INSERT INTO pack (pack_id, name, hash, raw_json, active) VALUES (?, ?, ?, ?, 1)",
                        new Object[]
                        {
                            site_id,
                            json_pack.get ("name").getTextValue (),
                            json_pack.get ("hash").getTextValue (),
                            json_pack.toString ()
                        });

                    // build the bundle and bundle entries
                    SQLiteStatement stmt = db.compileStatement (
                        "INSERT INTO bundle (bundle_hash, name, raw_json, pack_id, required, bundle_url, complete, fetched) VALUES (?, ?, ?, ?, 1, \"\", 1, 1)");
                    // The bundle is marked required, complete and fetched with an empty URL, so
                    // the migrated content counts as already downloaded. Its generated row id
                    // becomes the bundle_id of every entry.
                    stmt.bindString (1, json_bundle.get ("hash").getTextValue ());
                    stmt.bindString (2, json_bundle.get ("name").getTextValue ());
                    stmt.bindString (3, json_bundle.toString ());
                    stmt.bindLong (4, site_id);
                    long bundle_id = stmt.executeInsert ();
                    // Each item of the legacy snapshot becomes a bundle_entry row. This relies on
                    // snapshot_entry_table having been opened before the helper was created, which
                    // open() guarantees.
                    for (SnapshotItem item : snapshot_entry_table.getSnapshotItems (site_id, 0, snapshot.item_count))
                        db.execSQL (
                            "INSERT INTO bundle_entry (id, version_id, bundle_id) VALUES (?, ?, ?)",
                            new Object[] { item.uid, item.version_id, bundle_id });

                    // done
                    db.execSQL ("UPDATE state SET version = 17");
                    // Bumping state.version inside the same transaction is what lets open() keep
                    // the migrated database instead of deleting it.
                    db.setTransactionSuccessful ();
                }
                finally
                {
                    db.endTransaction ();
                }
            }
        }

        public void delete ()
        {
            // The helper is closed before the file is deleted so no open handle keeps the old
            // database alive.
            close ();
            context.deleteDatabase (getDatabaseName ());
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////
    public void beginTransaction ()
    {
        // When TRANSACTIONS_ENABLED is false, all three transaction helpers do nothing and each
        // statement commits on its own.
        if (TRANSACTIONS_ENABLED)
        {
            db.beginTransaction ();
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////
    public void commitTransaction ()
    {
        if (TRANSACTIONS_ENABLED)
        {
            // Marking success before endTransaction makes the platform commit. rollbackTransaction
            // skips that step, so endTransaction discards the work instead.
            db.setTransactionSuccessful ();
            db.endTransaction ();
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////
    public void rollbackTransaction ()
    {
        if (TRANSACTIONS_ENABLED)
        {
            // Ending a transaction without setTransactionSuccessful makes the platform roll back
            // every change since beginTransaction.
            db.endTransaction ();
        }
    }

    public static SQLiteDatabase newConnection()
    {
        // A non-null db shows that start() has run. The new helper then opens its own connection
        // to the same file instead of sharing the static one.
        if (db != null)
            return new DatastoreOpenHelper(Autour.getAndroidApplication()).getWritableDatabase();
        else
            throw new RuntimeException("Cannot create new datastore DB connection before Datastore.start()");
    }

    public static SQLiteDatabase sharedConnection ()
    {
        return (db);
    }

    private static void open ()
    {
        // The table object is reused across reopen cycles, but open() is called each time to match
        // close().
        if (snapshot_entry_table == null)
            snapshot_entry_table = new SnapshotEntryTable (SNAPSHOT_ENTRY_FILENAME);
        snapshot_entry_table.open ();

        // getWritableDatabase may call onCreate or onUpgrade and then onOpen before returning.
        dbhelper = new DatastoreOpenHelper (AutourApplication.getInstance ());
        db = dbhelper.getWritableDatabase ();

        // check the version data
        int db_version = -1;
        // A missing state table or empty result throws, which is swallowed and leaves db_version
        // at -1. That forces the reset below.
        try
        {
            Cursor cursor = db.rawQuery ("SELECT version FROM state", null);
            cursor.moveToFirst ();
            db_version = cursor.getInt (0);
            cursor.close ();
        }
        catch (SQLiteException e) { }

        // Any mismatch, including the -1 from a failed read or a migration that returned early,
        // deletes the database file. A new helper then runs onCreate, so the database is rebuilt
        // empty with the current schema.
        if (db_version != DB_VERSION)
        {
            // db format changed, need to reset our on disk data
            db.close ();
            dbhelper.delete ();
            db = null;

            dbhelper = new DatastoreOpenHelper (AutourApplication.getInstance ());
            db = dbhelper.getWritableDatabase ();
        }
    }

    private static void close ()
    {
        // The shared connection is closed first, so later static calls fail until start() reopens
        // it.
        db.close ();
        db = null;

        dbhelper.close ();
        dbhelper = null;

        // The handlers started in start() are stopped here, and the snapshot entry table is closed
        // last.
        CollectionHandler.stop ();
        LookupHandler.stop ();
        snapshot_entry_table.close ();
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////
    // internal use

    private static long active_site = -1;
    // Both ids are lazily read caches of the state row; -1 means not loaded yet or last found
    // missing.
    private static long active_snapshot = -1;

    // The current content language, read by clean_non_active and by localized lookups. Access goes
    // through synchronized accessors.
    private static String language = "";

    /** Tag State Map identifies the state of the tags based on a built in enum
     Tags can be disabled, purchased, or fully downloaded */
    public enum TagState
    {
        DISABLED, // tag is disabled, there is no content that matches this tag
        PURCHASED, // tag has been purchased but the content is not downloaded
        FULLY_DOWNLOADED // tag is downloaded and purchased
    }

    // Holds the FULLY_DOWNLOADED tags from the purchased_tags table. set_tag_state resets it to
    // null so the next read queries again.
    private static ArrayList <String> purchasedTags = null; // cache for purchased tags
    /** Start the database. If the database is empty then load from the snapshot.
     The snapshot is a prepackaged file in assets, autour_snapshot.zip.
     We copy the files and database from it into our local files and database. */
    public static void start ()
    {
        // A non-null db makes start() a no-op, so it can be called more than once.
        if (db == null)
        {
            Context app = Autour.getAndroidApplication();

            // Unpacking only happens when the database file does not exist yet. Entries under
            // files/ go to app storage and entries under databases/ go to the database directory,
            // so open() finds a ready database.
            if (!app.getDatabasePath (DATABASE_NAME).exists ())
            {
                try
                {
                    Log.i ("Autour", "No Autour DB, unpacking snapshot.");

                    ZipInputStream zis = new ZipInputStream
                    (
                        app.getAssets ().open ("autour_snapshot.zip")
                    );
                    ZipEntry ze;
                    while ( (ze = zis.getNextEntry ()) != null)
                    {
                        File out = null;
                        // Entries outside the two prefixes, and directory entries, are skipped.
                        if (ze.getName ().startsWith ("files/") && !ze.isDirectory ())
                            out = Platform.getFile (ze.getName ());
                        else if (ze.getName ().startsWith ("databases/") && !ze.isDirectory ())
                            out = app.getDatabasePath (ze.getName ().replace ("databases/", ""));

                        if (out != null)
                        {
                            // Parent directories are created for nested entries. Each entry is
                            // copied from the zip stream until that entry ends, and the output is
                            // closed even if the copy fails.
                            out.getParentFile ().mkdirs ();
                            FileOutputStream os = new FileOutputStream (out);
                            try
                            {
                                ByteStreams.copy (zis, os);
                            }
                            finally
                            {
                                os.close ();
                            }
                        }
                    }
                }
                catch (FileNotFoundException fnfe)
                {
                }
                catch (IOException ioe)
                {
                    Log.w ("Snapshot", "Couldn't unpack snapshot", ioe);
                }
            }

            // open() may still discard the unpacked database if its state.version differs from
            // DB_VERSION.
            open ();

            // CollectionHandler gets the connection right after it opens, before patches run.
            CollectionHandler.start (db);

            // preload the active site and snapshot
            get_active_site ();
            get_active_snapshot ();

            // Patch bookkeeping lives in preferences, keyed by each patch's simple class name, not
            // in the database.
            DatastorePatch.Prefs prefs = Preferences.create (DatastorePatch.Prefs.class,
                AutourApplication.getInstance());

            // apply the patches which have not been applied
            for (DatastorePatch patch : DatastorePatch.PATCHES)
            {
                // A patch counts as applied only when apply() returns true. A patch that fails is
                // retried on the next start.
                if (!prefs.applied (false, patch.getClass ().getSimpleName ()))
                {
                    if (patch.apply ())
                        prefs.setApplied (true, patch.getClass ().getSimpleName ());
                }
            }

            // LookupHandler is started last, after all patches have run.
            LookupHandler.start (db);
        }
    }

    public static void stop ()
    {
        close ();
    }

    // parent-child associations

    /** Get the active site, or null if it is missing */
    @Nullable
    public static Site get_active_site ()
    {
        // The state row is read only when the cache is empty. Its site_id holds the site's
        // version_id, which is what set_active_site writes.
        if (active_site < 0)
        {
            Cursor cursor = db.rawQuery ("SELECT site_id FROM state", null);
            cursor.moveToFirst ();
            active_site = cursor.getLong (0);

            Debug.print ("get_active_site: " + active_site, false);

            cursor.close ();
        }

        // The local variable hides the static field, so the static cache is named through
        // Datastore below.
        Site active_site = get_site ( Datastore.active_site );

        Debug.print ("get_active_site() selected site_id " + Datastore.active_site + " site " + active_site, false);

        // Resetting to -1 makes the next call read the state row again instead of returning null
        // from cache.
        if (active_site == null)
        {
            Debug.print ("get_active_site missing: " + Datastore.active_site, false);
            Datastore.active_site = -1;
        }

        return (active_site);
    }

    /**
     * Get the active application configuration.
     */
    @Nullable
    public static ApplicationConfiguration get_active_application_configuration ()
    {
        Snapshot snapshot = get_active_snapshot ();
        return (snapshot == null) ? null :
            get_application_configuration (snapshot.configuration_id, snapshot.configuration_version_id);
    }

    @Nullable
    public static Snapshot get_active_snapshot ()
    {
        boolean fetched = false;
        // The fetched flag records that the id came fresh from the state row. The analytics event
        // below is only sent in that case.
        if (active_snapshot == -1)
        {
            Cursor cursor = db.rawQuery ("SELECT snapshot_id FROM state", null);
            cursor.moveToFirst ();
            active_snapshot = cursor.getLong (0);
            fetched = true;

            Debug.print ("get_active_snapshot: " + active_snapshot, false);

            cursor.close ();
        }

        // get_snapshot asks the snapshot entry table, not the legacy snapshot table. A snapshot
        // unknown there clears the cache.
        Snapshot snapshot = get_snapshot (active_snapshot);
        if (snapshot == null)
        {
            Debug.print ("get_active_snapshot missing: " + Datastore.active_snapshot, false);
            Datastore.active_snapshot = -1;
        }
        else
        if (fetched)
        {
            //send the snapshot information back to tristan logger
            TristanLogger.logEvent (BasicEvent.instant ("Loader", "0.Action", "Snapshot", "1.TRISTAN_SNAPSHOT.uid", snapshot.uid,
                                                        "2.TRISTAN_SNAPSHOT.state", snapshot.state, "TRISTAN_SNAPSHOT.language", snapshot.language));
        }

        return (snapshot);
    }

    public static Device get_active_device ()
    {
        // A new Device wrapper is built on each call around the current Application.
        return (new Device (Application.getCurrent ()));
    }

    public static synchronized String get_language ()
    {
        return language;
    }

    public static synchronized void set_language (String language)
    {
        Datastore.language = language;
    }

    public static void set_active_site (@Nullable Site site)
    {
        if (site == null)
            return;

        ContentValues values = new ContentValues (1);
        // The site's version_id, not its uid, is stored and cached. get_site looks sites up by
        // version_id for the same reason.
        values.put ("site_id", site.version_id);
        db.update ("state", values, null, null);

        active_site = site.version_id;
    }

    public static void set_active_snapshot (@Nullable Snapshot snapshot)
    {
        if (snapshot == null)
            return;

        ContentValues values = new ContentValues (1);
        values.put ("snapshot_id", snapshot.uid);
        db.update ("state", values, null, null);

        // The cache is updated only after the state row changes, so later reads use the new
        // snapshot id without a query.
        active_snapshot = snapshot.uid;

        //send the snapshot information back to tristan logger
        TristanLogger.logEvent (BasicEvent.instant ("Loader", "0.Action", "Snapshot","1.TRISTAN_SNAPSHOT.uid", snapshot.uid,
                                                    "2.TRISTAN_SNAPSHOT.state", snapshot.state, "TRISTAN_SNAPSHOT.language", snapshot.language));
    }

    public boolean clean_non_active (boolean cache_all)
    {
        // With no active snapshot, nothing is deleted and false is returned.
        if (active_snapshot < 0)
            return (false);

        // first cleanup hidden parcels and containers
        final String[] whereArgs = { Long.toString (active_snapshot) };
        // Legacy snapshot rows and snapshot entries that belong to other bundles are removed
        // first. The membership checks below then see only the active bundle.
        db.delete ("snapshot", "bundle_id != ?", whereArgs);
        snapshot_entry_table.deleteAllNotInBundle (active_snapshot);

        // clean up the blob data table
        Collection <String> included_parcels = snapshot_entry_table.parcelTagsForBundle (active_snapshot);

        // deleted is combined with &=, so a single failed delete_model makes the method return
        // false. The loop still goes on to the remaining rows.
        boolean deleted = true;
        beginTransaction ();
        long dbId;
        long versionId;
        int i = 0;
        Cursor c = db.rawQuery ("SELECT id, version_id FROM version", null);
        if (c.moveToFirst())
        {
            while (true)
            {
                dbId = c.getLong (0);
                versionId = c.getLong (1);
                // A row is kept when its (id, version) is in the active snapshot as filtered by
                // the parcel tags of that bundle. Otherwise its version row, file and lookup
                // entries are removed.
                if (!snapshotItemExists(dbId, versionId, active_snapshot, included_parcels))
                {
                    deleted &= delete_model (dbId, versionId);
                }
                if (!c.moveToNext ())
                    break;
                // Every 500 rows the work is committed and the thread may pause for 500 ms. This
                // keeps each transaction small and gives the running app time to work.
                if (++i % 500 == 0)
                {
                    commitTransaction ();
                    Autour.sleepIfAppStarted (500);
                    beginTransaction ();
                }
            }
        }
        c.close ();
        commitTransaction ();

        // remove unused localized copies, unless this is supposed to cache everything
        if (!cache_all)
        {
            // Selects files whose language field is non-empty and differs from the current
            // language. With language "fr", entries tagged "en" or "de" match, while "fr" and ""
            // do not.
            String query = String.format (Locale.US,
                "SELECT id, version_id FROM field_lookup WHERE type='file' AND field='%s' AND value NOT IN ('', ?)",
                K_LOOKUP_FILE_LANGUAGE);
            // Only the files on disk are deleted here; their version rows and lookup entries are
            // kept.
            c = db.rawQuery (query, new String[] { String.valueOf (language) });
            if (c.moveToFirst ()) {
                int j = 0;
                while (true) {
                    long key = c.getLong (0);
                    long version = c.getLong (1);
                    try {
                        FileVersion file = get_file (key, version);
                        if (file != null) {
                            Platform.deleteFile (file.get_path ());
                        }
                    }
                    catch (IllegalStateException e) { }
                    catch (Exception e) {
                        TristanLogger.error (e);
                    }
                    if (!c.moveToNext ())
                        break;
                    if (++j % 500 == 0) {
                        Autour.sleepIfAppStarted (500);
                    }
                }
            }
            c.close ();
        }

        return (deleted);
    }

    @Nullable
    public static Site get_site (long site_id)
    {
        // Column order matters: the getters below read by index, from 0 for id to 8 for
        // min_version.
        String[] columns = new String[] { "id", "version_id", "name", "tags", "staging_id", "staging_id_min", "production_id", "production_id_min", "min_version" };
        String[] whereArgs = new String[] { Long.toString (site_id) };

        Cursor cursor = db.query ("site", columns, "version_id = ?", whereArgs, null, null, null);

        if (!cursor.moveToFirst ())
        {
            cursor.close ();
            return (null);
        }

        Site site = new Site ();
        site.uid                = cursor.getLong     (0);
        site.version_id         = cursor.getLong     (1);
        site.name               = cursor.getString   (2);
        site.tags               = cursor.getString   (3);
        site.staging_id         = cursor.getLong     (4);
        site.staging_id_min     = cursor.getLong     (5);
        site.production_id      = cursor.getLong     (6);
        site.production_id_min  = cursor.getLong     (7);
        site.min_version        = cursor.getString   (8);

        cursor.close();
        return (site);
    }

    public static boolean put_site (@Nullable Site site)
    {
        if (site == null)
            return (false);

        // replace() inserts or overwrites, and -1 signals failure.
        ContentValues values = new ContentValues (9);
        values.put ("id",                   site.uid);
        values.put ("version_id",           site.version_id);
        values.put ("name",                 site.name);
        values.put ("tags",                 site.tags);
        values.put ("staging_id",           site.staging_id);
        values.put ("staging_id_min",       site.staging_id_min);
        values.put ("production_id",        site.production_id);
        values.put ("production_id_min",    site.production_id_min);
        values.put ("min_version",          site.min_version);

        Debug.print ("putting site " + values, false);

        // replace() only overwrites on a uniqueness conflict. The site table declares no key, so
        // each put adds a row, and get_site returns the first row for a version_id.
        return (db.replace ("site", null, values) != -1);
    }

    @Nullable
    public static ApplicationConfiguration get_application_configuration (
        long configuration_id, long configuration_version_id)
    {
        String[] columns = new String[] { "id", "version_id", "tags", "languages", "home_link", "home_link_tablet" };
        String[] whereArgs = new String[] { Long.toString (configuration_id), Long.toString (configuration_version_id) };

        Cursor cursor = db.query ("application_configuration", columns, "id = ? AND version_id = ?",
            whereArgs, null, null, null);

        if (!cursor.moveToFirst ())
        {
            cursor.close ();
            return (null);
        }

        ApplicationConfiguration configuration = new ApplicationConfiguration ();
        configuration.uid = cursor.getLong (0);
        configuration.version_id = cursor.getLong (1);
        configuration.tags = cursor.getString (2);
        // Languages come back split on commas and trimmed. For example "en, fr" becomes ["en",
        // "fr"].
        for (String language : cursor.getString (3).split (","))
            //noinspection ConstantConditions
            configuration.languages.add (language.trim ());
        configuration.home_link = cursor.getString (4);
        configuration.home_link_tablet = cursor.getString (5);

        cursor.close ();
        return (configuration);
    }

    public static boolean put_application_configuration (
        @Nullable ApplicationConfiguration configuration)
    {
        if (configuration == null)
            return (false);

        // join the languages with commas
        String languages = "";
        // Joins with commas and no trailing separator: ["en", "fr"] becomes "en,fr" and an empty
        // list becomes "".
        for (int i = 0; i < configuration.languages.size (); ++i)
        {
            languages += configuration.languages.get (i);
            if ((i + 1) != configuration.languages.size ())
                languages += ",";
        }

        ContentValues values = new ContentValues (5);
        values.put ("id", configuration.uid);
        values.put ("version_id", configuration.version_id);
        values.put ("tags", configuration.tags);
        values.put ("languages", languages);
        values.put ("home_link", configuration.home_link);
        values.put ("home_link_tablet", configuration.home_link_tablet);

        return (db.replace ("application_configuration", null, values) != -1);
    }

    @Nullable
    public static Snapshot get_snapshot (long bundle_id)
    {
        // Only membership data is filled in: a count of zero or more means the bundle exists, and
        // any other fields, such as state, are left unset.
        int item_count = snapshot_entry_table.getSnapshotItemCount (bundle_id);
        if (item_count >= 0)
        {
            Snapshot snapshot = new Snapshot ();
            snapshot.uid = bundle_id;
            snapshot.item_count = item_count;
            return (snapshot);
        }
        return (null);
    }

    public static Snapshot get_legacy_snapshot (SQLiteDatabase db, long bundle_id)
    {
        // Reads the pre-17 snapshot table through the given connection, so onUpgrade can call it
        // before the static db is assigned.
        String[] columns = new String[] { "configuration_id", "configuration_version_id", "num_items", "language", "state" };
        String[] whereArgs = new String[] { Long.toString (bundle_id) };

        Cursor cursor = db.query ("snapshot", columns, "bundle_id = ?",
            whereArgs, null, null, null);

        if (!cursor.moveToFirst ())
        {
            cursor.close ();
            return (null);
        }

        Snapshot snapshot = new Snapshot ();
        snapshot.uid = bundle_id;
        snapshot.configuration_id = cursor.getLong (0);
        snapshot.configuration_version_id = cursor.getLong (1);
        snapshot.item_count = (int) cursor.getLong (2);
        snapshot.language = cursor.getString (3);
        snapshot.state = (int) cursor.getLong (4);

        cursor.close ();
        return (snapshot);
    }

    @Deprecated
    public static boolean put_snapshot (@Nullable Snapshot snapshot)
    {
        if (snapshot == null)
            return (false);

        // The primary key is bundle_id, so replace() overwrites the existing row for the same
        // snapshot uid.
        ContentValues values = new ContentValues (9);
        values.put ("bundle_id", snapshot.uid);
        values.put ("configuration_id", snapshot.configuration_id);
        values.put ("configuration_version_id", snapshot.configuration_version_id);
        values.put ("num_items", snapshot.item_count);
        values.put ("language", snapshot.language);
        values.put ("state", snapshot.state);

        return (db.replace ("snapshot", null, values) != -1);
    }

    @Nullable
    public static SnapshotItem get_snapshot_item (SQLiteDatabase db, long id, long version_id)
    {
        // Membership comes from the snapshot entry table. The cached flag is set only when a
        // matching version row is stored locally.
        SnapshotItem si = snapshot_entry_table.getSnapshotItem (id, version_id);
        if (si != null)
        {
            // let's make sure that it's actually cached...
            // if it is not cached, cached is already set to false. so we're good.
            Cursor cursor = db.query ("version", new String[] {"type"}, "id = ? AND version_id = ?",
                new String[] {""+si.uid, ""+si.version_id}, null, null, null);
            if (cursor != null)
            {
                // An empty cursor leaves cached as the table returned it.
                if (cursor.moveToFirst ())
                {
                    si.cached = true;
                }
                // and clean up.
                cursor.close ();
            }
        }
        return si;
    }

    @Nullable
    public static SnapshotItem get_snapshot_item (long id, long version_id)
    {
        return get_snapshot_item (db, id, version_id);
    }

    /** Get all the snapshot items matching a tag.
     * tag -- information that should be included about a snapshot item.
     * localized -- whether IDs should be filtered by language. */
    public static List <SnapshotItem> get_tagged_snapshot_items (
        long snapshot_id,
        String tag,
        boolean localized)
    {
        List<Long> ids = snapshot_entry_table.idsForTaggedItems(snapshot_id, tag, localized ? Datastore.get_language() : null);
        List<SnapshotItem> items = Lists.newArrayListWithCapacity(ids.size ());
        for (long id : ids)
            items.add (Datastore.get_snapshot_item (snapshot_id, id));
        return (items);
    }

    public static List <SnapshotItem> get_snapshot_items (long snapshot_id, int offset, int length)
    {
        Debug.print ("getting snapshot items at " + offset + " length " + length, false);
        //get all the snapshot items
        List <SnapshotItem> items = snapshot_entry_table.getSnapshotItems (snapshot_id, offset, length);
        //but before we return them, we check whether they are actually cached.
        SQLiteStatement stmt = db.compileStatement(
                "SELECT type FROM version WHERE id = ? AND version_id = ?;"
        );
        // One compiled statement is re-bound for each item. With no matching row,
        // simpleQueryForString throws SQLiteDoneException, a subclass of SQLiteException, and the
        // catch leaves cached unchanged.
        try {
            for (SnapshotItem si : items) {
                stmt.bindLong(1,  si.uid);
                stmt.bindLong(2, si.version_id);
                try {
                    if (stmt.simpleQueryForString() != null) {
                        si.cached = true;
                    }
                }
                catch (SQLiteException e) { }
            }
        }
        finally {
            stmt.close();
        }
        return items;
    }

    public static boolean load_snapshot_entries (Snapshot container, byte[] data)
    {
        // All three overloads only delegate to the snapshot entry table. The overloads taking an
        // id wrap it in a Snapshot with only uid set.
        return (snapshot_entry_table.addSnapshot (container, data));
    }

    public static boolean load_snapshot_entries (long container_id, byte[] data)
    {
        Snapshot selected_container = new Snapshot ();
        selected_container.uid = container_id;

        return (load_snapshot_entries (selected_container, data));
    }

    public static boolean load_snapshot_entries (long container_id, List <SnapshotItem> items)
    {
        return (snapshot_entry_table.addSnapshotEntries (container_id, items));
    }

    public static boolean snapshotItemExists (long id, long version)
    {
        return (snapshotItemExists (id, version, active_snapshot));
    }

    public static boolean snapshotItemExists (long id, long version, long snapshot_id)
    {
        // A negative snapshot id, such as the -1 of an unloaded active snapshot, makes every item
        // count as absent.
        if (snapshot_id < 0)
            return (false);

        return (snapshotItemExists (id, version, snapshot_id, get_purchased_tags ()));
    }

    private static boolean snapshotItemExists (
        long id, long version, long snapshot_id, @Nullable Collection<String> purchased) {
        if (snapshot_id < 0)
            return (false);
        // The purchased collection narrows membership by tag. Callers pass either the downloaded
        // tags or, in clean_non_active, the parcel tags of the bundle.
        return (snapshot_entry_table.snapshotItemExists (id, version, snapshot_id, purchased));
    }

    public static synchronized Collection<String> get_purchased_tags () {
        // Synchronized with set_tag_state, so the cache cannot be rebuilt while it is being
        // cleared.
        if (purchasedTags == null) {
            purchasedTags = new ArrayList <String> ();
            // Only FULLY_DOWNLOADED tags are cached, selected by the enum's ordinal. Reordering
            // TagState would change which stored rows match.
            String query = "SELECT tag FROM purchased_tags WHERE state = " + TagState.FULLY_DOWNLOADED.ordinal();
            Cursor cursor = db.rawQuery (query, new String []{});
            while (cursor.moveToNext ())
                purchasedTags.add (cursor.getString (0));
            cursor.close ();
        }

        return purchasedTags;
    }

    /** Checks if a model exists based on the (id, version) pair. */
    public static boolean exists_model (long id, long version_id)
    {
        String[] whereArgs = new String[] { Long.toString (id), Long.toString (version_id) };
        Cursor cursor = db.rawQuery ("SELECT 1 FROM version WHERE id = ? AND version_id = ?", whereArgs);
        boolean exists = cursor.moveToFirst ();
        cursor.close ();
        return (exists);
    }

    private static boolean advance_cursor_to_version_id (
        Cursor cursor,
        int version_column, long preset_id,
        int id_column, long version_id,
        long snapshot_id)
    {
        // if we aren't watching the version id advance the cursor as needed
        if (cursor.moveToFirst ())
        {
            // Rows are scanned in cursor order, and the first row that qualifies leaves the cursor
            // positioned on it for the caller to read.
            do
            {
                // An id_column of 0 means the query has no id column, so the preset id is used.
                // get_version selects by id, and get_version_by_name reads the id from column 2.
                long id = id_column == 0 ? preset_id : cursor.getLong (id_column);
                long cursor_version_id = cursor.getLong (version_column);

                // if the version id wasn't specified and the snapshot contains this version got it
                // otherwise, if the version id is a match for the version id we request then we're done
                if ((version_id < 0 && snapshotItemExists (id, cursor_version_id, snapshot_id)) || version_id == cursor_version_id)
                    return (true);
            }
            while (cursor.moveToNext ());
        }

        return (false);
    }

    /** Return the registered model class for the model with the given id */
    @Nullable
    public static Class <? extends VersionedModel> typeFor (long version_id)
    {
        // The type string comes from the first version row for the id, and the class is found by
        // scanning the registered names for that value.
        String type = model_lookup_type (version_id);

        for (Map.Entry entry : typeNames ().entrySet ())
        {
            if (entry.getValue ().equals (type))
                //noinspection unchecked
                return ((Class <? extends VersionedModel>) entry.getKey ());
        }

        return (null);
    }

    /** Return the registered model class for the model with the given name */
    @Nullable
    public static Class <? extends VersionedModel> typeForNamed (@Nullable String name)
    {
        if (name == null)
            return (null);

        // Resolves the name to a version row and then maps its type string back to a class. Null
        // is returned for unknown names or unregistered types.
        String type = model_lookup_type_by_name (name);

        for (Map.Entry entry : typeNames ().entrySet ())
        {
            if (entry.getValue ().equals (type))
                //noinspection unchecked
                return ((Class <? extends VersionedModel>) entry.getKey ());
        }

        return (null);
    }

    @Nullable
    public static String model_lookup_type (long id)
    {
        String[] columns = new String[]{"type"};
        String[] whereArgs = new String[]{Long.toString (id)};
        // Any version of the id can answer, since all versions of one id are expected to share a
        // type.
        Cursor cursor = db.query ("version", columns, "id = ?", whereArgs, null, null, null);

        if (!cursor.moveToFirst ())
        {
            cursor.close ();
            return (null);
        }

        String type = cursor.getString (0);
        cursor.close ();
        return (type);
    }

    /**
     * Retrieve the name of the model with the given ID.
     */
    @Nullable
    public static String model_lookup_name (long id)
    {
        String[] columns = new String[] { "name" };
        String[] whereArgs = new String[] { Long.toString (id) };
        Cursor cursor = db.query ("version", columns, "id = ?", whereArgs, null, null, null);

        if (!cursor.moveToFirst ())
        {
            cursor.close ();
            return (null);
        }

        String name = cursor.getString (0);
        cursor.close ();
        return (name);
    }

    @Nullable
    private static String model_lookup_type_by_name (String name)
    {
        String[] columns = new String[]{"type"};
        String[] whereArgs = new String[]{name};
        Cursor cursor = db.query ("version", columns, "name = ?", whereArgs, null, null, null);

        if (!cursor.moveToFirst ())
        {
            cursor.close ();
            return (null);
        }

        String type = cursor.getString (0);
        cursor.close ();
        return (type);
    }

    private static boolean delete_model (long id, long version_id)
    {
        // The type check only confirms that some version of the id exists. The name is looked up
        // the same way before the row is deleted, because the file path needs it.
        String type = model_lookup_type (id);
        if (type == null)
            return (false);

        String name = model_lookup_name (id);

        String[] whereArgs = new String[] { Long.toString (id), Long.toString (version_id) };
        // When no row matched, nothing on disk or in the lookup index is touched.
        if (db.delete ("version", "id = ? AND version_id = ?", whereArgs) < 1)
            return (false);

        if (name != null)
        {
            String path = FileVersion.get_path (name, id, version_id);
            Platform.deleteFile (path);
        }

        // The lookup index is cleaned last, after the version row and file are gone.
        LookupHandler.delete_model (id, version_id);

        return (true);
    }


    /**
     * Load the SiteMap metadata.
     */
    @Nullable
    public static SiteMap get_map (long id)
    {
        return getVersionById(id, SiteMap.class);
    }

    @Nullable
    public static SiteMap get_map (String name)
    {
        return getVersionByName(name, SiteMap.class);
    }

    /**
     * Load the FileVersion metadata.
     */
    @Nullable
    public static FileVersion get_file(long id)
    {
        return getVersionById(id, FileVersion.class);
    }

    @Nullable
    public static FileVersion get_file (long id, long version_id)
    {
        return getVersionByVersionId(id, version_id, -1, FileVersion.class);
    }

    public static String get_file_path (long id, long version_id)
    {
        // Unlike get_file_name, this returns "" rather than null when the row is missing.
        String[] whereArgs = new String[] { Long.toString (id), Long.toString (version_id) };
        Cursor cursor = db.rawQuery ("SELECT name FROM version AS f WHERE id = ? AND version_id = ?", whereArgs);

        if (!cursor.moveToFirst ())
        {
            cursor.close ();
            return ("");
        }

        String name = cursor.getString (0);
        cursor.close ();

        // The path is "files/" followed by id, an underscore, version_id and whatever extension
        // string StringUtils derives from the stored name.
        return ("files/" + id + "_" + version_id + StringUtils.getExtensionString (name));
    }

    @Nullable
    public static String get_file_name (@Nullable String name)
    {
        if (name == null)
            return (null);

        // Uses the first row for the name, so with several versions the chosen version depends on
        // row order and not on the active snapshot.
        String query = ("SELECT f.id, f.version_id"
            + " FROM version AS f WHERE name = ?");
        String[] whereArgs = new String[] { name };
        Cursor cursor = db.rawQuery (query, whereArgs);

        if (!cursor.moveToFirst ())
        {
            cursor.close ();
            return (null);
        }

        long id = cursor.getLong (0);
        long version_id = cursor.getLong (1);

        cursor.close ();
        String extstring = StringUtils.getExtensionString (name);
        // Builds the same "files/<id>_<version_id><ext>" pattern as get_file_path, formatted with
        // Locale.US so digits stay ASCII.
        return (String.format (Locale.US, "files/%d_%d%s", id, version_id, extstring));
    }

    @Nullable
    public static FileVersion get_file (@Nullable String name)
    {
        return getVersionByName(name, FileVersion.class);
    }

    private static boolean delete_file (long id, long version_id)
    {
        try
        {
            // An IllegalStateException from the lookup or the path is turned into a false result.
            FileVersion file = get_file (id, version_id);

            if (file == null)
                return (false);

            boolean success = true;

            String[] whereArgs = new String[] { Long.toString (id), Long.toString (version_id)};
            success &= db.delete ("file", "id = ? AND version_id = ?", whereArgs) > 0;

            String file_path = file.get_path ();
            if (Platform.fileExists (file_path))
                Platform.deleteFile (file_path);

            return (success);
        }
        catch (IllegalStateException e)
        {
            return (false);
        }
    }

    /**
     * Load the Annotation metadata.
     */
    @Nullable
    public static Annotation get_annotation (long id)
    {

        return getVersionById(id, Annotation.class);
    }

    public static void get_annotations_by_map (List <Annotation> annotations, long map_id)
    {
        get_annotations_by_map (annotations, map_id, (short) 0, (short) 0);
    }

    public static void get_annotations_by_map (List <Annotation> annotations, long map_id, short offset, short length)
    {
        // The caller's list is cleared and refilled.
        annotations.clear ();

        // Annotations are found through the lookup index on the map field, keyed by the map id in
        // decimal.
        List <Long> anno_ids = LookupHandler.lookup_field ("annotation", K_LOOKUP_ANNOTATION_MAP, "" + map_id);

        int count = 0;
        for (long anno_id : anno_ids)
        {
            // offset skips matches first, and a length of 0 means no limit. Trace: offset 2 and
            // length 3 over ids [a, b, c, d, e, f] add c, d and e.
            if (offset > 0)
            {
                --offset;
            }
            else
            {
                annotations.add (get_annotation (anno_id));
                ++count;
            }

            // The check runs after each id, so with a positive length the loop stops as soon as
            // that many annotations have been added.
            if (length > 0 && count >= length)
                break;
        }
    }


    @Nullable
    public static String get_value (@Nullable String key)
    {
        if (key == null)
            return (null);

        String[] whereArgs = new String[] { key };
        Cursor cursor = db.rawQuery ("SELECT value FROM store WHERE key = ?", whereArgs);

        if (!cursor.moveToFirst ())
        {
            cursor.close ();
            return (null);
        }

        String value = cursor.getString (0);
        cursor.close ();
        return (value);
    }

    public static boolean put_value (String key, @Nullable String value)
    {

        String[] whereArgs = new String[] { key, value };
        // INSERT OR REPLACE on the key primary key updates an existing value in one statement.
        db.execSQL("INSERT OR REPLACE INTO store (key, value) VALUES (?, ?)", whereArgs);
        return (true);
    }

    public static boolean delete_value (String key)
    {
        String[] whereArgs = new String[] { key };
        db.execSQL("DELETE FROM store WHERE key = ?", whereArgs);
        return (true);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////
    // object fetchers

    /** Gets a version model for an item in the active snapshot. */
    @Nullable
    public static String get_version (long id)
    {
        return get_version (id, -1, active_snapshot);
    }

    public static @Nullable String get_version (long id, long version_id)
    {
        return get_version (id, version_id, active_snapshot);
    }

    /** Gets some version of an item.
        If version == -1, it gets any version in the given snapshot.
        Otherwise, it must get the version specified. */
    public static @Nullable String get_version (
            long id,
            long version,
            long snapshot_id) // can be a bundle_id as well
    {
        String query;
        String []whereArgs;
        // Every version of the id is selected. advance_cursor_to_version_id then picks the row, so
        // a version_id of -1 means the first row present in the snapshot, and any other value
        // means an exact match whatever the snapshot.
        whereArgs = new String[] { Long.toString (id) };
        query = "SELECT v.version_id, v.content FROM version AS v " +
               "WHERE v.id = ?";

        Cursor cursor = db.rawQuery (query, whereArgs);
        // The version column is used for both index arguments: with id_column 0, the id comes from
        // the parameter instead of the cursor.
        String content = advance_cursor_to_version_id (cursor, 0, id, 0, version, snapshot_id)
                       ? cursor.getString (1) : null;
        cursor.close ();

        return content;
    }

    public static @Nullable String get_version_by_name (@Nullable String name)
    {
        return get_version_by_name (name, -1, active_snapshot);
    }

    public static @Nullable String get_version_by_name (@Nullable String name, long version)
    {
        return get_version_by_name (name, version, active_snapshot);
    }

    public static @Nullable String get_version_by_name (
            @Nullable String name,
            long version,
            long snapshot_id)
    {
        String query;
        String []whereArgs;
        whereArgs = new String[] { name };
        query = "SELECT v.version_id, v.content, v.id FROM version AS v " +
               "WHERE v.name = ?";

        Cursor cursor = db.rawQuery (query, whereArgs);
        // Column 2 supplies each row's id for the snapshot check, since rows sharing a name can
        // have different ids.
        String content = advance_cursor_to_version_id (cursor, 0, 0, 2, version, snapshot_id)
                       ? cursor.getString (1) : null;
        cursor.close ();
        return (content);
    }

    /* Writes the content of the items of a type that are in the snapshot
       into the stream as a JSON array. */
    public static void get_versions_by_type (
            ByteArrayOutputStream output,
            String type, int offset, int length) throws
        IOException
    {
        // Uses the cached active snapshot id, which is -1 until get_active_snapshot has loaded it.
        get_versions_by_type (output, type, Datastore.active_snapshot, offset, length);
    }

    public static void get_versions_by_type (
            ByteArrayOutputStream output,
            String type,
            long snapshot_id,
            int offset,
            int length)
        throws IOException
    {
        String[] whereArgs;
        String query;

        // LIMIT and OFFSET apply to the raw rows before the snapshot check, so a page can hold
        // fewer than length items.
        query = ("SELECT v.id, v.version_id, v.content"
            + " FROM version as v"
            +  " WHERE v.type = ?"
            +  " ORDER BY v.id ASC"
            +  " LIMIT ?"
            +  " OFFSET ?");
        whereArgs = new String[] { type, Integer.toString (length),
                                   Integer.toString (offset) };

        Cursor cursor = db.rawQuery (query, whereArgs);

        // output the JSON array
        output.write ((byte)'[');

        int array_index = 0;
        if (cursor.moveToFirst ())
        {
            do
            {
                // do we have this item?
                if (!snapshotItemExists (cursor.getLong (0), cursor.getLong (1), snapshot_id))
                    continue;

                // A comma is written only before the second and later items, so the output stays
                // valid JSON, for example [] or [{..},{..}].
                if (array_index++ > 0) //only append comma if it's past the first element
                    output.write ((byte) ',');

                output.write (cursor.getString (2).getBytes ());
            }
            while (cursor.moveToNext ());
        }

        cursor.close ();

        // end the JSON array
        output.write ((byte) ']');
    }

    public static <T extends VersionedModel> Collection <T> iterateByTag (TypeReference <T> typeReference, String tag)
    {
        // The type parameter is cast to a Class, so the reference must name a plain class.
        // Unregistered types fail the null check.
        Class<T> klass = (Class<T>) typeReference.getType();
        String type = typeNames ().get (klass);
        Preconditions.checkNotNull (type, "Type not registered: {}", klass);

        String query = "SELECT v.id, v.version_id, v.content FROM version AS v WHERE v.type = ? AND v.tags LIKE ? ORDER BY v.id ASC";

        // The tag is a substring LIKE pattern, so "autopurchase" would also match tags containing
        // "autopurchase_android".
        String[] whereArgs = new String[] { type, "%" + tag + "%" };

        return new VersionedObjectCollection <T> (typeReference, query, whereArgs);
    }

    public static int get_versions_by_tag (List <String> versions, String type, String tag, int offset, int length)
    {
        // The snapshot id is read once, so the whole scan uses one snapshot even if another thread
        // changes it.
        final long snapshot_id = Datastore.active_snapshot;
        String[] whereArgs;
        String query;

        query = ("SELECT v.id, v.version_id, v.content"
            + " FROM version AS v"
            + " WHERE v.type = ? AND v.tags LIKE ?"
            + " ORDER BY v.id ASC");
        whereArgs = new String[] { type, "%" + tag + "%" };

        Cursor cursor = db.rawQuery (query, whereArgs);
        int count = 0;

        versions.clear ();

        if (cursor.moveToFirst ())
        {
            do
            {
                long uid = cursor.getLong (0);
                long version_id = cursor.getLong (1);

                // do we have this item?
                if (!snapshotItemExists (uid, version_id, snapshot_id))
                    continue;

                // count only advances for items in the snapshot. With offset 2 and length 3, items
                // 2, 3 and 4 are added and the total count is still returned; length 0 or less
                // returns every item.
                if (length <= 0 || (count >= offset && count < (offset + length)))
                    versions.add (cursor.getString (2));
                ++count;
            }
            while (cursor.moveToNext ());
        }

        cursor.close ();
        return (count);
    }

    // low level putters

    /**
     * Insert a version object and index its lookup fields
     */
    private SQLiteStatement put_version_stmt;
    public boolean put_version (@Nullable JSONObject json_object)
    {
        boolean success = false;
        if (json_object != null)
        {
            // The insert statement is compiled on first use and kept for this instance. finish()
            // closes it.
            if (put_version_stmt == null)
                put_version_stmt = db.compileStatement (
                    "INSERT INTO version (id, version_id, type, name, tags, content) VALUES (?, ?, ?, ?, ?, ?);");
            // The indexed columns are taken from the JSON, and the full object is stored as
            // content for later deserialization.
            long id = Model.int64_for_key (json_object, "id");
            long version = Model.int64_for_key (json_object, "version_id");
            String type = Model.string_for_key (json_object, "type");
            String name = Model.string_for_key (json_object, "name");
            String tags = Model.string_for_key (json_object, "tags");
            String content = JSON.toJSON (json_object);
            put_version_stmt.bindLong (1, id);
            put_version_stmt.bindLong (2, version);
            put_version_stmt.bindString (3, type);
            put_version_stmt.bindString (4, name);
            put_version_stmt.bindString (5, tags);
            put_version_stmt.bindString (6, content);
            success = put_version_stmt.executeInsert () != -1;
            // Lookup fields are only indexed after the row is inserted, so a failed insert leaves
            // no lookup entries.
            if (success) {
                lookupHandler.put_model (id, version, type, json_object);
            }
        }
        return (success);
    }
    // Each Datastore instance owns one LookupHandler for its puts, and finish() releases it with
    // the statement.
    private LookupHandler lookupHandler = new LookupHandler ();
    public void finish () {
        // Writers must call finish() when a batch is done so the compiled statement and pending
        // lookup work are released.
        if (put_version_stmt != null) {
            put_version_stmt.close ();
        }
        lookupHandler.finish ();
    }


    // these are used for fetching a list of the "available items."
    // it's used to take a potentially very large list of objects and trim them
    // down based on what is actually available.
    public static void filter_available_uids (Collection <Long> ids)
    {
        // Ids are written straight into an IN list. The collection is then cleared and refilled in
        // place with the ids that survive.
        StringBuilder query_builder = new StringBuilder ();
        query_builder.append ("SELECT v.id, v.version_id FROM version AS v");
        query_builder.append (" WHERE v.id IN (");

        // The first id is appended without a comma. For [3, 8, 9] the clause becomes IN (3,8,9).
        boolean first = true;
        for (Long id : ids)
        {
            if (!first)
            {
                query_builder.append (',');
                query_builder.append (id);
            }
            else
                query_builder.append (id.toString ());
            first = false;
        }

        query_builder.append (')');

        // Clearing happens after the query text is built, since building it iterates the
        // collection.
        ids.clear ();

        String query = query_builder.toString ();
        Cursor cursor = db.rawQuery (query, null);
        if (cursor.moveToFirst ())
        {
            do
            {
                long id          = cursor.getLong (0);
                long version_id  = cursor.getLong (1);

                // An id is added once per version row that is in the active snapshot, so it can
                // appear more than once.
                if (snapshotItemExists (id, version_id))
                    ids.add (id);
            }
            while (cursor.moveToNext ());
        }
        cursor.close ();
    }

    public static synchronized boolean set_tag_state (String tag, TagState state)
    {
        // clear cache
        purchasedTags = null;

        try
        {
            // purchased_tags is keyed by tag, so the new state replaces the old one. The enum's
            // ordinal is stored, which ties rows to TagState's declaration order.
            db.execSQL ("INSERT OR REPLACE INTO purchased_tags VALUES (?, ?)", new Object[]{tag, state.ordinal ()});
            return (true);
        }
        catch (Exception e)
        {
            TristanLogger.error (e);
        }

        return (false);
    }

    /** Get the state of a tag */
    public static TagState get_tag_state (String tag)
    {
        String query = ("SELECT state FROM purchased_tags WHERE tag = ?");
        String[] whereArgs = new String[] { tag};
        Cursor cursor = db.rawQuery (query, whereArgs);
        // Tags with no row, or with an ordinal beyond the enum, read as DISABLED.
        TagState tagstate = TagState.DISABLED;
        if (cursor.moveToFirst ()) {
            TagState[] states = TagState.values ();
            int index = cursor.getInt (0);
            if (index < states.length) {
                tagstate = states[index];
            }
        }
        cursor.close ();
        return tagstate;
    }

    public static void autopurchase ()
    {
        // parcels whose autopurchase version is at or below the app version are marked as downloaded
        for (Parcel parcel : Datastore.iterateByTag (new TypeReference <Parcel> () {}, "autopurchase_android"))
        {
            // Each parcel tagged for autopurchase is checked against the app version.
            final String autopurchase_tag = "autopurchase_android";
            String autopurchase_version = new TagParser ().valueForTag (parcel.tags,
                autopurchase_tag, "", "", null);
            if (!TextUtils.isEmpty (autopurchase_version))
            {
                // When the app version is equal to or newer than the tag's value, the parcel's
                // product tag is marked FULLY_DOWNLOADED, which also clears the purchased-tag
                // cache.
                if (Platform.compareVersions (Platform.getApplicationVersion (), autopurchase_version) >= 0)
                    Datastore.set_tag_state (parcel.product_tag, Datastore.TagState.FULLY_DOWNLOADED);
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////

    /** Get a Tour. Convenience method. */
    @Nullable
    public static Tour getTour(long id)
    {

        return getVersionById(id, Tour.class);
    }

    /**
     * Get the local file for a file model, or null if there is none.
     */
    @Nullable
    public static File getFile(long file_version_id)
    {
        // The file model is resolved in the active snapshot, and its stored path is mapped to a
        // File through Platform.
        FileVersion file_version = Datastore.get_file (file_version_id);
        return (file_version == null) ? null : Platform.getFile (file_version.get_path ());
    }

    @Nullable
    public static File getFile(@Nullable String file_name)
    {
        FileVersion file_version = Datastore.get_file (file_name);
        return (file_version == null) ? null : Platform.getFile(file_version.get_path());
    }

    @Nullable
    public static File getFile(long default_file_version_id, String... filters)
    {
        // The original id is also the default, so when no associated file matches, the original's
        // own file is returned.
        return (getFile (associatedFileID (default_file_version_id, default_file_version_id, SnapshotEntryTable.TagMatch.ALL, filters)));
    }

    @Nullable
    public static File getAssociatedFile(long default_file_version_id, String... filters)
    {
        // A default of 0 means no fallback id, so getFile returns null when nothing matches.
        return (getFile (associatedFileID (default_file_version_id, 0, SnapshotEntryTable.TagMatch.ALL, filters)));
    }

    public static long associatedFileID(long original_file_id, long default_file_version_id, SnapshotEntryTable.TagMatch match, String... filters)
    {
        // Candidates are derived files plus the original, filtered by the given tags within the
        // active snapshot.
        List <Long> associated_ids = associatedFileIDs (original_file_id, match, filters);
        if (associated_ids.size () == 0)
            return (default_file_version_id);

        // A derived file is preferred. The original is returned only when it is the sole match.
        for (long assoc_id : associated_ids)
        {
            if (assoc_id != original_file_id)
                return assoc_id;
        }
        // couldn't find one that was != original_file_id, return the first
        return associated_ids.get (0);
    }

    public static List <Long> associatedFileIDs(long original_file_id, SnapshotEntryTable.TagMatch match, String... filters)
    {
        // files derived from the original, plus the original itself
        List <Long> matches = LookupHandler.lookup_field ("file", K_LOOKUP_FILE_ORIGINAL, "" + original_file_id);
        // The lookup result is modified here, so it must be a mutable list.
        matches.add(original_file_id);

        // Tag filtering uses the active snapshot and the given match mode over the filter strings.
        return (snapshot_entry_table.filterIdsByTag (matches, Datastore.active_snapshot, match, filters));
    }

    public static Supplier <File> getFileSupplier (final long object_uid)
    {
        // The file is resolved each time get() is called, not when the supplier is created.
        return new Supplier <File> ()
        {
            @Nullable
            @Override
            public File get ()
            {
                return Datastore.getFile (object_uid);
            }
        };
    }

    // BEGIN //////////////////////////////////////////////////////////////////////////////////////
    // convenience methods for quickly fetching objects by their primary keys

    @Nullable
    public static VersionedModel getVersionById (long uid)
    {

        // A version id of -1 selects any version in the active snapshot, and the class comes from
        // the stored type string.
        long versionId = -1;
        long snapshot_id = active_snapshot;
        Class<? extends VersionedModel> klass = typeFor (uid);
        //noinspection ConstantConditions
        return getVersionByVersionId (uid, versionId, snapshot_id, klass);
    }

    @Nullable
    public static <T extends VersionedModel> T getVersionById (long uid, Class <T> klass)
    {
        long versionId = -1;
        long snapshot_id = active_snapshot;
        return getVersionByVersionId (uid, versionId, snapshot_id, klass);
    }

    @Nullable
    public static <T extends VersionedModel> T getVersionById (long uid, long snapshot_id, Class <T> klass)
    {
        long versionId = -1;
        return getVersionByVersionId (uid, versionId, snapshot_id, klass);
    }

    @Nullable
    public static <T extends VersionedModel> T getVersionByVersionId (long uid, long versionId, long snapshot_id, @Nullable Class <T> klass)
    {
        // A uid of 0 or an unknown class gives null without logging.
        if (uid == 0 || klass == null)
            return (null);

        // The stored type must be the requested class or one of its superclasses. A mismatch is
        // logged and null is returned.
        Class<? extends VersionedModel> modelClass = typeFor (uid);
        if (modelClass == null)
            return null;

        if (!modelClass.isAssignableFrom (klass))
        {
            TristanLogger.error (new IllegalArgumentException (
                "Model type: " + klass + ", does not match data for model with uid: " + uid));
            return (null);
        }

        // The content string is read first, and an empty result is logged as missing data for the
        // snapshot.
        String content = Datastore.get_version (uid, versionId, snapshot_id);
        if (content == null)
        {
            TristanLogger.error (new IllegalStateException ("Missing data for " + klass.getSimpleName () + ": " + uid
                + " in snapshot: " + snapshot_id));
            return (null);
        }

        try
        {
            // Jackson maps the stored JSON onto the requested class. Decoding errors are logged
            // and give null.
            return (Model.objectmapper.readValue (content, klass));
        }
        catch (Exception e)
        {
            TristanLogger.error (e, "While decoding model data for " + klass.getSimpleName () + ": " + uid + " in snapshot: " + snapshot_id);
        }

        return (null);
    }

    @Nullable
    public static VersionedModel getVersionByName (@Nullable String name)
    {
        // The class is taken from the stored type of the named row, so the result is whatever
        // model that type maps to.
        return (getVersionByName (name, active_snapshot, typeForNamed (name)));
    }

    @Nullable
    public static <T extends VersionedModel> T getVersionByName (@Nullable String name, Class <T> klass)
    {
        return (getVersionByName (name, active_snapshot, klass));
    }

    @Nullable
    public static <T extends VersionedModel> T getVersionByName (@Nullable String name, long snapshot_id, @Nullable Class <T> klass)
    {
        if (name == null || klass == null)
            return (null);

        // The check runs in the opposite direction from getVersionByVersionId: the requested class
        // must be the stored class or a superclass of it.
        Class<? extends VersionedModel> modelClass = typeForNamed (name);

        if (modelClass == null)
            return null;

        if (!klass.isAssignableFrom (modelClass))
        {
            TristanLogger.error (new IllegalArgumentException (
                "Model type: " + klass + ", does not match data for model with name: " + name));
            return (null);
        }

        // Any version present in the given snapshot is accepted for the name.
        String content = Datastore.get_version_by_name (name, -1, snapshot_id);
        if (content == null)
        {
            TristanLogger.error (new IllegalStateException ("Missing data for " + klass.getSimpleName () + ": " + name
                + " in snapshot: " + snapshot_id));
            return (null);
        }

        try
        {
            return (Model.objectmapper.readValue (content, klass));
        }
        catch (Exception e)
        {
            TristanLogger.error (e, "While decoding model data for " + klass.getSimpleName () + ": " + name + " in snapshot: " + snapshot_id);
        }

        return (null);
    }

    @Nullable
    public static Stop getStopById (long uid)
    {
        return (getVersionById (uid, Stop.class));
    }

    @Nullable
    public static Artwork getArtworkById (long uid)
    {

        return (getVersionById (uid, Artwork.class));
    }

    @Nullable
    public static Artist getArtistById (long uid)
    {
        return (getVersionById (uid, Artist.class));
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////
    // search

    private static class Counter <T>
    {
        /** Constructor */
        public Counter (T key)
        {
            // A counter starts at 1 with found set, because it is created when its id is first
            // seen for the current keyword.
            data  =   key;
            count =     1;

            found = true;
        }

        /** Data retrieved */
        public T data;

        /** Number of found instances */
        public int count;

        /** Search caching variable */
        public boolean found;
    }

    // Scores ids by how many keywords found them. AND mode keeps only ids found for every keyword,
    // and OR mode lists ids from the highest score down.
    public static void getIdsByQuery (List <Long> ids, String query, FullTextSearch fts, boolean and)
    {
        ids.clear ();

        List <Counter <Long>> counters = new ArrayList <Counter <Long>> ();

        // Splitting on single spaces means doubled spaces produce empty keywords, which still
        // count toward keywords.length in AND mode.
        String[] keywords = query.split (" ");

        List<Integer> searchIds = new ArrayList<Integer> ();
        List<Long>    foundIds  = new ArrayList<Long> ();

        int highest_score = 0;

        for (int i = 0; i < keywords.length; ++i)
        {
            // Found flags are reset per keyword, so an id reached through several nodes of one
            // keyword is counted once.
            for (int c = 0; c < counters.size (); ++c)
                counters.get (c).found = false;

            try
            {
                // searchIds and foundIds are reused buffers that the search fills for each keyword
                // and node.
                fts.getNodesForKeyword (searchIds, keywords[i], false);

                for (int j = 0; j < searchIds.size (); ++j)
                {
                    fts.getResultsForNode (foundIds, searchIds.get (j));

                    for (int k = 0; k < foundIds.size (); ++k)
                    {
                        boolean found = false;

                        for (int c = 0; !found && c < counters.size (); ++c)
                        {
                            if (counters.get (c).data.equals (foundIds.get (k)))
                            {
                                // Trace for "red boat": red finds 5 and 7, so both score 1; boat
                                // finds 7 and 9, so 7 rises to 2 and 9 is added with 1.
                                if (!counters.get (c).found)
                                {
                                    ++ counters.get (c).count;
                                    counters.get (c).found = true;
                                }

                                if (highest_score <= counters.get (c).count)
                                    highest_score =  counters.get (c).count;

                                found = true;
                            }
                        }

                        // An id not seen before is added with score 1, and highest_score is raised
                        // from 0 to 1 if needed.
                        if (!found)
                        {
                            counters.add (new Counter <> (foundIds.get (k)));
                            if (highest_score <= 1) //to handle the case that the highest score is defaulted to 0
                                highest_score = 1;
                        }
                    }
                }
            }
            catch (IOException ioe)
            {
                TristanLogger.error (ioe);
            }
        }

        // Continuing the trace, AND mode keeps only 7 because its count equals the two keywords.
        if (and)
        {
            for (int i = 0; i < counters.size (); ++i)
            {
                if (counters.get (i).count == keywords.length)
                    ids.add (counters.get (i).data);
            }
        }
        else
        {
            // OR mode lists scores from highest to lowest: for the trace, 7 first, then 5 and 9 in
            // the order they were found.
            for (int c = highest_score; c > 0; -- c)
            {
                for (int i = 0; i < counters.size (); ++i)
                {
                    if (counters.get (i).count == c)
                        ids.add (counters.get (i).data);
                }
            }
        }
    }

    /** Returns without deserializing the objects by only returning IDs, which get
        lazily loaded. This is to make sure we don't block the main thread for very long,
        because we have to actually load the objects from the database.

       This is made into a List<Long> because it needs to be accessed by index.
       */
    public static List <Long> lazyTextQuery (String query, FullTextSearch fts)
    {
        // The query is lowercased and accent-stripped before searching, and AND mode is used.
        List <Long> ids = new LinkedList <> ();
        query = Util.removeAccents (query);
        query = query.toLowerCase ();
        Datastore.getIdsByQuery (ids, query, fts, true);

        return ids;
    }

    public static <T extends VersionedModel> List <T> eagerTextQuery (String query, FullTextSearch fts,
        final Class <T> klass)
    {
        // Lists.transform returns a lazy view, so each model is loaded from the database when an
        // element is read, and again on every read.
        return Lists.transform (lazyTextQuery (query, fts), new Function <Long, T> () {

            @Override
            public @Nullable T apply (@Nullable Long input)
            {
                return getVersionById (input, klass);
            }
        });

    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////
    // utilities

    public static List <Long> getTourIds()
    {
        // Only the first 100 tour rows by id are read. Rows outside the active snapshot are
        // dropped inside that page.
        List<Long> tourIds = new ArrayList <> ();
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream ();
        try
        {
            // The JSON array is built in memory, then parsed back into a tree to read the ids.
            get_versions_by_type (outputStream, "tour", 0, 100);
        }
        catch (IOException e)
        {
            TristanLogger.error (e);
            return (tourIds);
        }

        ObjectMapper mapper = new ObjectMapper ();

        JsonNode jsonNode = null;

        try
        {
            jsonNode = mapper.readValue (outputStream.toString (), JsonNode.class);
        }
        catch (Exception e)
        {
            TristanLogger.error (e);
        }

        if (jsonNode != null)
        {
            // dive into the json and extract the tour ids
            for (int j = 0; j < jsonNode.size (); j++)
            {
                JsonNode tourNode = jsonNode.get (j);
                if (tourNode == null)
                    continue;

                JsonNode typeNode = tourNode.get ("type");
                // Elements whose type is missing or not "tour" are skipped.
                if (typeNode == null || !typeNode.getTextValue ().equals ("tour"))
                    continue;

                JsonNode idNode = tourNode.get ("id");
                if (idNode == null)
                    continue;

                tourIds.add (idNode.getValueAsLong ());
            }
        }

        return (tourIds);
    }

/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
// Model utilities and pure fetchers

    private static void registerTypeName (String type, TypeReference <? extends VersionedModel> typeRef)
    {
        //noinspection unchecked
        typeNameDefaults.put ((Class <? extends VersionedModel>) typeRef.getType (), type);
        // The merged map is cleared so the next typeNames() call picks up the new entry.
        typeNames = null;
    }

    public static void registerTypeNameOverride (String type, TypeReference <? extends VersionedModel> typeRef)
    {
        //noinspection unchecked
        typeNameOverrides.put ((Class <? extends VersionedModel>) typeRef.getType (), type);
        // Overrides are merged after the defaults, and typeNames is rebuilt on next use.
        typeNames = null;
    }

    public static Map <Class <? extends VersionedModel>, String> typeNames ()
    {
        // Rebuilt lazily from both maps, and reused until a register call clears it.
        if (typeNames == null)
        {
            ImmutableMap.Builder<Class <? extends VersionedModel>, String> builder = ImmutableMap.builder ();
            builder.putAll (typeNameDefaults);
            builder.putAll (typeNameOverrides);
            typeNames = builder.build ();
        }

        return (typeNames);
    }

    public static <T extends VersionedModel> String typeNameFromType (Class <T> file_class)
    {
        // An exact class match is tried first. Otherwise, the first registered superclass in map
        // order supplies the type name.
        String file_type = typeNames ().get (file_class);
        if (file_type == null)
        {
            for (Map.Entry <Class <? extends VersionedModel>, String> entry : typeNames ().entrySet ())
            {
                //noinspection unchecked,rawtypes
                if (((Class) entry.getKey ()).isAssignableFrom (file_class))
                {
                    file_type = entry.getValue ();
                    break;
                }
            }
        }

        return (file_type);
    }

    // Greedy zeros still leave at least one character for the group, since .+ must match.
    private static Pattern reLeadingZero = Pattern.compile ("^0*(.+)");

    /**
     * Strip left zeros.
     */
    public static String stripCodeZeros (String code)
    {
        code = code.trim ();

        Matcher matcher = reLeadingZero.matcher (code);

        // Trace: " 0042 " becomes "42", "000" becomes "0", and "" or blank becomes "" because .+
        // needs a character.
        return matcher.matches () ? matcher.group (1) : "";
    }

    @Nullable
    public static Stop lookupStopByCode (String code)
    {
        // The query code is normalized the same way the stop code extractor normalized it when
        // indexing.
        Iterable <Stop> stops = LookupHandler.fetch_field ("code", stripCodeZeros (code), Stop.class);

        for (Stop stop : stops)
        {
            /* In the case that a code exists with no info for this language,
               behave like the code has not been found. */
            if (stop.hasLanguage ())
                return (stop);
        }
        return null;
    }

    public static List <Stop> lookupStopsByCode (String code)
    {
        List <Stop> stops = new ArrayList <> ();
        Iterable <Stop> possibleStops = LookupHandler.fetch_field ("code", stripCodeZeros (code), Stop.class);

        for (Stop stop : possibleStops)
        {
            /* In the case that a code exists with no info for this language,
               behave like the code has not been found. */
            if (stop.hasLanguage ())
                stops.add (stop);
        }
        return (stops);
    }

    @Nullable
    public static String mapNameFromStopLocation (String location)
    {
        if (!TextUtils.isEmpty (location))
        {
            // The map name is the trimmed text before the first colon. For example, "Hall A :
            // 120,45" gives "Hall A", and an empty or blank first part gives null.
            String[] parts = location.split (":");

            if (parts.length > 0)
            {
                String map_link = parts[0].trim ();

                if (!TextUtils.isEmpty (map_link))
                    return map_link;
            }
        }
        return null;
    }

    public static void registerStopMapLookup ()
    {
        // Unlike the extractors registered in the static block, this one is only active once
        // registerStopMapLookup is called.
        LookupHandler.registerExtractor ("stop",
            Datastore.K_LOOKUP_STOP_MAP, new LookupHandler.IFieldExtractor ()
        {
            @Override
            public List <String> getValuesForField (JSONObject obj, String field) throws JSONException
            {
                final String location = obj.getString ("location");
                String map_link = mapNameFromStopLocation (location);

                // A stop with no map name returns an empty list, not null.
                return map_link != null ? ImmutableList.of (map_link) : ImmutableList.<String>of ();
            }

            @Override
            public int getFieldVersion (String field)
            {
                return 1;
            }
        });
    }

    @Nullable
    public static Tour tourFromStopId (long stop_id)
    {
        // The reverse index from the tour stops extractor finds tours that list this stop id.
        return (LookupHandler.fetch_first (Datastore.K_LOOKUP_STOP_TOUR, "" + stop_id, Tour.class));
    }

    public static List <Tour> toursFromStopId (long stop_id)
    {
        return (LookupHandler.fetch_field (Datastore.K_LOOKUP_STOP_TOUR, "" + stop_id, Tour.class));
    }

    public static String typeNameForType (TypeReference <? extends VersionedModel> typeReference)
    {
        //noinspection unchecked
        Class<? extends VersionedModel> klass = (Class<? extends VersionedModel>) (typeReference.getType ());
        // An unregistered type fails the null check instead of querying with a null type.
        String type = typeNames ().get (klass);
        Preconditions.checkNotNull (type, "Type not registered: {}", typeReference.getType ());
        return type;
    }

    public static <T extends VersionedModel> Collection <T> iterate (TypeReference <T> typeReference)
    {
        return new VersionedObjectCollection <T> (typeReference);
    }

    public static <T extends VersionedModel> Collection <T> iterate (TypeReference <T> typeReference, long snapshotId)
    {
        return new VersionedObjectCollection <T> (snapshotId, typeReference);
    }

    public static <T extends VersionedModel> Collection <T> iterateUnpurchased (TypeReference <T> typeReference, long snapshotId)
    {
        // Membership is filtered by the bundle's own parcel tags instead of the purchased tags.
        Collection <String> purchased_parcels = snapshot_entry_table.parcelTagsForBundle (snapshotId);
        //noinspection ConstantConditions
        return new VersionedObjectCollection <T> (snapshotId, typeReference, purchased_parcels);
    }

    public static Cursor cursor (TypeReference <? extends VersionedModel> typeReference)
    {
        String type = typeNameForType (typeReference);
        // The id is aliased to _id because Android's CursorAdapter requires that column.
        String query = "SELECT v.id AS _id, v.version_id, v.content FROM version as v WHERE v.type = ? ORDER BY v.id ASC";
        Cursor cursor = db.rawQuery (query, new String[] { type });
        // The predicate reads the active snapshot at call time, so rows are checked against
        // whatever snapshot is active when the filter runs.
        Predicate <Cursor> predicate = new Predicate <Cursor> ()
        {
            @Override
            public boolean apply (Cursor cursor)
            {
                long id = cursor.getLong (0);
                long version_id = cursor.getLong (1);
                //noinspection ConstantConditions
                return snapshotItemExists (id, version_id, Datastore.active_snapshot);
            }
        };
        return (Cursors.filter (cursor, predicate));
    }

    @Nullable
    public static <T> T byLanguage (Map <String, T> keyedValues, @Nullable String language)
    {
        T value = keyedValues.get (language);
        // Falls back to "en" when the requested language, including null, has no value.
        return value == null ? keyedValues.get ("en") : value;
    }

    @Nullable
    public static <T extends VersionedModel> T getObject (TypeReference <T> type, Cursor cursor)
    {
        T object;
        try
        {
            // Column 2 must hold the JSON content, as in the queries built by cursor() and
            // VersionedObjectCollection.
            object = Model.objectmapper.readValue (cursor.getString (2), type);
        }
        catch (IOException e)
        {
            TristanLogger.error (e);
            object = null;
        }
        return object;
    }

    public static <T extends VersionedModel> List <T> sortedVersions (TypeReference <T> type,
        Comparator <T> comparator)
    {
        // Copying the collection runs the query once and fills the list before sorting.
        ArrayList <T> list = new ArrayList <> (iterate (type));
        Collections.sort (list, comparator);
        return list;
    }

    public static class TaggedOrdinalComparator <T extends VersionedModel> implements Comparator <T>
    {
        @Override
        public int compare (T first, T second)
        {
            // Orders by the difference of the ordinal tag values. What a missing tag yields is up
            // to TagParser.
            return new TagParser ().intValueForTag (first.tags, "ordinal")
                - new TagParser ().intValueForTag (second.tags, "ordinal");
        }
    }

    /**
     * Creates a lazy View of a list
     */
    public static <T extends VersionedModel> List <T> lazyVersionList (final @Nullable List <Long> uidList,
                                                                            final Class<T> klass)
    {
        if (uidList != null)
        {
            // A lazy view: each get() loads the model again, and a null uid maps to a null
            // element.
            return (Lists.transform (uidList, new Function <Long, T> ()
            {

                @Nullable
                @Override
                public T apply (@Nullable Long uid)
                {
                    return uid == null ? null : Datastore.getVersionById (uid, klass);
                }
            }));
        }
        return (ImmutableList.of ());
    }

    public static class VersionedObjectCollection <T extends VersionedModel> extends AbstractCollection <T>
    {
        /**
         * size starts unknown and is set from the cursor's row count each time an iterator is
         * made.
         */
        private static final int SIZE_UNKNOWN = -1;
        private final TypeReference <T> listType;
        private final Collection <String> included_parcels;
        private final long snapshot_id;
        private final String query;
        private final String[] args;
        /**
         * The count is the raw number of rows returned by the query, taken before the snapshot and
         * parcel checks that the iterator applies.
         */
        private int size = SIZE_UNKNOWN;

        public VersionedObjectCollection (TypeReference <T> listType)
        {
            this (Datastore.active_snapshot, listType);
        }

        public VersionedObjectCollection (long snapshot_id, TypeReference <T> listType)
        {
            // With no explicit parcels, the downloaded purchased tags are captured when the
            // collection is built.
            this (snapshot_id, listType, Datastore.get_purchased_tags ());
        }

        public VersionedObjectCollection (long snapshot_id, TypeReference <T> listType,
                                          Collection <String> included_parcels)
        {
            // The default query selects every row of the registered type, ordered by id.
            this (snapshot_id,
                listType,
                "SELECT v.id, v.version_id, v.content, v.type FROM version as v WHERE v.type = ? ORDER BY v.id ASC",
                new String[]{Datastore.typeNameForType (listType)},
                included_parcels);
        }

        public VersionedObjectCollection (TypeReference <T> listType,
                                          String query,
                                          String[] args)
        {
            this (Datastore.active_snapshot, listType, query, args);
        }

        public VersionedObjectCollection (long snapshot_id, TypeReference <T> listType,
                                          String query,
                                          String[] args)
        {
            this (snapshot_id, listType, query, args, Datastore.get_purchased_tags ());
        }

        public VersionedObjectCollection (long snapshot_id, TypeReference <T> listType,
                                          String query,
                                          String[] args,
                                          Collection <String> included_parcels)
        {
            this.snapshot_id = snapshot_id;
            this.listType = listType;
            this.query = query;
            this.args = args;
            this.included_parcels = included_parcels;
        }

        @Override
        public Iterator <T> iterator ()
        {
            // Each call to iterator() runs the query again, so every iteration sees current data.
            final Cursor cursor = db.rawQuery (query, args);

            // getCount() forces the query to run, and the count is stored before any filtering.
            size = cursor.getCount ();

            if (!cursor.moveToFirst ())
            {
                cursor.close ();
                return (ImmutableList.<T>of ().iterator ());
            }

            return (new AbstractIterator <T> ()
            {
                @Nullable
                @Override
                @SuppressWarnings ("ConstantConditions")
                protected T computeNext ()
                {
                    // Rows are skipped until one passes the checks. Once the cursor runs past the
                    // last row, it is closed and the iteration ends.
                    while (!cursor.isClosed () && !cursor.isAfterLast ())
                    {
                        long id = cursor.getLong (0);
                        long version = cursor.getLong (1);

                        try
                        {

                            // Rows with id 0, outside the snapshot or parcel filter, or with null
                            // content are skipped with a debug log.
                            if (id == 0 ||
                                !snapshotItemExists (id, version, snapshot_id, included_parcels) ||
                                    // May not happen, but just in case...
                                cursor.getString (2) == null)
                            {
                                Log.d ("Datastore", "Missing data for " + listType.getType () + ": " + id + "/" + version + " in snapshot: " + snapshot_id);
                                continue;
                            }
                            String content = cursor.getString (2);
                            return ((T) Model.objectmapper.readValue (content, listType));
                        }
                        catch (IOException e)
                        {
                            TristanLogger.error (e, "While decoding model data for " + listType.getType () + ": " + id + "/" + version + " in snapshot: " + snapshot_id);
                        }
                        finally
                        {
                            // The cursor advances in finally even after a return, so the next
                            // computeNext starts on the following row and a failed row is not
                            // retried.
                            cursor.moveToNext ();
                        }
                    }
                    // Closing here releases the cursor as soon as the iteration is exhausted.
                    cursor.close ();
                    return (endOfData ());
                }

                @Override
                protected void finalize () throws Throwable
                {
                    // Cursors from iterators that were abandoned before the end are closed when
                    // the iterator is garbage collected.
                    cursor.close ();
                    super.finalize ();
                }
            });
        }

        @Override
        public int size ()
        {
            // When size is still unknown, an iterator is created just to run the query and record
            // the unfiltered row count.
            if (size == SIZE_UNKNOWN)
                iterator ();

            return (size);
        }
    }
}
