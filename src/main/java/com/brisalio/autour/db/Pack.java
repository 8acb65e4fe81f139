/*
 * Represents a content pack read from JSON and stored as a row in the pack table, with the raw
 * JSON, hash and an active flag. savePack inserts a new pack as inactive; makeActive makes one
 * pack the sole active row and then switches the datastore's active snapshot. activePack and
 * lookupHash rebuild a Pack from the stored raw_json and fill in pack_id and is_active from the
 * row, since those two come from columns rather than JSON.
 */
package com.brisalio.autour.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.brisalio.autour.AutourActivityBase;
import com.brisalio.util.TristanLogger;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonNode;

public class Pack {
  /**
   * Set from the pack row, not from JSON; a Pack bound straight from JSON keeps 0 and false.
   */
  private long pack_id;
  private boolean is_active;
  
  public long change_id;
  public String bundle_url;
  public String name;
  public String hash;
  public Map<String, Pack.ByLanguage> i18n;
  public List<String> languages;
  public List<JsonNode> downloadable_bundles;
  public List<JsonNode> required_bundles;

  public static class ByLanguage {
    public String admin_title;
  }

  public long getPackID() { return pack_id; }
  public boolean isActive() { return is_active; }
  public long getChangeID() { return change_id; }

  /**
   * Yields only languages present in both the pack and the app config; languages must be non-null,
   * since ImmutableSet.copyOf rejects null.
   */
  public Collection<String> availableLanguages() {
    return Sets.intersection(
        ImmutableSet.copyOf(languages),
        ImmutableSet.copyOf(AutourActivityBase.getConfig().getSupportedLanguages()));
  }

  public List<Bundle> lookupBundles(boolean isDownloadable) {
    return Bundle.lookupBundles(pack_id, isDownloadable);
  }

  public void makeActive() {
    SQLiteDatabase db = Datastore.newConnection();
    // Both updates run in one transaction, so once it commits this pack is the only row with
    // active = 1; if the id matches no row, every pack ends up inactive.
    db.beginTransaction();
    try {
      db.execSQL("UPDATE pack SET active = 1 WHERE pack_id = ?", new Object[] { getPackID() });
      db.execSQL("UPDATE pack SET active = 0 WHERE pack_id != ?", new Object[] { getPackID() });
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
      db.close();
    }
    // The active snapshot is switched only after the transaction has ended and its connection is
    // closed.
    Datastore.set_active_snapshot(Datastore.get_snapshot(getPackID()));
  }

  /**
   * Binding to Pack runs before the insert, so a node that fails to bind stores nothing. name and
   * hash must be present as text nodes; any exception is logged and null is returned. The new row
   * id becomes pack_id, and is_active stays false.
   */
  public static Pack savePack(JsonNode node) {
    SQLiteDatabase db = Datastore.newConnection();
    SQLiteStatement stmt = db.compileStatement("INSERT INTO pack (name, hash, raw_json, active) VALUES (?, ?, ?, 0)");
    try {
      Pack rval = Model.objectmapper.readValue(node, Pack.class);
      stmt.bindString(1, node.get("name").getTextValue());
      stmt.bindString(2, node.get("hash").getTextValue());
      stmt.bindString(3, node.toString());
      rval.pack_id = stmt.executeInsert();
      return rval;
    } catch (Exception e) {
      TristanLogger.error(e);
      return null;
    } finally {
      stmt.close();
      db.close();
    }
  }

  /** Return the pack_id or -1 if there is no active pack */
  public static long activePackID() {
    Cursor cursor = Datastore.sharedConnection().rawQuery(
        "SELECT pack_id FROM pack WHERE active = 1", null);
    try {
      return (cursor.moveToFirst()) ? (cursor.getLong(0)) : -1;
    } finally {
      cursor.close();
    }
  }

  public static Pack activePack() {
    Pack rval = null;
    Cursor cursor = Datastore.sharedConnection().rawQuery(
        "SELECT raw_json, pack_id FROM pack WHERE active = 1", null);
    try {
      // Returns null when no row is active, and also when the stored JSON fails to bind.
      if (cursor.moveToFirst()) {
        String raw_json = cursor.getString(0);
        rval = Model.objectmapper.readValue(raw_json, Pack.class);
        rval.pack_id = cursor.getLong(1);
        rval.is_active = true;
      }
    } catch (Exception e) {
      TristanLogger.error(e);
      rval = null;
    } finally {
      cursor.close();
    }
    return rval;
  }

  /** Returns the pack with the given hash, preferring an active one, or null if none exists. */
  public static Pack lookupHash(String in_hash) {
    Pack rval = null;
    // ORDER BY active DESC puts an active row first when several packs share the hash, and only
    // the first row is read.
    Cursor cursor = Datastore.sharedConnection().rawQuery(
        "SELECT raw_json, pack_id, active FROM pack WHERE hash = ? ORDER BY active DESC", 
        new String[] { in_hash });
    try {
      if (cursor.moveToFirst()) {
        String raw_json = cursor.getString(0);
        rval = Model.objectmapper.readValue(raw_json, Pack.class);
        rval.pack_id = cursor.getLong(1);
        rval.is_active = (cursor.getInt(2) != 0);
      }
    } catch (Exception e) {
      TristanLogger.error(e);
      rval = null;
    } finally {
      cursor.close();
    }
    return rval;
  }
}
