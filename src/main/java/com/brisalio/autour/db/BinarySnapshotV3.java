package com.brisalio.autour.db;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Read-only view over a version 3 snapshot. The constructor parses only the header. Items are
 * decoded lazily by ItemIterator, starting at offsetItems.
 */
public class BinarySnapshotV3 implements Iterable<SnapshotItem> {
    // Per-tag list
    public final String[] tags;
    // List of parcel tags to match (by index)
    public final int[] parcel_tags;
    public final int item_count;

    // Start of the per-item data
    private final int offsetItems;
    private final byte[] snapshot_data;

    public final long configuration_id;
    public final long configuration_version_id;

    public BinarySnapshotV3(byte[] snapshotData) {
        // Version 3 format
        snapshot_data = snapshotData;

        ByteBuffer snapshot = ByteBuffer.wrap(snapshotData);

        /*
         * Snapshot format:
         * - configuration id (long)
         * - configuration version id (long)
         * - num tags (byte)
         * - for each tag (not parcel):
         *   - tag (16-bit length-prefixed string)
         * - num parcel tags (byte)
         * - for each parcel tag:
         *   - index of parcel tag (byte)
         * - num items (int)
         * - for each item:
         *   - type (byte)
         *   - uid (long)
         *   - version id (long)
         *   - size (uncompressed, int)
         *   - num tags (byte)
         *   - for each tag:
         *     - index of tag (byte)
         *   + for files:
         *     - content size (uncompressed, int)
         *     - content language (16-bit length-prefixed string)
         *     - mandatory (byte)
         */
        configuration_id = snapshot.getLong();
        configuration_version_id = snapshot.getLong();

        // Counts are signed bytes, so the format holds at most 127 tags. A larger count reads as
        // negative, and the array allocation throws.
        byte num_tags = snapshot.get();
        tags = new String[num_tags];
        for (int i = 0; i < num_tags; ++i) {
            short len = snapshot.getShort();
            byte[] tagBytes = new byte[len];

            snapshot.get(tagBytes);
            tags[i] = new String(tagBytes);
        }

        byte num_parcel_tags = snapshot.get();
        parcel_tags = new int[num_parcel_tags];
        for (int i = 0; i < num_parcel_tags; ++i) {
            // Each entry is an index into tags. getParcelTags throws if one is out of range.
            parcel_tags[i] = snapshot.get();
        }

        item_count = snapshot.getInt();

        // Records where the item records begin. Every iterator restarts here, so the whole header
        // must be consumed before this line.
        offsetItems = snapshot.position();
    }

    public List<String> getParcelTags() {
        List<String> parcelTags = new ArrayList<String>(parcel_tags.length);
        for (int i : parcel_tags) {
            parcelTags.add(tags[i]);
        }
        return parcelTags;
    }

    @Override
    public Iterator<SnapshotItem> iterator() {
        return new ItemIterator();
    }

    public ItemIterator snapshotIterator() {
        return new ItemIterator();
    }

    public class ItemIterator implements Iterator<SnapshotItem> {
        private int iitem = 0;
        private ByteBuffer buffer;

        public ItemIterator() {
            // Each iterator wraps its own buffer, so several iterators can walk the same data
            // without sharing a position.
            buffer = ByteBuffer.wrap(snapshot_data);
            ((Buffer) buffer).position(offsetItems);
        }

        @Override
        public boolean hasNext() {
            return iitem < item_count;
        }

        @Override
        public SnapshotItem next() {
            SnapshotItem item = new SnapshotItem();
            loadNext(item);
            return item;
        }

        /**
         * Fills a caller-supplied item so one instance can be reused. Reads must follow the field
         * order of the format exactly.
         */
        public void loadNext(SnapshotItem item) {
            item.type = buffer.get();
            item.uid = buffer.getLong();
            item.version_id = buffer.getLong();
            item.size = buffer.getInt();

            byte num_tags = buffer.get();
            item.tags = new String[num_tags];
            for (int i = 0; i < num_tags; ++i) {
                // A tag index outside tags throws ArrayIndexOutOfBoundsException.
                item.tags[i] = tags[buffer.get()];
            }

            if (item.type == SnapshotItem.TYPE_FILE) {
                // Load content info for file records
                item.content_size = buffer.getInt();

                short lenContentLanguage = buffer.getShort();
                if (lenContentLanguage < 0) {
                    throw new RuntimeException("corrupt snapshot");
                } else if (lenContentLanguage == 0) {
                    item.content_language = "";
                } else {
                    byte[] languageBytes = new byte[lenContentLanguage];
                    buffer.get(languageBytes);

                    // Interned, so equal language strings share one instance.
                    item.content_language = new String(languageBytes).intern();
                }

                item.mandatory = buffer.get();
            } else {
                // Reset so a reused item does not keep the content fields of an earlier file
                // record.
                item.content_size = 0;
                item.content_language = "";
                item.mandatory = 0;
            }

            ++iitem;
        }

        @Override
        public void remove() {
            throw new RuntimeException("Tried to remove a SnapshotItem from a binary snapshot");
        }

    }
}
