package com.brisalio.autour.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Pair;

import com.google.common.collect.ImmutableList;
import com.brisalio.network.DownloadSet;
import com.brisalio.util.Platform;
import com.brisalio.util.TristanLogger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.codehaus.jackson.JsonNode;

/**
 * Helpers for handling content bundles.
 */
public class Bundle {
	private JsonNode object;

    /**
     * The unique id for this bundle, not to be confused with the bundle_hash included in
     * the server's JSON.  When we create a new bundle, we set the bundle_id based on the
     * new row in the database.
     */
	long bundle_id;

    /**
     * The id of the pack this bundle belongs to
     */
	long pack_id;

    /**
     * The URL of this bundle
     */
	private String bundle_url;

    /**
     * All the items in this bundle have been marked as complete
     */
	private boolean complete;

    /**
     * Whether this bundle has been fetched
     */
	private boolean fetched;

    /**
     * This bundle is required rather than optional
     */
	private boolean required;

	/**
	 * Order must match the column indexes 0 to 6 read in fromCursor.
	 */
	private static final List<String> BUNDLE_COLUMN_LIST = ImmutableList.of(
		"raw_json",
		"bundle_url",
		"complete",
		"fetched",
		"required",
		"bundle_id",
		"pack_id");
	
	private Bundle(JsonNode object) {
		this.object = object;
	}
	
	public String getHash() {
		// The hash, human_name and name getters throw NullPointerException if the key is missing
		// from the JSON.
		return object.get("hash").getTextValue();
	}
	
	public String getHumanName() {
		return object.get("human_name").getTextValue();
	}
	
	public List<String> getLanguages() {
		JsonNode languagesArray = object.get("languages");
		List<String> result = new ArrayList<String>(languagesArray.size());

		for (JsonNode node : languagesArray) {
			result.add(node.getTextValue());
		}

		return result;
	}
	
	public String getName() {
		return object.get("name").getTextValue();
	}
	
	public String getFiles() {
		JsonNode files = object.get("files");
		// A bundle with no "files" key counts as "mixed".
		return (null == files) ? "mixed" : files.getTextValue();
	}
	
	public JsonNode get(String key) {
		return object.get(key);
	}

    public long getBundleID() {
        return bundle_id;
    }

    public long getPackID() {
        return pack_id;
    }

    public String getBundleURL() {
        return bundle_url;
    }

    public boolean isComplete() {
        return complete;
    }

    public boolean isStreamed() {
        return "stream".equals(getFiles());
    }

    public boolean isFetched() {
        return fetched;
    }

    public void setFetched(boolean fetched) {
        this.fetched = fetched;
    }

    public boolean isRequired() {
        return required;
    }

    public DownloadSet calculateDownloadSet(final String language) {
        final Application application = Application.getCurrent();
        // Null means nothing is to be downloaded. updateCompleteBundles treats a null set as
        // complete.
        if (application == null || (!application.shouldCacheAll() && isStreamed())) {
            return null;
        }

        // If the Application is downloading all content (shouldCacheAll), then we want
        // to cache everything in this bundle.
        boolean cacheAllFiles = application.shouldCacheAll() || "download".equals(getFiles());

		return DownloadSet.fromBundle(this, cacheAllFiles, language);
	}

    public static Bundle saveBundle(JsonNode object, long pack_id, boolean required, String bundle_url) {
        final SQLiteDatabase db = Datastore.newConnection();
        // New rows always start with complete = 0 and fetched = 0, matching the fields set below.
        final SQLiteStatement statement = db.compileStatement("INSERT INTO bundle (bundle_hash, name, raw_json, pack_id, required, bundle_url, complete, fetched) VALUES (?, ?, ?, ?, ?, ?, 0, 0)");
        final Bundle bundle = new Bundle(object);
        bundle.pack_id = pack_id;
        bundle.required = required;
        bundle.bundle_url = bundle_url;
        bundle.fetched = false;
        bundle.complete = false;

        try {
            statement.bindString(1, bundle.getHash());
            statement.bindString(2, bundle.getName());
            statement.bindString(3, object.toString());
            statement.bindLong(4, pack_id);
            statement.bindLong(5, required ? 1 : 0);
            statement.bindString(6, bundle_url);
            // executeInsert returns the new row id, or -1 if the insert failed.
            bundle.bundle_id = statement.executeInsert();
        } finally {
            statement.close();
            db.close();
        }
        return bundle;
    }

