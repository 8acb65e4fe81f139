/*
 * Derives name-based version 5 UUIDs. It hashes the namespace UUID's 16 bytes followed by the name
 * with SHA-1, then turns the first 16 digest bytes into a UUID with the version and variant bits
 * set; the helpers convert between longs and bytes in either byte order.
 */
package com.brisalio.soltatix.data;

import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public class UUID5
{
    public static UUID fromUTF8(UUID namespace, String name)
    {
      // The name is encoded as UTF-8 before hashing, so the same string gives the same UUID.
      return fromBytes(namespace, name.getBytes(Charset.forName("UTF-8")));
    }

    public static UUID fromBytes(UUID namespace, byte[] name)
    {
      if (name == null) {
        throw new NullPointerException("name == null");
      }

      try
      {
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        if (namespace == null) {
          // A null namespace contributes 16 zero bytes in its place.
          md.update(new byte[16]);
        } else {
          md.update(asBytes(namespace.getMostSignificantBits(), ByteOrder.BIG_ENDIAN));
          md.update(asBytes(namespace.getLeastSignificantBits(), ByteOrder.BIG_ENDIAN));
        }
        return makeUUID(md.digest(name), 5);
      }
      catch (NoSuchAlgorithmException e)
      {
        // Every Java platform must provide SHA-1, so this case is treated as impossible.
        throw new AssertionError(e);
      }
    }

    static long peekLong(byte[] src, int offset, ByteOrder order)
    {
      long result = 0L;
      if (order == ByteOrder.BIG_ENDIAN) {
        // Big-endian reads the byte at offset as most significant: bytes 01 02 … 08 give
        // 0x0102030405060708.
        for (int i = offset; i < offset + 8; i++) {
          result = result << 8 | src[i] & 0xFF;
        }
      } else {
        for (int i = offset + 7; i >= offset; i--) {
          result = result << 8 | src[i] & 0xFF;
        }
      }
      return result;
    }

    static void putLong(long value, byte[] dst, int offset, ByteOrder order)
    {
      if (order == ByteOrder.BIG_ENDIAN) {
        for (int i = offset + 7; i >= offset; i--) {
          dst[i] = ((byte)(int)(value & 0xFF));
          value >>= 8;
        }
      } else {
        for (int i = offset; i < offset + 8; i++) {
          dst[i] = ((byte)(int)(value & 0xFF));
          value >>= 8;
        }
      }
    }

    static byte[] asBytes(long i, ByteOrder order)
    {
      byte[] bytes = new byte[8];
      putLong(i, bytes, 0, order);
      return bytes;
    }

    static UUID makeUUID(byte[] hash, int version)
    {
      long msb = peekLong(hash, 0, ByteOrder.BIG_ENDIAN);
      long leastSigBits = peekLong(hash, 8, ByteOrder.BIG_ENDIAN);

      // Clears bits 12 to 15 (mask 0xFFFFFFFFFFFF0FFF) and stores the version there; version 5
      // sets 0x5000.
      msb &= -61441L;
      msb |= version << 12;

      // Clears the top two bits of the low half, then sets them to binary 10, the standard
      // variant.
      leastSigBits &= 4611686018427387903L;
      leastSigBits |= -9223372036854775808L;

      return new UUID(msb, leastSigBits);
    }
}
