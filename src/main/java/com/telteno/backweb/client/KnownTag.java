/*
 * Lists the tag codes the client reads and writes in Backweb messages, each packing a group, an
 * element, a length-size flag and a value-type flag into one int. tagOf maps a code back to its
 * constant, and sizeOfLen recovers the length-field size from a code.
 */
package com.telteno.backweb.client;

import java.util.Arrays;

import static com.telteno.backweb.client.TagProps.BITMASK;
import static com.telteno.backweb.client.TagProps.BYTESTREAM;
import static com.telteno.backweb.client.TagProps.LONG;
import static com.telteno.backweb.client.TagProps.SHORTLEN;

/**
 * An enum of tags(tlvs) that might be used in a request/reply from the
 * BW server
 */
public enum KnownTag {
    COME_BACK(46, 3, SHORTLEN, LONG),
    PRS_ID(18, 0, SHORTLEN, LONG),
    PRS_COOKIE(29, 13, SHORTLEN, BYTESTREAM),
    PROPOSAL_ATTR(27, 0, SHORTLEN, BITMASK),
    BLOCK_START(19, 2, SHORTLEN, LONG),
    BLOCK_SIZE(19, 3, SHORTLEN, LONG),
    BLOCK_DATA(19, 4, SHORTLEN, BYTESTREAM),
    PRS_METHODS(17, 3, SHORTLEN, BITMASK),
    CLIENT_STATE(17, 2, SHORTLEN, BYTESTREAM),
    CLIENT_DETAILS(17, 0, SHORTLEN, BYTESTREAM),
    FILE_NAME(19, 0, SHORTLEN, BYTESTREAM),
    MATCH_RQ_TYPE(38, 0, SHORTLEN, LONG);

    private final int tag;

    /**
     * Masks bits 6 and 7 down to 2 or 4: SHORTLEN (0x40) gives 2 and LONGLEN (0x80) gives 4, while
     * the LONG bit 0x20 falls outside the mask. COME_BACK's 0x2E63 shifts to 0x173, which leaves
     * 2.
     */
    public static int sizeOfLen(int tag) {
        return (tag >> 5) & 0x06;
    }

    /**
     * Returns null for an unknown code; all codes below are distinct, so at most one constant
     * matches.
     */
    public static KnownTag tagOf(int tag) {
        return Arrays.stream(KnownTag.values())
                .filter(t -> t.getTag() == tag)
                .findAny()
                .orElse(null);
    }

    KnownTag(int grp, int elm, TagProps len, TagProps swap) {
        // For COME_BACK, 46 << 8 = 0x2E00, and OR-ing element 3, SHORTLEN 0x40 and LONG 0x20 gives
        // 0x2E63. Elements keep only 4 bits (0 to 15).
        tag = (grp << 8) | (elm & 0xF) | len.propertyValue() | swap.propertyValue();
    }

    public int getTag() {
        return tag;
    }
}
