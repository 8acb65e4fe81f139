/*
 * Keeps a SQLite side table, field_lookup, that maps a (type, field, value) triple to the id and
 * version_id of the stored models that hold that value, so models can be found by field contents.
 * Extractors registered per type and field decide which strings get indexed. start must run before
 * any other call: it creates the tables and then calls ensureCurrentLookups, which compares each
 * extractor's version with the one recorded in field_lookup_version and rebuilds only the stale
 * fields from the version table. Instances exist only to hold compiled insert statements during a
 * batch of writes and must be closed with finish. Reads go through lookup_field, which keeps only
 * ids whose snapshot item exists; fetch_field and fetch_first then load the models.
 */
package com.brisalio.autour.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;

import com.google.common.base.Joiner;
import com.google.common.collect.Maps;
import com.brisalio.util.JSON;
import com.brisalio.util.TristanLogger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * To access:
 *   LookupHandler.fetch_first("architect", "Le Corbusier", Stop.class)
 *   LookupHandler.fetch_field("architect", "Le Corbusier", Stop.class)
 *
 * To register a lookup:
 *   LookupHandler.registerExtractor(type, field, new LookupHandler.IFieldExtractor() {
 *     public List<String> getValuesForField(JSONObject model, String field) throws JSONException {
 *       return ImmutableList.of(model.getString(field).toLowerCase());
 *     }
 *     public int getFieldVersion(String field) {
 *       return 1;
 *     }
 *   });
 *
 *   This will map every model's values for the named field to the model records.
 *   ensureCurrentLookups rebuilds the table for any field whose extractor version
 *   has changed.
 *
 * Per-model maintenance:
 *   handler.put_model(model_id, version_id, type, model);
 *   LookupHandler.delete_model(model_id, version_id);
 */
public class LookupHandler {
  
  /**
   * Shared by every static and instance method; it is null before start and after stop, so no
   * lookup call may run outside that window.
   */
  private static SQLiteDatabase db = null;
  /**
   * Registry of type name to field name to extractor; registerExtractor locks this map while it
   * adds an entry.
   */
  private static final Map<String, Map<String, LookupHandler.IFieldExtractor>>
    type_to_extractors = Maps.newHashMap();

  /**
   * getValuesForField returns the strings to index for one field, or null to index nothing;
   * raising the number from getFieldVersion is what makes ensureCurrentLookups rebuild that field.
   */
  public interface IFieldExtractor {
    @Nullable List<String> getValuesForField(JSONObject model, String field) throws JSONException;
    int getFieldVersion(String field);
  }

  /**
   * The inner map is created on the first field registered for a type; registering the same type
   * and field again replaces the earlier extractor. An extractor registered after start is not
   * rebuilt until ensureCurrentLookups runs again.
   */
  public static void registerExtractor(String type, 
                                       String field,
                                       LookupHandler.IFieldExtractor extractor) {
    synchronized (type_to_extractors) {
      Map<String, LookupHandler.IFieldExtractor> fields = type_to_extractors.get(type);
      if (fields == null) {
        fields = new HashMap<String, LookupHandler.IFieldExtractor>();
        type_to_extractors.put(type, fields);
      } 
      fields.put(field, extractor);
    }
  }

  /**
   * Creates the lookup tables and rebuilds any outdated lookups.
   */
  public static void start(SQLiteDatabase db_) {
    db = db_;

    // Only creation of the main table is guarded; a SQLiteException here is logged and start goes
    // on, whereas failures in the statements below propagate to the caller.
    try {
      db.execSQL("CREATE TABLE IF NOT EXISTS field_lookup (id INTEGER, version_id INTEGER, type TEXT, field TEXT, value TEXT)");
    } catch (SQLiteException e) {
      TristanLogger.error(e, "Failed to add field lookup table");
    }
    db.execSQL("CREATE INDEX IF NOT EXISTS idx_field_lookup ON field_lookup(type, field, value)");
    db.execSQL("CREATE INDEX IF NOT EXISTS idx_field_lookup_version ON field_lookup(id, version_id)");
    // The (type, field) primary key keeps one recorded version per field, which INSERT OR REPLACE
    // in setLookupVersion overwrites.
    db.execSQL("CREATE TABLE IF NOT EXISTS field_lookup_version (type TEXT, field TEXT, version INTEGER, PRIMARY KEY (type, field))");

    ensureCurrentLookups();
  }

  public static void stop() {
    db = null;
  }