    private static String bundleColumns() {
        return bundleColumns("bundle");
    }

    /**
     * Prefixes each column with the table name, e.g. "bundle.raw_json, bundle.bundle_url, ...".
     */
    private static String bundleColumns(final String tableName) {
        final StringBuilder result = new StringBuilder();
        boolean firstItem = true;
        for (String column : BUNDLE_COLUMN_LIST) {
            if (!firstItem) {
                result.append(", ");
            }
            result.append(tableName);
            result.append(".");
            result.append(column);
            firstItem = false;
        }

        return result.toString();
    }

    public static List<SnapshotItem> snapshotItemsForBundleId(final SQLiteDatabase db, final long snapshot_id, final long bundle_id) {
        // Issues one further query per entry through get_snapshot_item.
        final Cursor cursor = db.rawQuery("SELECT id FROM bundle_entry WHERE bundle_id = ?", new String[]{""+bundle_id});
        final ArrayList<SnapshotItem> result = new ArrayList<SnapshotItem>(cursor.getCount());
        while (cursor.moveToNext()) {
            result.add(Datastore.get_snapshot_item(db, snapshot_id, cursor.getLong(0)));
        }
        cursor.close();
        return result;
    }

    public static List<SnapshotItem> snapshotItemsForBundleId(final long snapshot_id, final long bundle_id) {
        return snapshotItemsForBundleId(Datastore.sharedConnection(), snapshot_id, bundle_id);
    }
	
	public static void deleteFilesForBundleIDs(Collection<Long> bundle_ids) {
		// Find all assets and versions that are in these bundles, but make
		// sure that we don't delete files that are wanted by other bundles
		Pair<Long,Long> versionAssetPair;
		// Keys are (id, version_id) pairs. A pair is deleted only if no kept bundle lists it,
		// whatever the row order. A pair first seen in a deleted bundle is pulled out of
		// shouldDelete once a kept bundle lists it. After that it is never added back. Only
		// entries of complete bundles in active packs are considered.
		Set<Pair<Long,Long>> shouldKeep = new HashSet<Pair<Long,Long>>();
		Set<Pair<Long,Long>> shouldDelete = new HashSet<Pair<Long,Long>>();
		final SQLiteDatabase db = Datastore.newConnection();
        db.beginTransaction();
		try {
			final Cursor c = db.rawQuery(
                "SELECT be.id, be.version_id, be.bundle_id FROM bundle_entry be " +
                "LEFT JOIN version AS v ON be.id = v.id AND be.version_id = v.version_id " +
                "LEFT JOIN bundle b ON be.bundle_id = b.bundle_id " +
                "LEFT JOIN pack p ON b.pack_id = p.pack_id " +
                " WHERE v.type=\"file\" AND p.active = 1 AND b.complete = 1",
                null
            );
			while (c.moveToNext()) {
                versionAssetPair = new Pair<Long, Long>(Long.valueOf(c.getLong(0)), Long.valueOf(c.getLong(1)));
				if (bundle_ids.contains(c.getLong(2))) {
					// This bundle is being deleted
					if (!shouldKeep.contains(versionAssetPair)) {
						shouldDelete.add(versionAssetPair);
					}
				} else {
					// Bundle is being kept, so don't delete these files
					if (shouldDelete.contains(versionAssetPair)) {
						shouldDelete.remove(versionAssetPair);
					}
					shouldKeep.add(versionAssetPair);
				}
			}
			c.close();
			// Bundles are marked incomplete in the same transaction. Files are removed only after
			// the commit, so a failed deletion leaves them on disk with the rows already
			// incomplete.
			for (long bid : bundle_ids) {
				db.execSQL("UPDATE bundle SET complete = 0 WHERE bundle_id = ?", new Object[]{bid});
			}
            db.setTransactionSuccessful();
		} finally {
            db.endTransaction();
			db.close();
		}
		
		// Carry out the actual file deletion
		for (Pair<Long, Long> id : shouldDelete) {
			FileVersion f = Datastore.get_file(id.first, id.second);
			if (null != f) {
				File fh = Platform.getFile(f.get_path());
				// Files already gone from disk are skipped.
				if (null != fh && fh.exists()) {
					fh.delete();
				}
			}
		}
	}

