/*
 * Base64 variant that swaps + and / for ( and ), keeping = padding, carried as ASCII bytes.
 * Decoding swaps the characters back, and the standard decoder throws IllegalArgumentException on
 * malformed input.
 */
package com.telteno.backweb.util;

import com.telteno.common.lang.StringUtils;

import java.util.Base64;

public abstract class PseudoBase64Utils {

    public static byte[] encodePseudoBase64(byte[] msg) {
        String base64Encoded = Base64.getEncoder().encodeToString(msg);

        String pseudoBase64Msg = base64Encoded
                .replace('+', '(')
                .replace('/', ')');

        return StringUtils.getAsciiBytes(pseudoBase64Msg);
    }

    public static byte[] decodePseudoBase64(byte[] pseudoBase64Msg) {
        String asciiString = StringUtils.getAsciiString(pseudoBase64Msg);

        String base64Encoded = asciiString
                .replace('(', '+')
                .replace(')', '/');

        return Base64.getDecoder().decode(base64Encoded);
    }
}