  /**
   * Ensure the lookup data is rebuilt if any lookup version information has changed.
   */
  public static void ensureCurrentLookups() {
    // Starts with every registered field as needing a rebuild, then strikes out fields whose
    // stored version matches. Example: extractors give stop/architect = 2 and stop/title = 1;
    // stored rows are (stop, architect, 2) and (stop, title, 0); architect is removed, so only
    // stop/title is rebuilt and then recorded as 1.
    Map<String, Map<String, Integer>> expected_state = new HashMap<String, Map<String, Integer>>();
    for (Map.Entry<String, Map<String, LookupHandler.IFieldExtractor>> type_entry : 
        type_to_extractors.entrySet()) {
      Map<String, Integer> model_state = new HashMap<String, Integer>();
      for (Map.Entry<String, IFieldExtractor> field_entry : type_entry.getValue().entrySet()) {
        String field = field_entry.getKey();
        model_state.put(field, field_entry.getValue().getFieldVersion(field));
      }
      expected_state.put(type_entry.getKey(), model_state);
    }

    Cursor c = db.rawQuery("SELECT type, field, version FROM field_lookup_version", new String[] {});
    while (c.moveToNext()) {
      String type = c.getString(0);
      String field = c.getString(1);
      int version = c.getInt(2);
      // Stored rows for types or fields with no registered extractor are ignored and left in
      // place.
      Map<String, Integer> type_versions = expected_state.get(type);
      if (type_versions != null) {
        Integer field_version = type_versions.get(field);
        if ((field_version != null) && (version == field_version)) {
          type_versions.remove(field);
          // Dropping emptied types lets the size check below skip the rebuild entirely once every
          // field is current.
          if (type_versions.size() == 0) {
            expected_state.remove(type);
          }
        }
      }
    }
    c.close();
    if (expected_state.size() > 0) {
      // One instance is shared across all rebuilds so each insert statement is compiled only once.
      LookupHandler handler = new LookupHandler();
      for (Map.Entry<String, Map<String, Integer>> type_entry : expected_state.entrySet()) {
        String type = type_entry.getKey();
        // The version is written only after the rebuild returns, so an exception during the
        // rebuild leaves the old version and the field is retried on the next call.
        handler.rebuild_fields(type, type_entry.getValue().keySet());
        for (Map.Entry<String, Integer> field_entry : type_entry.getValue().entrySet()) {
          handler.setLookupVersion(type, field_entry.getKey(), field_entry.getValue());
        }
      }
      handler.finish();
    }
  }

  /**
   * Compiles the upsert on first use and reuses it for later fields of the same instance.
   */
  private void setLookupVersion(String type, String field, int lookup_version) {
    if (set_version_stmt == null) {
      set_version_stmt = db.compileStatement("INSERT OR REPLACE INTO field_lookup_version "
                                             + "(type, field, version) VALUES (?, ?, ?)");
    }
    set_version_stmt.bindString(1, type);
    set_version_stmt.bindString(2, field);
    set_version_stmt.bindLong(3, lookup_version);
    set_version_stmt.executeInsert();
  }

  /**
   * Compiled lazily on first use and tied to this instance; both are built on the db current at
   * that time.
   */
  private SQLiteStatement set_version_stmt = null;
  private SQLiteStatement put_model_stmt = null;

  /**
   * Releases the compiled insert statement.
   */
  public void finish() {
    // Must be called when an instance's batch of writes is done; the put statement stays null if
    // nothing was inserted.
    if (put_model_stmt != null) {
      put_model_stmt.close();
    }
  }

  /**
   * First deletes the existing rows for these fields, then re-extracts them from every stored
   * version of the type. For fields {architect, title} the clause is "type = ? AND field in (?,?)"
   * with args [type, architect, title].
   */
  public void rebuild_fields(String type, Collection<String> fields) {
    // Remove all existing data for this type
    String where_clause = "type = ? AND field in ("
        + Joiner.on(",").join(Collections.nCopies(fields.size(), "?"))
        + ")";

    String[] args = new String[fields.size() + 1];
    int idx = 0;
    args[idx++] = type;
    for (String field : fields) {
      args[idx++] = field;
    }
    db.delete("field_lookup", where_clause, args);

    // Build a new cache
    Cursor versions = db.rawQuery("SELECT id, version_id, content FROM version WHERE type = ?",
                                  new String[] { type });
    while (versions.moveToNext()) {
      long id = versions.getLong(0);
      long version_id = versions.getLong(1);
      // Rows whose content does not parse as a JSON object are skipped without indexing.
      JSONObject model = JSON.parseObjectOrNull(versions.getString(2));
      if (model != null) {
        // Only the fields being rebuilt are passed, so rows for other fields of the type, which
        // were not deleted, are not inserted twice.
        put_model(id, version_id, type, fields, model);
      }
    }
    
    versions.close();
  }

