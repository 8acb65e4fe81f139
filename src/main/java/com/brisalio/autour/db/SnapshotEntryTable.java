/*
 * Stores each bundle's snapshot item list in its own SQLite file, with tables for items, tags,
 * item-to-tag links and the bundle's parcel tags, and answers lookups against it. Writers
 * (addSnapshot, addSnapshotEntries) open a fresh writable handle and create the tables. They
 * insert through a SnapshotLoader inside one transaction, then close the handle and drop any
 * cached reader. Readers go through dbForSnapshot, which opens a read-only handle once per bundle,
 * loads the tag tables into memory and caches it in bundle_to_db. open() must run before any call
 * that touches that cache.
 */
package com.brisalio.autour.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.brisalio.autour.Autour;
import com.brisalio.util.Debug;
import com.brisalio.util.Platform;
import com.brisalio.util.TristanLogger;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

public class SnapshotEntryTable {
	private String path;
	/**
	 * Holds only read-only handles opened by dbForSnapshot(id, true); null before open() and after
	 * close().
	 */
	private HashMap<Long, Db> bundle_to_db;
	
	private static final boolean DEBUG = true;
	
	/**
	 * Picks the comparison sqlExprFilterByTags appends to its tag count: ANY needs at least one
	 * listed tag, ALL needs every listed tag, NONE needs none.
	 */
	public enum TagMatch { ANY, ALL, NONE }
	
	/**
	 * Read back by position in snapshotItemFromCursor, so the order here must match its
	 * getInt/getString indexes.
	 */
	static final private String[] SNAPSHOT_COLUMNS = {
		"id", "version_id", "type", "size", "content_size", "content_language", "mandatory"
	};
	
	/**
	 * In-memory copy of a bundle's tag tables taken at open time: tags is indexed by tag ID with
	 * null in unused slots, and tag_to_tag_id is the reverse map.
	 */
	private static class Db {
		public final SQLiteDatabase db;
		public final List<String> tags;
		public final List<Integer> parcel_tag_ids;
		public final Map<String, Integer> tag_to_tag_id;
		
		public Db(SQLiteDatabase db, List<String> tags, List<Integer> parcel_tag_ids, Map<String, Integer> tag_to_tag_id) {
			this.db = db;
			this.tags = tags;
			this.parcel_tag_ids = parcel_tag_ids;
			this.tag_to_tag_id = tag_to_tag_id;
		}
	}
	
	public SnapshotEntryTable(String path) {
		this.path = path;
	}
	
	/**
	 * Must be called before any method that reads or writes the handle cache, and again after
	 * close().
	 */
	public synchronized void open() {
		bundle_to_db = new HashMap<>();
	}
	
	/**
	 * Closes every cached read-only handle; the map is nulled, so cache users need open() again.
	 */
	public synchronized void close() {
		Debug.print("SNAP: close.close");
		for (Db snapshot_db: bundle_to_db.values()) {
			snapshot_db.db.close();
		}
		bundle_to_db = null;
	}

	private File dbFileForBundle(long bundle_id) {
		// One database file per bundle; a file in the old location is moved to the database path
		File old_db_file = Platform.getFile(path + "." + bundle_id + ".db");
		File db_file = Autour.getAndroidApplication().getDatabasePath(path + "." + bundle_id + ".db");
		if (!db_file.exists() && old_db_file.exists()) {
			old_db_file.renameTo(db_file);
		}
		return db_file;
	}

	/**
	 * Matches any absolute path ending in the configured path, a dot, one or more digits and
	 * ".db"; with path "snap", ".../snap.17.db" matches but ".../snap.17.db-journal" does not.
	 */
	private boolean isDbPath(String db_path) {
		String pattern = ".*" + Pattern.quote(path + ".") + "\\d+" + Pattern.quote(".db") + "$";
		return Pattern.matches(pattern, db_path);
	}
	
    @Nullable private synchronized Db dbForSnapshot(long bundle_id) {
    	return dbForSnapshot(bundle_id, true);
    }
	
