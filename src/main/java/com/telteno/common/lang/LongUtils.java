package com.telteno.common.lang;

public abstract class LongUtils {

    /**
     * The parsed value, or defaultValue when the text is null or no number.
     */
    public static long parseLongIfValid(String text, long defaultValue) {
        try {
            // A leading sign is accepted; spaces or values outside the long range give the
            // default.
            return Long.parseLong(text);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
