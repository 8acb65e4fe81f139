package com.brisalio.autour.db;

/**
 * A pack's snapshot as the datastore keeps it; uid is the pack id.
 */
public class Snapshot {
    public long uid;
    public int item_count;
    public long configuration_id;
    public long configuration_version_id;
    public String language;
    /**
     * 0 uninitialized, 1 ready to download, 2 actively downloading, 3 complete.
     */
    public int state;

    /**
     * The uid alone, so that cache keys built from a snapshot stay the same for every copy of it.
     */
    @Override
    public String toString() {
        // Two snapshots of one pack give the same string whatever their state or language.
        return Long.toString(uid);
    }
}