    /**
     * With do_open_read_only true the cached handle is reused, or the file is opened read-only and
     * cached; a missing file gives null. With false a new writable handle is always opened,
     * creating the file if needed, and never cached, so the caller must close it.
     */
    @Nullable private synchronized Db dbForSnapshot(long bundle_id, boolean do_open_read_only) {
    	Db snapshot_db = null;
    	if (do_open_read_only) {
    		snapshot_db = bundle_to_db.get(bundle_id);
    	}
    	if (snapshot_db == null) {
    		SQLiteDatabase db = null;
    		try {
	        	Debug.print("SNAP: dbForSnapshot." + bundle_id + ".openDatabase");
				File db_file = dbFileForBundle(bundle_id);
				// Only the read-only path refuses a missing file; the writable path creates it.
				if (do_open_read_only && !db_file.exists()) {
					db = null;
				}
				else {
					db = SQLiteDatabase.openDatabase(
						db_file.getAbsolutePath(),
						null,
						do_open_read_only ? SQLiteDatabase.OPEN_READONLY : SQLiteDatabase.CREATE_IF_NECESSARY
					);
				}
    		}
    		catch (Exception e) {
				TristanLogger.error(e);
				db = null;
	        }
			if (db == null) return null;
			
			// Stays empty if the tags query yields no cursor.
			List<String> tags = ImmutableList.of(); // specific type avoids ambiguity
			List<Integer> parcel_tag_ids;
			HashMap<String, Integer> tag_to_tag_id = new HashMap<>();
			
			try {
				Cursor cursor = db.query("tags", new String[]{"id","tag"}, null, null, null, null, "id ASC");
				if (cursor != null) {
					tags = new ArrayList<>(cursor.getCount());
					try {
						if (cursor.moveToFirst()) {
							do {
								int id = cursor.getInt(0);
								String tag_name = cursor.getString(1);
								// Pads with nulls so a tag's index equals its ID: IDs 1 and 3 give
								// [null, tag1, null, tag3].
								while (id > tags.size()) {
									tags.add(null); // tags are stored sparsely, indexed by tag ID
								}
								tags.add(tag_name);
								tag_to_tag_id.put(tag_name, id);
							} while (cursor.moveToNext());
						}
					}
					finally {
						cursor.close();
					}
				}
				
				cursor = db.query("parcel_tags", new String[]{"tag_id"}, null, null, null, null, null);
				if (cursor == null) {
					parcel_tag_ids = new ArrayList<>(0);
				}
				else {
					parcel_tag_ids = new ArrayList<>(cursor.getCount());
					try {
						if (cursor.moveToFirst()) {
							do {
								parcel_tag_ids.add(cursor.getInt(0));
							} while (cursor.moveToNext());
						}
					}
					finally {
						cursor.close();
					}
				}
				
			} catch (Exception ex) {
				// a writable database (e.g. without tables yet) is still handed out
				parcel_tag_ids = null;
				// A read-only handle without readable tag tables is closed and null is returned,
				// so every cached Db has non-null parcel_tag_ids; a writable one is returned with
				// null parcel_tag_ids.
				if (do_open_read_only) {
					TristanLogger.error(ex, "SNAP: dbForSnapshot." + bundle_id + ".close");
					db.close();
					db = null;
				}
			}
			
			if (db != null) {
				snapshot_db = new Db(db, tags, parcel_tag_ids, tag_to_tag_id);
				if (do_open_read_only) {
					bundle_to_db.put(bundle_id, snapshot_db);
				}
			}
    	}
		return snapshot_db;
	}
	
	private boolean deleteDb(long bundle_id) {
		return dbFileForBundle(bundle_id).delete();
	}
	
