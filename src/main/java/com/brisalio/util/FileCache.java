package com.brisalio.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.google.common.io.Files;
import com.google.common.io.Resources;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.brisalio.threading.ThreadUtil;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

import javax.annotation.Nullable;

/**
 * A local URL-based file cache, backed by a SQLite index of cached files.
 */
public class FileCache {

    /** Pass as the number of days stale to always treat a previously stored file as stale. */
    public static final int DAYS_ALWAYS_STALE = 0;
    /** Pass to {@link #pathForCachedFile(String, int)} to not add the File to the cache. The only time you want a file added to the cache is if
     * as soon as it exists, its contents are populated and valid. */
    public static final int DAYS_DONT_UPDATE = -1;
    /** Pass as the number of days to expire to store a cache entry without an expiry date. */
    public static final int DAYS_NO_EXPIRY = 0;
    private static final int RETRIEVE_DEFAULT_DAYS_STALE = 1;
    private static final int RETRIEVE_DEFAULT_DAYS_TO_EXPIRE = 7;

    /**
     * Gets the app-specific cache directory, preferring external storage.
     * @param parent A Context to be used for storage location lookup.
     * @return An absolute pathname for the desired directory.
     */
    public static File cacheDir(Context parent) {
        return cacheFile(parent, null);
    }

    /**
     * Gets a file in this application's cache directory.
     *
     *
     * @param parent A Context to be used for storage location lookup.
     * @param fileName A filename in the cache directory. If null, the cache directory name will be returned.
     * @return An absolute pathname for the desired file or directory.
     */
    public static File cacheFile(Context parent, String fileName) {
        // Prefer external cache, but if external cache isn't accessible, use internal cache.
        File cacheDir = parent.getExternalCacheDir();
        // A missing or read-only external cache falls back to the internal cache directory.
        if (cacheDir == null || !cacheDir.exists() || !cacheDir.canWrite()) {
            cacheDir = parent.getCacheDir();
        }
        return fileName != null ? new File(cacheDir, fileName) : cacheDir;
    }

    private final Context context;
    private SQLiteDatabase db;
    private File directoryPath;


    public interface FileHandler {
        /** Receive the result of {@link com.brisalio.util.FileCache#retrieveFile(java.net.URL, com.brisalio.util.FileCache.FileHandler)} or its related methods. */
        void onFileRetrieved(@Nullable File result);
    }

    /** @param context The context of the application on whose behalf a FileCache should be generated. */
    public FileCache(Context context) {
        this.context = context;
    }

    /**
     * Opens the index lazily on first use; every later call reuses the open database.
     */
    private boolean ensureAvailable() {
        if (db != null) {
            return true;
        }

        File cacheDir = cacheDir(context);
        if (cacheDir == null) {
            return false;
        }

        directoryPath = new File(cacheDir, "filecache");
        if (!directoryPath.exists()) {
            if (!directoryPath.mkdirs()) {
                return false;
            }
        }

        try {
            db = SQLiteDatabase.openOrCreateDatabase(new File(directoryPath, "filecache.db"), null);
            db.execSQL("CREATE TABLE IF NOT EXISTS cache (key TEXT PRIMARY KEY, filename TEXT, expires INTEGER, lastUpdate INTEGER)");
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_expires ON cache(expires)");
            return true;
        } catch (SQLiteException e) {
            TristanLogger.error(e);
            return false;
        }
    }

    public void close() {
        if (!ensureAvailable()) {
            return;
        }
        db.close();
        db = null;
    }

    private static FileCache fileCache;

    /**
     * Retrieves a shared singleton FileCache object, created with the first given Context.
     * @param context A Context instance for database and filesystem access.
     * @return The shared FileCache instance.
     */
    public static FileCache get(Context context) {
        if (fileCache == null) {
            fileCache = new FileCache(context);
        }
        return fileCache;
    }


