/*
 * Holds one block of bytes with a random UUID id and stores blocks in a length-prefixed binary
 * format. createStore builds the file path from the name with the ".yflurrydatasenderblock."
 * prefix and passes it to kp, with that prefix, 2 and a factory whose a method returns a
 * BlockSerializer for the given length format. Each record is the length as a short or an int, the
 * data bytes, then a two-byte zero trailer.
 */
package com.flurry.sdk;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public final class SenderBlock {
    /**
     * Set only by the public constructor; blocks read back through BlockSerializer keep a null id.
     */
    String id = null;
    byte[] data = null;

    SenderBlock(byte unused) {
        this();
    }

    private SenderBlock() {
    }

    public SenderBlock(byte[] data) {
        this.id = UUID.randomUUID().toString();
        this.data = data;
    }

    /**
     * E.g. "main" gives ".yflurrydatasenderblock.main".
     */
    public static String fileNameFor(String name) {
        return ".yflurrydatasenderblock." + name;
    }

    public static kp<SenderBlock> createStore(String name) {
        File fileStreamPath = kh.a().a.getFileStreamPath(fileNameFor(name));
        lv<SenderBlock> serializerFactory = new lv<SenderBlock>() {
            @Override
            public final ls<SenderBlock> a(int lengthFormat) {
                return new BlockSerializer(lengthFormat);
            }
        };
        return new kp<>(fileStreamPath, ".yflurrydatasenderblock.", 2, serializerFactory);
    }

    public static final class BlockSerializer implements ls<SenderBlock> {
        /**
         * The constructor runs after the field initializer, so lengthFormat is the value that
         * stays.
         */
        public BlockSerializer(int lengthFormat) {
            this.lengthSize = 1;
            this.lengthSize = lengthFormat;
        }

        // 1 writes the block length as a short, anything else as an int
        private int lengthSize = 1;

        @Override
        public final SenderBlock a(InputStream inputStream) throws IOException {
            if (inputStream == null) {
                return null;
            }
            DataInputStream dataInputStream = new DataInputStream(inputStream);
            SenderBlock senderBlock = new SenderBlock((byte) 0);
            int readShort = this.lengthSize == 1 ? dataInputStream.readShort() : dataInputStream.readInt();
            // A zero length yields null, with no block and no bytes read past the prefix.
            if (readShort == 0) {
                return null;
            }
            senderBlock.data = new byte[readShort];
            dataInputStream.readFully(senderBlock.data);
            // Consumes the two-byte trailer so the stream lines up with the next record.
            dataInputStream.readUnsignedShort();
            return senderBlock;
        }

        @Override
        public final void a(OutputStream outputStream, SenderBlock senderBlock) throws IOException {
            SenderBlock block = senderBlock;
            if (outputStream == null || block == null) {
                return;
            }
            DataOutputStream dataOutputStream = new DataOutputStream(outputStream);
            int length = block.data.length;
            if (this.lengthSize == 1) {
                dataOutputStream.writeShort(length);
            } else {
                dataOutputStream.writeInt(length);
            }
            dataOutputStream.write(block.data);
            // E.g. a 5-byte block takes 2+5+2 = 9 bytes with a short prefix and 11 with an int
            // prefix.
            dataOutputStream.writeShort(0);
            dataOutputStream.flush();
        }
    }
}