	/**
	 * Reads one item record in order: type byte, uid long, version long, size int, tag count byte
	 * and one byte per tag. File items then add content size int, language length short, language
	 * bytes and mandatory byte.
	 */
	private void readSnapshotItemFromServer(SQLiteStatement stmtItem, SQLiteStatement stmtItemTag, ByteBuffer buf, Map<Integer, Long> cs_to_db_tag_idx) {
		byte type = buf.get();
		long uid = buf.getLong();
		long version_id = buf.getLong();
		int size = buf.getInt();
		byte num_tags = buf.get();
		// The count is a signed byte, so a value above 127 reads as negative and array creation
		// throws.
		int[] tags = new int[num_tags];
		for (int itag = 0; itag < num_tags; itag++) {
			tags[itag] = buf.get();
		}
		
		int content_size = 0;
		String content_language = "";
		byte mandatory = 0;
		if (type == SnapshotItem.TYPE_FILE) {
			content_size = buf.getInt();
			int content_language_len = buf.getShort();
			// A length of zero leaves the language as the empty string.
			if (content_language_len < 0) throw new RuntimeException("corrupt snapshot");
			if (content_language_len != 0) {
				byte[] tmp = new byte[content_language_len];
				buf.get(tmp);
				content_language = new String(tmp).intern();
			}
			mandatory = buf.get();
		}
		
		stmtItem.bindLong(1, uid); // bind item uid
		stmtItem.bindLong(2, version_id); // bind item version_id
		stmtItem.bindLong(3, type);
		stmtItem.bindLong(4, size);
		stmtItem.bindLong(5, content_size);
		stmtItem.bindString(6, content_language);
		stmtItem.bindLong(7, mandatory);
		try {
			stmtItem.executeInsert();
		}
		catch (SQLiteConstraintException e) {
			// throw away duplicate
			return;
		}
		
		// Tag links are written only when the item row was inserted, so a duplicate uid/version
		// adds no links.
		for (int itag = 0; itag < num_tags; itag++) {
			stmtItemTag.bindLong(1, uid); // bind uid for item table column
			stmtItemTag.bindLong(2, version_id); // bind version_id for item table column
			// Each tag byte must be a key of cs_to_db_tag_idx, or unboxing the missing value
			// throws.
			stmtItemTag.bindLong(3, cs_to_db_tag_idx.get(tags[itag])); // bind tag ID for tag table columns
			stmtItemTag.executeInsert();
		}
	}
	
    /**
     * Writes into one writable Db using two statements compiled once and rebound per item;
     * tag_to_tagId starts from the tags already in the file and grows as insertTagsToDB adds new
     * ones.
     */
    private static class SnapshotLoader {
    	private HashMap<String, Long> tag_to_tagId;
    	private Db snapshotdb;
    	private SQLiteStatement stmtItem;
    	private SQLiteStatement stmtItemTag;
    	
    	public SnapshotLoader(Db snapshotdb) {
    		this.snapshotdb = snapshotdb;
    		
    		tag_to_tagId = new HashMap<>();
    		// tags is null only as the field value passed in; gaps in the sparse list put a null
    		// key here.
    		if (this.snapshotdb.tags != null) {
				for (int idx = 0; idx < this.snapshotdb.tags.size(); idx++) {
					tag_to_tagId.put(this.snapshotdb.tags.get(idx), (long)idx);
				}
    		}
    		
			// create statements that we are going to use in the loop for each item
			this.stmtItem = snapshotdb.db.compileStatement("INSERT OR ABORT INTO items (id, version_id, type, size, content_size, content_language, mandatory) VALUES (?, ?, ?, ?, ?, ?, ?);");
			this.stmtItemTag = snapshotdb.db.compileStatement("INSERT INTO item_to_tag (id, version_id, tag_id) VALUES (?, ?, ?)");
    	}
    	