    /**
     * Gets a handle to an item with the given key, with the lifetime of {@code daysToExpire}.
     *
     * @param key The cache key for this file -- usually a URL.
     * @param daysToExpire The number of days after today before this file will expire under normal cache purges.
     * @return A handle to a File, whose contents are not yet populated if a local one was not found; null if an error occurred.
     */
    @Nullable
    public File pathForCachedFile(String key, int daysToExpire) {
        if (!ensureAvailable()) {
            return null;
        }

        final String[] keys = new String[]{ key };
        String filename;
        Long lastUpdate;

        final Cursor c = db.rawQuery("SELECT filename, lastUpdate FROM cache WHERE key = ?", keys);

        if (c.moveToFirst()) {
            filename = c.getString(0);
            lastUpdate = c.isNull(1) ? null : c.getLong(1);
        } else {
            filename = null;
            lastUpdate = null;
        }
        c.close();

        if (daysToExpire != DAYS_DONT_UPDATE) {
            // add an entry to the cache for the given key and expiry.
            Long expires;
            // 0 (DAYS_NO_EXPIRY) stores a null expiry, and removeExpired never matches a NULL in
            // its less-than test.
            if (daysToExpire != 0) {
                final Calendar cal = Calendar.getInstance();
                cal.add(Calendar.DAY_OF_YEAR, daysToExpire);
                expires = cal.getTimeInMillis();
            } else {
                expires = null;
            }

            if (filename == null) {
                // Only a purely alphabetic last segment is kept as the extension. For example,
                // "a/b.png" gives ".png", while "x.mp3" or "host/file" gives a bare "." suffix.
                final String[] parts = key.split("\\.");
                String ext = "";
                if (parts.length > 1) {
                    ext = parts[parts.length - 1];

                    if (!ext.matches("[a-zA-Z_-]+")) {
                        ext = "";
                    }
                }
                // Names are random, so a key always keeps the filename it was first given;
                // reinsertion keeps the existing name and lastUpdate.
                filename = UUID.randomUUID() + "." + ext;
            }

            // Inserting before the file exists means a failed download leaves an index row with a
            // null lastUpdate, which isFileStale treats as stale.
            db.execSQL("INSERT OR REPLACE INTO cache (key, filename, expires, lastUpdate) VALUES (?, ?, ?, ?)",
                    new Object[] { key, filename, expires, lastUpdate });
        }

        if (filename == null) {
            return null;
        }

        return new File(directoryPath, filename);
    }



    /**
     * Pass-through for {@link #pathForCachedFile(String, int)} that passes DAYS_DONT_UPDATE, preventing this call from putting the file or its blank version in a database.
     */
    @Nullable
    public File pathForCachedFile(String key) {
        return pathForCachedFile(key, DAYS_DONT_UPDATE);
    }


    /**
     * Removes a file from the cache, clearing its contents from disk and out of the database.
     * If this call is performed on a file's URL, and the file is still in use, results are undefined.
     * @param url The URL of the (local) file to delete.
     */
    public void removeCachedFile(String url) {
        if (!ensureAvailable()) {
            return;
        }

        // The lookup uses DAYS_DONT_UPDATE so it does not create an entry for a key that is not in
        // the cache.
        final File existing = pathForCachedFile(url);
        if (existing != null) {
            db.execSQL("DELETE FROM cache WHERE key = ?", new String[] { url });
            existing.delete();
        }
    }

    private static long tsNow() {
        return Calendar.getInstance().getTimeInMillis();
    }

    /**
     * Purges all files from the cache that have passed their expiry. Entries without an expiry are kept.
     * See also {@link com.brisalio.util.FileCache#isFileStale(String, int)}.
     */
    public void removeExpired() {
        if (!ensureAvailable()) {
            return;
        }

        final long tsNow = tsNow();
        // The timestamp is a long, so building it into the SQL text is used here instead of a
        // bound parameter.
        String query = "SELECT filename FROM cache WHERE expires < " + tsNow;
        final Cursor c = db.rawQuery(query, null);
        // Filenames are collected before the rows are deleted, then the files are removed after
        // the delete.
        final ArrayList<File> expired = new ArrayList<File>(c.getCount());
        while (c.moveToNext()) {
            expired.add(new File(directoryPath, c.getString(0)));
        }
        c.close();

        query = "DELETE FROM cache WHERE expires < " + tsNow;
        db.execSQL(query);

        for (final File i : expired) {
            i.delete();
        }
    }


