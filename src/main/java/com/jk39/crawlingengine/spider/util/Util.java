/*
 * Converts ints and longs to and from big-endian byte arrays, most significant byte first. The
 * readers rebuild the value one byte at a time. They need at least four or eight bytes, or array
 * indexing throws.
 */
package com.jk39.crawlingengine.spider.util;

/**
 * Big-endian conversions between numbers and bytes, as numbers are stored in the cache.
 */
public class Util {

    public static byte[] int2ByteArray(int value) {
        byte[] buffer = new byte[4];
        putIntInByteArray(value, buffer, 0);
        return buffer;
    }

    /**
     * Writes the four bytes of value at buffer[offset..offset+3], most significant first.
     */
    public static void putIntInByteArray(int value, byte[] buffer, int offset) {
        for (int i = 0; i < 4; i++) {
            // Example: 0x01020304 written at offset 0 gives bytes 01 02 03 04. The buffer must
            // have room up to offset+3.
            buffer[offset + i] = (byte) (value >>> (24 - 8 * i));
        }
    }

    /**
     * Reads the first four bytes; longer arrays are cut there.
     */
    public static int byteArray2Int(byte[] b) {
        int value = 0;
        for (int i = 0; i < 4; i++) {
            // The mask stops sign extension, so byte -1 adds 255 rather than setting all the high
            // bits.
            value = (value << 8) | (b[i] & 0xFF);
        }
        return value;
    }

    public static byte[] long2ByteArray(long value) {
        byte[] buffer = new byte[8];
        for (int i = 0; i < 8; i++) {
            buffer[i] = (byte) (value >>> (56 - 8 * i));
        }
        return buffer;
    }

    /**
     * Reads the first eight bytes.
     */
    public static long byteArray2Long(byte[] b) {
        long value = 0;
        for (int i = 0; i < 8; i++) {
            value = (value << 8) | (b[i] & 0xFF);
        }
        return value;
    }
}