    	/**
    	 * Must run before insertParcelTagsToDB and insertSnapshotItemToDB, which look up every tag
    	 * name in tag_to_tagId.
    	 */
    	public void insertTagsToDB(Iterable<String> tags) {
			// populate tag table with tags unique to snapshot and build index of tags to table IDs
    		SQLiteStatement stmt = snapshotdb.db.compileStatement("INSERT INTO tags (tag) VALUES (?)");
			for (String tag: tags) {
				if (!tag_to_tagId.containsKey(tag)) {
					stmt.bindString(1, tag);
					// tags.id is an INTEGER PRIMARY KEY, so the returned row ID is the new tag's
					// ID.
					long tag_id = stmt.executeInsert();
					tag_to_tagId.put(tag, tag_id);
				}
			}
    	}
    	
    	/**
    	 * A tag already listed hits the primary key on tag_id and the constraint error is
    	 * swallowed, so repeats are skipped.
    	 */
    	public void insertParcelTagsToDB(Iterable<String> tags) {
			SQLiteStatement stmt = snapshotdb.db.compileStatement("INSERT OR ABORT INTO parcel_tags (tag_id) VALUES (?)");
    		for (String tag: tags) {
				// A tag not yet inserted gives null here and unboxing throws.
				stmt.bindLong(1, tag_to_tagId.get(tag));
				try {
					stmt.executeInsert();
				} catch (SQLiteConstraintException ignored) {

				}
			}
    	}
    	
    	// precondition: added tags exist in tag database
		public void insertSnapshotItemToDB(SnapshotItem item) {
			stmtItem.bindLong(1, item.uid); // bind item uid
			stmtItem.bindLong(2, item.version_id); // bind item version_id
			stmtItem.bindLong(3, item.type);
			stmtItem.bindLong(4, item.size);
			stmtItem.bindLong(5, item.content_size);
			stmtItem.bindString(6, item.content_language);
			stmtItem.bindLong(7, item.mandatory);
			
			// Stays -1 when the uid/version pair already exists, which skips the tag links below.
			long item_id = -1;
			try {
				item_id = stmtItem.executeInsert();
			}
			catch (SQLiteConstraintException e) {
				// throw away duplicate
			}
			if (item_id >= 0) {
				for (String tag: item.tags) {
					stmtItemTag.bindLong(1, item.uid); // bind uid for item table column
					stmtItemTag.bindLong(2, item.version_id); // bind version_id for item table column
					stmtItemTag.bindLong(3, tag_to_tagId.get(tag)); // bind tag ID for tag table columns
					stmtItemTag.execute();
				}
			}
		}
    }
	
	/**
	 * Returns true only if every tag and item was written; on any exception the transaction rolls
	 * back and false is returned. In both cases the handle is closed and the cached reader
	 * dropped.
	 */
	public boolean addSnapshot(Snapshot snapshot, byte[] data)
	{
		Debug.print("SNAP: addSnapshot." + snapshot.uid + ".openDatabase");
		Db snapshot_db = dbForSnapshot(snapshot.uid, false);
		SQLiteDatabase db = snapshot_db.db;
		// Tables must exist before the loader compiles its INSERT statements against them.
		initSnapshotDb(db);
		
		boolean parsing_failed = false;
		db.beginTransaction();
		try {
            SnapshotLoader loader = new SnapshotLoader(snapshot_db);
            // Parsed before any insert, so a header that fails to parse leaves the file unchanged.
            BinarySnapshotV3 new_snapshot_data = new BinarySnapshotV3(data);
            
            snapshot.configuration_id = new_snapshot_data.configuration_id;
            snapshot.configuration_version_id = new_snapshot_data.configuration_version_id;
            
        	// import all tags in snapshot
            loader.insertTagsToDB(Arrays.asList(new_snapshot_data.tags));
            
            // import list of parcel tags for bundle
            loader.insertParcelTagsToDB(new_snapshot_data.getParcelTags());
            
            // Read snapshot items
        	snapshot.item_count = new_snapshot_data.item_count;
        	
        	Debug.print("snapshot contains " + snapshot.item_count + " items", DEBUG);
        	        		
    		// One SnapshotItem is reused and overwritten by each loadNext, which works because
    		// insertSnapshotItemToDB only binds its values.
    		BinarySnapshotV3.ItemIterator iter = new_snapshot_data.snapshotIterator();
    		SnapshotItem new_item = new SnapshotItem();
    		while (iter.hasNext()) {
    			iter.loadNext(new_item);
    			loader.insertSnapshotItemToDB(new_item);
    		}
    		Debug.print("read all snapshot items", DEBUG);
    		db.setTransactionSuccessful();
    		return true;
		}
		catch (Exception e) {
			TristanLogger.error(e, "SNAPSHOT PARSING FAILED");
			parsing_failed = true;
			return false;
		}
		finally {
			// Without setTransactionSuccessful this rolls back every insert made above.
			db.endTransaction();
			Debug.print("SNAP: addSnapshot." + snapshot.uid + ".close " + !parsing_failed);
			db.close();
			// Readers cached the old tag lists, so the handle is reopened on next read.
			dropCachedDb(snapshot.uid);
		}
	}
	