    /**
     * Finds the date that the given URL was last marked as updated.
     * @param url The URL of the file to check.
     * @return The last saved update date; may be null if never updated.
     */
    @Nullable
    public Date getLastUpdated(String url) {
        if (!ensureAvailable()) {
            return null;
        }

        final Cursor c = db.rawQuery("SELECT lastUpdate FROM cache WHERE key = ?", new String[] { url });
        Date lastUpdate = null;
        if (c.moveToFirst() && !c.isNull(0)) {
            lastUpdate = new Date(c.getLong(0));
        }
        c.close();
        return lastUpdate;
    }

    /**
     * Determines if a key was last updated before a certain number of days.
     * @param key The ID of the stored item.
     * @param daysStale The number of days before today when a file is "stale" and should be ignored when retrieved. A value of 0 means always stale (ignore previously stored file).
     * @return true if the file is older than the given thresholds.
     */
    public boolean isFileStale(String key, int daysStale) {
        // 0 means always stale, even if lastUpdate is recent.
        if (daysStale == 0) {
            return true;
        }
        final Date last = getLastUpdated(key);
        final Calendar cal = Calendar.getInstance();
        // For example, with daysStale=1, anything last updated more than 24 hours ago is stale.
        cal.add(Calendar.DAY_OF_YEAR, -daysStale);
        return last == null || last.before(cal.getTime());
    }

    /**
     * Sets that a file's lastUpdated date is now.
     * @param key The key of the file to update the timestamp of.
     */
    public void markAsUpdated(String key) {
        // Does not call ensureAvailable, so it relies on an earlier call having opened db.
        db.execSQL("UPDATE cache SET lastUpdate = ? WHERE key = ?", new Object[] { tsNow(), key });
    }

    /**
     * Allows downloading of a file by URL using the more portable URL object, storing under its String form.
     * @see #downloadFile(String, int)
     */
    public ListenableFuture<File> downloadFile(URL url, int daysToExpire) {
        return downloadFile(url, url.toString(), daysToExpire);
    }

    /**
     * Downloads a url to a file in the background, regardless of any previously stored version.
     * @param url The URL of a file to download.
     * @param daysToExpire A number of days to cache the file.
     * @return A listenable future callers can listen to to get a finished file; it fails if the file failed to download.
     * @see #downloadFile(java.net.URL, String, int)
     */
    public ListenableFuture<File> downloadFile(String url, int daysToExpire) {
        return downloadFile(url, daysToExpire, 0);
    }

    /**
     * Downloads an asset, or uses a locally stored value, by URL with a time of staleness.
     * @see #downloadFile(String, int)
     */
    public ListenableFuture<File> downloadFile(String url, int daysToExpire, int daysStale) {
        try {
            return downloadFile(new URL(url), url, daysToExpire, daysStale);
        } catch (MalformedURLException e) {
            TristanLogger.error(e);
            return CancellableFutureTask.immediateFailure(e);
        }
    }

    /**
     * Downloads a URL if it is stale, else returns the cached version immediately.
     * @see #downloadFile(String, int)
     */
    public ListenableFuture<File> downloadFile(final URL url, final String key, int daysToExpire, int daysStale) {
        if (isFileStale(key, daysStale)) {
            return downloadFile(url, key, daysToExpire);
        } else {
            return CancellableFutureTask.immediate(pathForCachedFile(key, daysToExpire));
        }
    }

    /**
     * Downloads from a URL object into the cache file stored under the given key.
     * @see #downloadFile(String, int)
     */
    public ListenableFuture<File> downloadFile(final URL url, final String key, int daysToExpire) {
        final File file = pathForCachedFile(key, daysToExpire);
        // If the cache is unavailable, the future succeeds with null instead of failing.
        if (file == null) {
            return Futures.immediateFuture(null);
        }

        final CancellableFutureTask<File> task = new CancellableFutureTask<File>(new Callable<File>() {
            @Override
            public File call() throws Exception {
                try {
                    Resources.asByteSource(url).copyTo(Files.asByteSink(file));
                    // The timestamp is written only after a full copy, so a partial download is
                    // never marked fresh.
                    markAsUpdated(key);
                } catch (IOException e) {
                    TristanLogger.warn(e);
                    // A partial file is deleted before rethrowing, so no truncated file is left
                    // behind.
                    file.delete();
                    throw e;
                }

                return file;
            }
        });
        ThreadUtil.threadpool.execute(task);
        return task;
    }


