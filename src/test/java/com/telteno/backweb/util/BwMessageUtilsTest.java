/*
 * Checks the BwMessageUtils framing and tag helpers on hand-built bytes: unwrapMessage must undo
 * wrapMessage, and readOptionalTag must find one tag among others after leading zero bytes. It
 * must also refuse a length that runs past the body and read a 70000-byte value written last;
 * cleanZeroBytes must drop every zero.
 */
package com.telteno.backweb.util;

import java.util.Arrays;
import java.util.Optional;

import org.junit.jupiter.api.Test;

import static com.telteno.backweb.client.KnownTag.BLOCK_DATA;
import static com.telteno.backweb.client.KnownTag.BLOCK_SIZE;
import static com.telteno.backweb.client.KnownTag.CLIENT_STATE;
import static com.telteno.backweb.client.KnownTag.COME_BACK;
import static com.telteno.backweb.client.KnownTag.PRS_ID;
import static com.telteno.backweb.util.BwMessageUtils.cleanZeroBytes;
import static com.telteno.backweb.util.BwMessageUtils.readOptionalTag;
import static com.telteno.backweb.util.BwMessageUtils.unwrapMessage;
import static com.telteno.backweb.util.BwMessageUtils.wrapMessage;
import static com.telteno.backweb.util.BwMessageUtils.writeTag;
import static com.telteno.backweb.util.ConversionUtils.intToBytes;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class BwMessageUtilsTest {

    @Test
    void unwrapMessageReturnsWhatWrapMessageFramed() {
        byte[] msg = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10};

        byte[] wrapped = wrapMessage(msg);

        // Ten bytes come back framed as twenty, so the test fixes the framing at ten extra bytes
        // for this message.
        assertEquals(20, wrapped.length);
        assertArrayEquals(msg, unwrapMessage(wrapped));
    }

    @Test
    void readOptionalTagFindsOneTagAmongOthersAfterZeroPadding() {
        // Four zero bytes start the body, and the tags are written after them.
        byte[] body = writeTag(new byte[] {0, 0, 0, 0}, PRS_ID, intToBytes(7));
        body = writeTag(body, CLIENT_STATE, new byte[] {'x', 'y'});

        assertArrayEquals(new byte[] {'x', 'y'}, readOptionalTag(CLIENT_STATE, body).orElseThrow());
        assertEquals(Optional.empty(), readOptionalTag(COME_BACK, body));
    }

    @Test
    void readOptionalTagRefusesLengthPastTheBody() {
        byte[] body = writeTag(new byte[0], CLIENT_STATE, new byte[] {1, 2, 3});
        // Dropping the last byte leaves the three-byte CLIENT_STATE value one byte short of the
        // length its tag gives.
        byte[] cut = Arrays.copyOf(body, body.length - 1);

        assertThrows(InvalidBwMessageException.class, () -> readOptionalTag(CLIENT_STATE, cut));
    }

    @Test
    void readOptionalTagReadsBigBlockDataWrittenLast() {
        byte[] block = new byte[70000];
        Arrays.fill(block, (byte) 'b');
        // BLOCK_DATA is written after BLOCK_SIZE, so it is the last tag and ends exactly at the
        // end of the body.
        byte[] body = writeTag(writeTag(new byte[0], BLOCK_SIZE, intToBytes(70000)), BLOCK_DATA, block);

        assertArrayEquals(block, readOptionalTag(BLOCK_DATA, body).orElseThrow());
    }

    @Test
    void cleanZeroBytesRemovesZerosInARow() {
        assertArrayEquals(new byte[] {'a', 'b'}, cleanZeroBytes(new byte[] {0, 0, 'a', 0, 0, 0, 'b', 0}));
    }
}