	/**
	 * item_to_tag's key (id, version_id, tag_id) keeps one link per tag, which the ALL count in
	 * sqlExprFilterByTags depends on.
	 */
	private void initSnapshotDb(SQLiteDatabase db) {
    	// create tables in the snapshot file if they don't exist
		db.execSQL("CREATE TABLE IF NOT EXISTS items" +
			" (id INTEGER, version_id INTEGER, type INTEGER, size INTEGER, content_size INTEGER, content_language TEXT, mandatory INTEGER, PRIMARY KEY(id, version_id));"
		);
		db.execSQL("CREATE TABLE IF NOT EXISTS tags" +
			" (id INTEGER PRIMARY KEY, tag TEXT);"
		);
		db.execSQL("CREATE TABLE IF NOT EXISTS item_to_tag"
				+ " (id INTEGER, version_id INTEGER, tag_id INTEGER,"
				+ "  FOREIGN KEY(id, version_id) REFERENCES items(id, version_id),"
				+ " FOREIGN KEY(tag_id) REFERENCES tags(id),"
				+ " PRIMARY KEY(id, version_id, tag_id));"
		);
		db.execSQL("CREATE TABLE IF NOT EXISTS parcel_tags" +
		 		" (tag_id INTEGER PRIMARY KEY, FOREIGN KEY(tag_id) REFERENCES tags(id));"
	    );
	}
		
	/**
	 * Same write path as addSnapshot but from in-memory items, with no parcel tags; duplicates of
	 * stored uid/version pairs are skipped.
	 */
	public boolean addSnapshotEntries(long bundle_id, List<SnapshotItem> items) {
		Db snapshot_db = dbForSnapshot(bundle_id, false);
		SQLiteDatabase db = snapshot_db.db;
		initSnapshotDb(db);
		
		// Assemble a list of unique tags
		HashSet<String> unique_tags = new HashSet<>();
		// Tags are gathered first so insertTagsToDB runs before any item refers to them.
		for (SnapshotItem item : items) {
			for (String tag : item.tags) {
				unique_tags.add(tag);
			}
		}
		
		SnapshotLoader loader = new SnapshotLoader(snapshot_db);
		db.beginTransaction();
		try {
			loader.insertTagsToDB(unique_tags);
			
			for (SnapshotItem item : items) {
				loader.insertSnapshotItemToDB(item);
			}
			
			db.setTransactionSuccessful();
		}
		catch (Exception e) {
			TristanLogger.error(e);
			return false;
		}
		finally {
			db.endTransaction();
			db.close();
		}
		// Reached only after a commit; on failure the cached reader still matches the rolled-back
		// file.
		dropCachedDb(bundle_id);
		return true;
	}
	
	private synchronized void dropCachedDb(long bundle_id) {
		// A cached read-only handle holds tag lists read at open time, so it is reopened on next use
		Db cached = bundle_to_db.remove(bundle_id);
		if (cached != null) {
			cached.db.close();
		}
	}
	