    /**
     * Allows retrieval of a file by URL only, with default caching policy (RETRIEVE_DEFAULT_DAYS_STALE).
     * @param url The URL to get a locally cached file for.
     * @return The result of downloadFile (possibly pulled from cache) as a ListenableFuture.
     */
    public ListenableFuture<File> retrieveFile(URL url) {
        final SettableFuture<File> ret = SettableFuture.create();
        retrieveFile(url, RETRIEVE_DEFAULT_DAYS_STALE, RETRIEVE_DEFAULT_DAYS_TO_EXPIRE, ThreadUtil.threadpool, new FileHandler() {
            @Override
            public void onFileRetrieved(@Nullable File file) {
                ret.set(file);
            }
        });
        return ret;
    }


    /**
     * Attempts to get a locally stored file for a given URL; if not found or {@code daysStale} has passed, tries to fetch it from the
     * network. The result is delivered on the UI thread.
     *
     * @param url The URL of a file from the internet to retrieve locally.
     * @param handler An object who will be given the result of the call as a callback.
     */
    public void retrieveFile(URL url, FileHandler handler) {
        retrieveFile(url, RETRIEVE_DEFAULT_DAYS_STALE, RETRIEVE_DEFAULT_DAYS_TO_EXPIRE, handler);
    }

    /**
     * @param url The URL of the file to retrieve.
     * @param daysStale The number of days old to allow when retrieving a file.
     * @param daysToExpire The number of days to save this file in a cache -- this can be higher than {@code daysStale} to make sure a slightly stale file is returned, but it should never be lower!
     * @param handler A callback to which the result is delivered on the UI thread.
     */
    public void retrieveFile(URL url, int daysStale, int daysToExpire, FileHandler handler) {
        retrieveFile(url, daysStale, daysToExpire, ThreadUtil.getUiThreadExecutor(), handler);
    }

    /**
     * @param url The URL of the file to retrieve.
     * @param daysStale The number of days old to allow when retrieving a file.
     * @param daysToExpire The number of days to save this file in a cache -- this can be higher than {@code daysStale} to make sure a slightly stale file is returned, but it should never be lower!
     * @param callbackExecutor The Executor on which the callback should be invoked.
     * @param handler A callback to which the result is delivered on the specified executor's thread.
     */
    public void retrieveFile(URL url, int daysStale, int daysToExpire, Executor callbackExecutor, FileHandler handler) {
        retrieveFile(url, url.toExternalForm(), daysStale, daysToExpire, callbackExecutor, handler);
    }

    /**
     * Allows a separate String key to be used in caches for this file; e.g. when using a URL with a specific scale parameter, a key of the base URL can be used.
     * @see #retrieveFile(java.net.URL, int, int, java.util.concurrent.Executor, FileCache.FileHandler)
     */
    public void retrieveFile(final URL url, final String key, final int daysStale, final int daysToExpire, final Executor callbackExecutor, final FileHandler handler) {
        ListenableFuture<File> result = null;

        if (!isFileStale(key, daysStale)) {
            final File existing = pathForCachedFile(key, daysToExpire);
            // A fresh index row whose file is missing falls through to a new download. A null path
            // (cache unavailable) is passed on as null.
            if (existing == null || existing.exists()) {
                result = Futures.immediateFuture(existing);
            }
        }

        if (result == null) {
            result = downloadFile(url, key, daysToExpire);
        }

        ThreadUtil.addFutureListener(result, new ThreadUtil.IFutureListener<File>() {
            @Override
            public void onFutureComplete(@Nullable File file) {
                handler.onFileRetrieved(file);
            }

            @Override
            public void onFutureError(Exception e) {
                // Failures reach the handler as a null file, so handlers only ever see
                // onFileRetrieved.
                TristanLogger.error(e);
                handler.onFileRetrieved(null);
            }
        }, callbackExecutor);
    }
}
