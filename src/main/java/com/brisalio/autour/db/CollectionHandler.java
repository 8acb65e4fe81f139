/*
 * Keeps favorite and recent item ids in two SQLite tables, behind static methods that share one
 * database handle. start stores the handle and creates the tables, so the other methods need it to
 * have run first; stop drops the handle. Write methods report a SQLiteException by returning
 * false. Read methods log it and return whatever they collected.
 */
package com.brisalio.autour.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Pair;

import com.brisalio.util.Platform;
import com.brisalio.util.TristanLogger;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CollectionHandler {
    /**
     * Set by start and cleared by stop; every query in this class goes through it.
     */
    private static SQLiteDatabase db = null;

    private CollectionHandler() {
    }

    public static void start(final SQLiteDatabase db) {
        CollectionHandler.db = db;

        try {
            // UNIQUE ON CONFLICT REPLACE makes re-adding an existing id replace its row rather
            // than fail, so ids never repeat and add_favorite still returns true.
            db.execSQL("CREATE TABLE IF NOT EXISTS favorites (id INTEGER UNIQUE ON CONFLICT REPLACE)");
        } catch (SQLiteException e) {
            // Setup errors are logged, not rethrown, so start always keeps the handle even if a
            // table could not be created.
            TristanLogger.error(e, "Failed to add favorites table");
        }
        try {
            // The same replace rule means adding a recent id again overwrites its old date, so
            // that id moves to its new place in get_recents' order.
            db.execSQL("CREATE TABLE IF NOT EXISTS recents (id INTEGER UNIQUE ON CONFLICT REPLACE, date TEXT)");
        } catch (SQLiteException e) {
            TristanLogger.error(e, "Failed to add recents table");
        }
    }

    public static void stop() {
        db = null;
    }

    public static boolean is_favorite(long id) {
        boolean result = false;
        Cursor c = null;
        try {
            c = db.rawQuery("SELECT id FROM favorites WHERE id = ?", new String[]{Long.toString(id)});
            // moveToFirst is true only when a matching row exists; on a query error result stays
            // false.
            result = c.moveToFirst();
        } catch (SQLiteException e) {
            TristanLogger.error(e, "could not check if uid " + id + " is favorite");
        } finally {
            if (null != c) c.close();
        }
        return result;
    }

    public static boolean add_favorite(long id) {
        try {
            db.execSQL("INSERT INTO favorites (id) VALUES (?)", new String[]{Long.toString(id)});
            return true;
        } catch (SQLiteException e) {
            // Write failures are swallowed without logging; callers only see the false result.
            return false;
        }
    }

    public static boolean remove_favorite(long id) {
        try {
            db.execSQL("DELETE FROM favorites WHERE id = ?", new String[]{Long.toString(id)});
            return true;
        } catch (SQLiteException e) {
            return false;
        }
    }

    public static boolean clear_favorites() {
        try {
            db.execSQL("DELETE FROM favorites");
            return true;
        } catch (SQLiteException e) {
            return false;
        }
    }

    public static List<Long> get_favorites() {
        final List<Long> result = new ArrayList<Long>();
        final String SQL = "SELECT id FROM favorites";
        Cursor c = null;
        try {
            c = db.rawQuery(SQL, null);
            // On an empty table moveToFirst is false, so an empty list is returned.
            if (c.moveToFirst()) {
                do {
                    result.add(c.getLong(0));
                } while (c.moveToNext());
            }
        } catch (SQLiteException e) {
            TristanLogger.error(e, "could not " + SQL);
        } finally {
            if (null != c) c.close();
        }
        return result;
    }

    public static boolean add_recent(long id) {
        try {
            // The date is stored as text, so the ORDER BY in get_recents compares these strings.
            db.execSQL("INSERT INTO recents (id, date) VALUES (?, ?)", new String[]{Long.toString(id), Platform.dateToString(new Date())});
            return true;
        } catch (SQLiteException e) {
            return false;
        }
    }

    public static boolean clear_recents() {
        try {
            db.execSQL("DELETE FROM recents");
            return true;
        } catch (SQLiteException e) {
            return false;
        }
    }

    public static List<Pair<Long, Date>> get_recents() {
        final List<Pair<Long, Date>> result = new ArrayList<Pair<Long, Date>>();
        final String SQL = "SELECT id, date FROM recents ORDER BY date";
        Cursor c = null;
        try {
            c = db.rawQuery(SQL, null);
            if (c.moveToFirst()) {
                do {
                    // The per-row catch skips only a row whose date fails to parse, and the loop
                    // goes on to the next one.
                    try {
                        long id = c.getLong(0);
                        Date date = Platform.stringToDateTime(c.getString(1));
                        result.add(new Pair<Long, Date>(id, date));
                    } catch (Exception e) {
                        TristanLogger.error(e, "Error in get_recents");
                    }
                } while (c.moveToNext());
            }
        } catch (SQLiteException e) {
            TristanLogger.error(e, "could not " + SQL);
        } finally {
            if (null != c) c.close();
        }
        return result;
    }
}