	/**
	 * Counts rows with this id and version. Parcel tags not in use_tags (all of them when use_tags
	 * is null or empty) exclude items carrying them. E.g. parcel tags {A, B} and use_tags {A}
	 * reject items tagged B.
	 */
	public boolean snapshotItemExists(long id, long version_id, long bundle_id, @Nullable Collection<String> use_tags) {
		Db snapshot_db = dbForSnapshot(bundle_id);
		if (snapshot_db == null) return false;
		
		Collection<Integer> plus_minus_tags;
		if (use_tags == null || use_tags.size() == 0) {
			plus_minus_tags = snapshot_db.parcel_tag_ids;
		}
		else {
			// Parcel tags the caller asked to use are removed from the exclusion list.
			plus_minus_tags = new ArrayList<>(snapshot_db.parcel_tag_ids.size());
			for (int tag_id: snapshot_db.parcel_tag_ids) {
				if (use_tags.contains(snapshot_db.tags.get(tag_id))) continue;
				plus_minus_tags.add(tag_id);
			}
		}
		
		String query;
		// An empty exclusion list would build "IN ()", so the plain existence query is used
		// instead.
		if (plus_minus_tags.size() > 0) {
			query = "SELECT COUNT(*) FROM items AS i"
					+ " WHERE id = ? AND version_id = ?"
					+ " AND " + sqlExprFilterByTags("i", TagMatch.NONE, plus_minus_tags);
		} else {
			query = "SELECT COUNT(*) FROM items AS i"
					+ " WHERE id = ? AND version_id = ?";
		}
		Cursor c = snapshot_db.db.rawQuery(query, new String[]{id+"", version_id+""});
		if (c != null) {
			try {
				if (c.moveToFirst()) {
					return c.getInt(0) > 0;
				}
			}
			finally {
				c.close();
			}
		}
		return false;
	}
	
	/**
	 * Appends each element's toString, so numbers are written straight into SQL text.
	 */
	private static <T> String join(Iterable<T> elements, String separator) {
		boolean is_first = true;
		StringBuilder sb = new StringBuilder();
		for (Object element: elements) {
			if (!is_first) {
				sb.append(separator);
			}
			sb.append(element);
			is_first = false;
		}
		return sb.toString();
	}
	
	/**
	 * Builds a correlated subquery counting the item's links to the given tags and compares it by
	 * match. E.g. tags [2, 5] with ALL gives "(SELECT COUNT(*) ... IN (2,5)) = 2", which assumes
	 * the IDs are distinct.
	 */
	private static String sqlExprFilterByTags(String items_table_alias, TagMatch match, Collection<Integer> tag_ids) {
		StringBuilder query = new StringBuilder();
		
		query.append("(SELECT COUNT(*) FROM item_to_tag AS it");
		query.append(String.format(" WHERE it.id = %s.id AND it.version_id = %s.version_id", items_table_alias, items_table_alias));
		query.append(" AND it.tag_id IN (");
		query.append(join(tag_ids, ","));
		query.append("))");
		if (match == TagMatch.ANY) {
			query.append(" > 0");
		}
		else if (match == TagMatch.ALL) {
			query.append(" = " + tag_ids.size());
		}
		else { // TagMatch.NONE
			query.append(" = 0");
		}
		
		return query.toString();
	}
	
	/**
	 * Names not in this bundle's tag table are left out, so the result can be shorter than the
	 * input.
	 */
	private static Collection<Integer> tagIdsFromTags(Db snapshot_db, Collection<String> tag_names) {
		ArrayList<Integer> tag_ids = new ArrayList<>(tag_names.size());
		for (String tag_name: tag_names) {
			Integer tag_id = snapshot_db.tag_to_tag_id.get(tag_name);
			if (tag_id != null) {
				tag_ids.add(tag_id);
			}
		}
		return tag_ids;
	}
	
