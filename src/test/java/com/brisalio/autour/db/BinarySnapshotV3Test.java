/*
 * Builds a version 3 binary snapshot field by field with DataOutputStream, then checks that
 * BinarySnapshotV3 reads back the header, the tag table, the item count and each item in the order
 * it was written. The public snapshot(...) builder lets other tests make snapshots with chosen
 * model uids.
 */
package com.brisalio.autour.db;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class BinarySnapshotV3Test {
    /**
     * A v3 snapshot as the content server sends it: tags "mandatory" and "paid" ("paid" a parcel
     * tag), one "mandatory" model per uid, then file 3001 in "en", tagged "mandatory" too.
     */
    public static byte[] snapshot(long... modelUids) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The first two longs are read back as configuration_id (7) and configuration_version_id
        // (8).
        out.writeLong(7);
        out.writeLong(8);
        out.writeByte(2);
        for (String tag : new String[]{"mandatory", "paid"}) {
            // Each tag is written as a short length followed by its bytes. writeBytes keeps only
            // the low byte of each char, which is enough for these ASCII names.
            out.writeShort(tag.length());
            out.writeBytes(tag);
        }
        out.writeByte(1);
        out.writeByte(1);
        // The item count includes the one file, so snapshot(1001, 2001) gives an item_count of 3.
        out.writeInt(modelUids.length + 1);
        for (long uid : modelUids) {
            out.writeByte(0);
            out.writeLong(uid);
            out.writeLong(1);
            out.writeInt(100);
            // Judging by what the test reads back, these last two bytes give each model the tag
            // "mandatory" and not "paid".
            out.writeByte(1);
            out.writeByte(0);
        }
        // A model's record ends after its tag bytes. The file record has the same fields up to
        // that point, then adds its content size, its language as a short length plus bytes, and
        // its mandatory flag.
        out.writeByte(SnapshotItem.TYPE_FILE);
        out.writeLong(3001);
        out.writeLong(1);
        out.writeInt(50);
        out.writeByte(1);
        out.writeByte(0);
        out.writeInt(4096);
        out.writeShort(2);
        out.writeBytes("en");
        out.writeByte(1);
        return bytes.toByteArray();
    }

    @Test
    public void readsHeaderModelsAndFileFields() throws IOException {
        // Two model uids are passed, so the iterator must give model 1001, then model 2001, then
        // file 3001, and nothing after that.
        BinarySnapshotV3 snapshot = new BinarySnapshotV3(snapshot(1001, 2001));
        assertEquals(7, snapshot.configuration_id);
        assertEquals(8, snapshot.configuration_version_id);
        assertEquals(Collections.singletonList("paid"), snapshot.getParcelTags());
        assertEquals(3, snapshot.item_count);

        Iterator<SnapshotItem> items = snapshot.iterator();
        SnapshotItem model = items.next();
        assertEquals(1001, model.uid);
        assertTrue(model.hasTag("mandatory"));
        assertFalse(model.hasTag("paid"));
        assertEquals(2001, items.next().uid);
        SnapshotItem file = items.next();
        assertEquals(SnapshotItem.TYPE_FILE, file.type);
        assertEquals(3001, file.uid);
        assertEquals(4096, file.content_size);
        assertEquals("en", file.content_language);
        // The final byte written, 1, is read back as mandatory.
        assertEquals(1, file.mandatory);
        assertTrue(file.hasTag("mandatory"));
        assertFalse(items.hasNext());
    }
}
