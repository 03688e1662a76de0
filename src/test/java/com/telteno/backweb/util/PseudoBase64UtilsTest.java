/*
 * Checks that encodePseudoBase64 writes standard Base64 with '+' as '(' and '/' as ')', keeping
 * the '=' padding, and that decodePseudoBase64 turns that text back into the same bytes.
 */
package com.telteno.backweb.util;

import org.junit.jupiter.api.Test;

import static com.telteno.backweb.util.PseudoBase64Utils.decodePseudoBase64;
import static com.telteno.backweb.util.PseudoBase64Utils.encodePseudoBase64;
import static com.telteno.common.lang.StringUtils.getAsciiString;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

class PseudoBase64UtilsTest {

    @Test
    void plusAndSlashGoOutAsParenthesesAndComeBack() {
        // Standard Base64 of these bytes is "+/8="
        byte[] msg = {(byte) 0xFB, (byte) 0xFF};

        byte[] encoded = encodePseudoBase64(msg);

        assertEquals("()8=", getAsciiString(encoded));
        assertArrayEquals(msg, decodePseudoBase64(encoded));
    }
}
