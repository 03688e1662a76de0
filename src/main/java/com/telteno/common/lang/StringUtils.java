/*
 * Converts strings to and from US-ASCII bytes; non-ASCII characters encode as '?', and bytes above
 * 127 decode as U+FFFD.
 */
package com.telteno.common.lang;

import static java.nio.charset.StandardCharsets.US_ASCII;

/**
 * Conversions between strings and their US-ASCII bytes.
 */
public abstract class StringUtils {

    public static String getAsciiString(byte[] bytes) {
        return new String(bytes, US_ASCII);
    }

    public static byte[] getAsciiBytes(String string) {
        return string.getBytes(US_ASCII);
    }
}
