/*
 * Converts ints to and from big-endian byte arrays of four bytes, or two bytes for shorts.
 */
package com.telteno.backweb.util;

public abstract class ConversionUtils {

    public static byte[] intToBytes(int value) {
        return new byte[] { (byte) ((value >> 24) & 0xFF),
                (byte) ((value >> 16) & 0xFF),
                (byte) ((value >> 8) & 0xFF),
                (byte) (value & 0xFF) };
    }

    public static byte[] shortToBytes(int value) {
        return new byte[] { (byte) ((value >> 8) & 0xFF),
                (byte) (value & 0xFF) };
    }

    public static int makeInt(byte[] buf) {
        if (buf.length < 4) throw new IllegalArgumentException();
        // Only the top byte keeps its sign, so {0xFF, 0, 0, 1} gives -16777215, while makeShort
        // masks both bytes and always returns 0 to 65535; bytes past the first four or two are
        // ignored.
        return buf[0] << 24 | (buf[1] & 0xFF) << 16 | (buf[2] & 0xFF) << 8 | (buf[3] & 0xFF);
    }

    public static int makeShort(byte[] buf) {
        if (buf.length < 2) throw new IllegalArgumentException();
        return (buf[0] & 0xFF) << 8 | (buf[1] & 0xFF);
    }
}