  /**
   * Indexes every registered field of the type; a type with no extractors inserts nothing.
   * field_lookup has no unique key, so calling this twice for one model stores its rows twice.
   */
  public void put_model(long id, long version_id, String type, JSONObject model) {
    Map<String, LookupHandler.IFieldExtractor> fields = type_to_extractors.get(type);
    if (fields != null) {
      put_model(id, version_id, type, fields.keySet(), model);
    }
  }

  /**
   * Inserts a lookup row for each value the registered extractors find in the given fields.
   */
  public void put_model(long id, long version_id, String type, Collection<String> field_names, JSONObject model) {
    if (put_model_stmt == null) {
      put_model_stmt = db.compileStatement("INSERT INTO field_lookup (id, version_id, type, field, value) VALUES (?, ?, ?, ?, ?)");
    }

    // The statement is rebound and executed once per value, so one compiled statement serves all
    // rows.
    SQLiteStatement stmt = put_model_stmt;
    Map<String, IFieldExtractor> type_fields = type_to_extractors.get(type);
    if (type_fields != null) {
      for (String field : field_names) {
        // Field names without an extractor for this type are skipped.
        IFieldExtractor extractor = type_fields.get(field);
          if (extractor != null)  {
            try {
              // The values are computed before any insert, so a JSONException from one field adds
              // no rows for that field and is logged while the remaining fields still run.
              List<String> values = extractor.getValuesForField(model, field);
              if (values != null) {
                for (String value : values) {
                  stmt.bindLong(1, id);
                  stmt.bindLong(2, version_id);
                  stmt.bindString(3, type);
                  stmt.bindString(4, field);
                  stmt.bindString(5, value);
                  stmt.executeInsert();
                }
              }
            } catch (JSONException e) {
              TristanLogger.error(e);
            }
          }
      }
    }
  }
 
  /**
   * Removes the rows of this exact id and version pair across every type and field.
   */
  public static void delete_model(long id, long version_id) {
    String[] where_args = { id + "", version_id + ""};
    db.delete("field_lookup", "id = ? AND version_id = ?", where_args);
  }
  
  /**
   * The value is matched exactly, so callers must pass it in the form the extractor stored, such
   * as lowercased. The result holds only ids, can repeat an id if a model produced the same value
   * twice, and has no defined order.
   */
  public static List<Long> lookup_field(String type, String field, String value) {
    List<Long> rval = new ArrayList<Long>();
    Cursor c = db.rawQuery("SELECT id, version_id FROM field_lookup WHERE type = ? AND field = ? AND value = ?",
                           new String[] {type, field, value});
    while (c.moveToNext()) {
      long id = c.getLong(0);
      long version_id = c.getLong(1);
      // Rows whose id and version pair fails snapshotItemExists are dropped, so only ids the
      // current snapshot still holds are returned.
      if (Datastore.snapshotItemExists(id, version_id)) {
        rval.add(id);                                            
      }
    }
    c.close();
    return rval;
  }

  public static <T extends VersionedModel> List<T> fetch_field(String field_name,
                                                               String value,
                                                               Class<T> model_class) {
    // The class is turned into the type name used in field_lookup, then each matching id is loaded
    // by a separate getVersionById call.
    String type = Datastore.typeNameFromType(model_class);
    List<Long> field_ids = lookup_field(type, field_name, value);
    List<T> rval = new ArrayList<T>(field_ids.size());
    for (long field_id : field_ids) {
      rval.add(Datastore.getVersionById(field_id, model_class));
    }
    return rval;
  }

  @Nullable
  public static <T extends VersionedModel> T fetch_first(String field_name,
                                                         String value,
                                                         Class<T> model_class) {
    String type = Datastore.typeNameFromType(model_class);
    List<Long> field_ids = lookup_field(type, field_name, value);
    // Returns the first id the query yields, or null when none matched.
    if (field_ids.size() > 0) {
      return Datastore.getVersionById(field_ids.get(0), model_class);
    }
    return null;
  }
}