	/**
	 * Keeps the ids whose items satisfy match against the named tags; unknown names are ignored
	 * for ANY and NONE. The ids are inlined into the SQL, and an id with several stored versions
	 * can appear once per matching version.
	 */
	public List<Long> filterIdsByTag(List<Long> ids, long bundle_id, TagMatch match, String... tag_names) {
		Db snapshot_db = dbForSnapshot(bundle_id);
		if (snapshot_db == null) return ImmutableList.of();
		
		ArrayList<Long> result = new ArrayList<Long>();
		
		Collection<Integer> tag_ids = tagIdsFromTags(snapshot_db, Arrays.asList(tag_names));
		
		if (tag_ids.size() != tag_names.length && match == TagMatch.ALL) {
			// ALL excludes by default if a tag does not exist
			return ImmutableList.of();
		}
		
		// A missing bundle file gives an immutable empty list; otherwise the returned list is
		// mutable.
		String query = "SELECT id FROM items AS i"
				+ " WHERE i.id IN (" + join(ids, ",") + ")"
				+ " AND " + sqlExprFilterByTags("i", match, tag_ids);

		Cursor c = snapshot_db.db.rawQuery(query, null);
		if (c != null) {
			try {
				c.moveToFirst();
				while (!c.isAfterLast()) {
					result.add(Long.valueOf(c.getLong(0)));
					c.moveToNext();
				}
			}
			finally {
				c.close();
			}
		}
		
		return result;
	}
	
	/**
	 * Expects the cursor on a row with SNAPSHOT_COLUMNS in order, and runs one more query for the
	 * item's tag links.
	 */
	private SnapshotItem snapshotItemFromCursor(Cursor cursor, Db snapshot_db, long bundle_id) {
		SnapshotItem item = new SnapshotItem();
		item.bundle_id = bundle_id;
		item.uid = cursor.getLong(0);
		item.version_id = cursor.getLong(1);
		item.type = cursor.getInt(2);
		item.size = cursor.getInt(3);
		item.content_size = cursor.getInt(4);
		item.content_language = cursor.getString(5);
		item.mandatory = (byte)cursor.getInt(6);
		
		Cursor item_to_tag_cursor = snapshot_db.db.query("item_to_tag",
			new String[]{"tag_id"}, "id = ? AND version_id = ?", new String[]{item.uid+"", item.version_id+""}, null, null, null
		);
		if (item_to_tag_cursor != null) {
			try {
				item.tags = new String[item_to_tag_cursor.getCount()];
				if (item_to_tag_cursor.moveToFirst()) {
					int tag_i = 0;
					do {
						// Tag IDs are turned into names through the sparse list, where index
						// equals tag ID.
						item.tags[tag_i] = snapshot_db.tags.get(item_to_tag_cursor.getInt(0));
						tag_i ++;
					} while (item_to_tag_cursor.moveToNext());
				}
			}
			finally {
				item_to_tag_cursor.close();
			}
		}
		else {
			item.tags = new String[]{};
		}
		
		return item;
	}
	
	/**
	 * Returns -1 when the bundle has no readable database, so callers can tell it apart from an
	 * empty one.
	 */
	public int getSnapshotItemCount(long bundle_id) {
		int result = -1;
		Db snapshot_db = dbForSnapshot(bundle_id);
		if (snapshot_db != null) {
			Cursor c = snapshot_db.db.rawQuery("SELECT COUNT(*) FROM items", null);
			if (c.moveToFirst()) {
				result = c.getInt(0);
			}
		}
		return result;
	}
	
	/**
	 * Matches on id alone, so with several versions stored the first row the query returns is
	 * used; null when nothing matches or the file is missing.
	 */
	@Nullable
	public SnapshotItem getSnapshotItem(long bundle_id, long uid) {
		Db snapshot_db = dbForSnapshot(bundle_id);
		SnapshotItem item = null;
		if (snapshot_db != null) {
			Cursor items_cursor = snapshot_db.db.query("items",
				SNAPSHOT_COLUMNS, "id = ?", new String[]{uid+""}, null, null, null
			);
			if (items_cursor != null) {
				try {
					if (items_cursor.moveToFirst()) {
						item = snapshotItemFromCursor(items_cursor, snapshot_db, bundle_id);
					}
				}
				finally {
					items_cursor.close();
				}
			}
		}
		return item;
	}
	