    /**
     * @return List of Bundles for all active packs which have not been marked as required
     */
    public static List<Bundle> availableOptionalBundles() {
        // The pack.active filter also drops bundles with no matching pack, despite the LEFT JOIN.
        final Cursor c = Datastore.sharedConnection().rawQuery(
            "SELECT " + Bundle.bundleColumns() +
            " FROM bundle LEFT JOIN pack ON bundle.pack_id = pack.pack_id" +
            " WHERE pack.active = 1 AND bundle.required = 0", null);

        return readBundlesAndCloseCursor(c);
    }
	
	public static List<Bundle> lookupBundles(long pack_id, boolean required) {
        final Cursor c = Datastore.sharedConnection()
            .rawQuery("SELECT " + Bundle.bundleColumns()
                + " FROM bundle"
                + " WHERE pack_id = ? AND required = ?",
                new String[]{"" + pack_id, required ? "1" : "0"});

        return readBundlesAndCloseCursor(c);
	}

    /**
     * Reads a list of bundles from a cursor and closes the cursor when done.
     * @param c - Cursor of bundle data, see {@link #BUNDLE_COLUMN_LIST}
     * @return List of bundles in the cursor
     */
    private static List<Bundle> readBundlesAndCloseCursor(final Cursor c) {
        final List<Bundle> result = new ArrayList<Bundle>(c.getCount());
        while (c.moveToNext()) {
            // fromCursor returns null when raw_json cannot be parsed. Such rows are left out of
            // the result.
            Bundle bundle = fromCursor(c);
            if (null != bundle) {
                result.add(bundle);
            }
        }
        c.close();
        return result;
    }

    private static Bundle fromCursor(final Cursor c) {
        try {
            Bundle bundle = new Bundle(Model.objectmapper.readValue(c.getString(0), JsonNode.class));
            bundle.bundle_url = c.getString(1);
            bundle.complete = (0 != c.getInt(2));
            bundle.fetched = (0 != c.getInt(3));
            bundle.required = (0 != c.getInt(4));
            bundle.bundle_id = c.getLong(5);
            bundle.pack_id = c.getLong(6);

            return bundle;
        } catch (IOException e) {
            TristanLogger.error(e);
        }

        return null;
    }
	
	/**
	 * Go through unmarked assets for the bundles in this pack, checking
	 * each bundle for completeness.
	 */
	public static void updateCompleteBundles(long pack_id) {
		// Don't bother listing bundles already marked as complete.
		final String language = (null == Application.getCurrent() || Application.getCurrent().shouldCacheAll()) ?
			null : Datastore.get_language();

		final SQLiteDatabase db = Datastore.newConnection();
		try {
            // Only bundles that were fetched but are not yet complete are checked. A bundle is
            // never set back to incomplete here.
            final Cursor c = db.rawQuery("SELECT " + Bundle.bundleColumns() + " FROM bundle WHERE pack_id = ? AND complete = 0 AND fetched = 1",
                new String[]{""+pack_id});

            try {
                while (c.moveToNext()) {
                    Bundle bundle = Bundle.fromCursor(c);
                    DownloadSet dset = bundle.calculateDownloadSet(language);
                    // A null set means a streamed bundle with no full caching, or no Application.
                    // Either way it is marked complete.
                    if (null == dset || dset.getDownloadState() == DownloadSet.Status.COMPLETE) {
                        db.execSQL("UPDATE bundle SET complete = 1 WHERE bundle_id = ?", new Object[]{bundle.getBundleID()});
                    }
                }
            } finally {
                c.close();
            }
		} finally {
			db.close();
		}
	}
}
