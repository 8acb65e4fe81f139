package com.brisalio.autour.db;

/**
 * One entry of a snapshot: a model or a file, as BinarySnapshotV3 decodes it and the per-pack
 * entry table stores it. Only file entries carry content size, language and the mandatory flag.
 */
public class SnapshotItem {
    /**
     * The type byte of a file entry; every other type is a model.
     */
    public static final int TYPE_FILE = 1;

    public int type;
    public long uid;
    public long version_id;
    public int size;
    /**
     * Tags and content language start empty, not null, so hasTag works on an item whose tags were
     * never set.
     */
    public String[] tags = {};
    public int content_size;
    public String content_language = "";
    public byte mandatory;
    public long bundle_id;
    /**
     * Set when the (uid, version_id) model is already stored in the version table.
     */
    public boolean cached;

    public boolean hasTag(String tag) {
        for (String t : tags) {
            // Null entries are skipped, and hasTag(null) is always false.
            if (t != null && t.equals(tag)) {
                return true;
            }
        }
        return false;
    }
}