	/**
	 * Pages through items with SQLite's "offset,count" limit form: offset 20 and limit 10 skip 20
	 * rows and return up to 10.
	 */
	public List<SnapshotItem> getSnapshotItems(long bundle_id, int offset, int limit) {
		List<SnapshotItem> items = new ArrayList<>(limit);
		Db snapshot_db = dbForSnapshot(bundle_id);
		if (snapshot_db != null) {
			Cursor items_cursor = snapshot_db.db.query("items",
				SNAPSHOT_COLUMNS, null, null, null, null, null, offset+","+limit
			);
			if (items_cursor != null) {
				try {
					if (items_cursor.moveToFirst()) {
						do {
							items.add(snapshotItemFromCursor(items_cursor, snapshot_db, bundle_id));
						} while (items_cursor.moveToNext());
					}
				}
				finally {
					items_cursor.close();
				}
			}
		}
		return items;
	}
	
	/**
	 * Closes cached handles of other bundles, keeps this bundle's, then deletes every file beside
	 * this bundle's file whose name fits the per-bundle pattern.
	 */
	public synchronized void deleteAllNotInBundle(long bundle_id) {
		for (Map.Entry<Long, Db> entry: bundle_to_db.entrySet()) {
			if (entry.getKey().longValue() != bundle_id) {
				Debug.print("SNAP: deleteAllNotInBundle." + bundle_id + ".close");
				entry.getValue().db.close();
			}
		}
		
		// Read before clear() so the kept handle can be put back.
		Db retain = bundle_to_db.get(bundle_id);
		bundle_to_db.clear();
		if (retain != null) {
			bundle_to_db.put(bundle_id, retain);
		}
		
		// Resolved through dbFileForBundle, so an old-location file is moved first and then kept.
		File db_file = dbFileForBundle(bundle_id);
		File[] all_db_files = db_file.getParentFile().listFiles();
		for (File file: all_db_files) {
			if (file.equals(db_file)) continue;
			if (!isDbPath(file.getAbsolutePath())) continue;
			file.delete();
		}
	}
	
	/**
	 * Returns the bundle's parcel tag names, or null when the bundle has no readable database.
	 */
	@Nullable
	public Collection<String> parcelTagsForBundle(long bundle_id) {
		Db snapshot_db = dbForSnapshot(bundle_id);
		if (snapshot_db != null) {
			HashSet<String> tags = new HashSet<>(snapshot_db.parcel_tag_ids.size());
			for (int id: snapshot_db.parcel_tag_ids) {
				tags.add(snapshot_db.tags.get(id));
			}
			return tags;
		}
		return null;
	}

	
	/**
	 * Returns ids of items linked to the named tag, or an empty list when the tag or file is
	 * missing.
	 */
	public List<Long> idsForTaggedItems(long bundle_id, String tag_name, String content_language) {
		List<Long> ids = Lists.newArrayList();
		Db snapshot_db = dbForSnapshot(bundle_id);
		if (snapshot_db != null) {
			Integer tag_id = snapshot_db.tag_to_tag_id.get(tag_name);
			if (tag_id != null) {
				String query = "SELECT i.id FROM items AS i JOIN item_to_tag AS it on i.id = it.id AND i.version_id = it.version_id WHERE it.tag_id=?";
				// Items with an empty language match any requested language; null skips the
				// language test.
				if (content_language != null) {
					query += " AND (i.content_language == \"\" OR i.content_language == ?)";
				}
				Cursor c = snapshot_db.db.rawQuery(
					query,
					content_language == null ? new String[] { tag_id+"" } : new String[] { tag_id+"", content_language }
				);
				if (c != null && c.moveToFirst()) {
					do {
						ids.add(c.getLong(0));
					} while (c.moveToNext());
				}
			}
		}
		return ids;
	}

}
