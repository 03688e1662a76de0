/*
 * Builds and parses framed messages whose bodies are sequences of tag/length/value records.
 * wrapMessage puts a header in front of a body: a 4-byte total length, a 2-byte type and a 4-byte
 * body length. unwrapMessage checks that header and returns the body. writeTag appends one record
 * to a body, and readOptionalTag and readRequiredTag scan a body for a record. cleanZeroBytes and
 * parseDetails pull text fields out of client detail bytes using the two patterns below. The class
 * keeps no mutable state apart from the logger.
 */
package com.telteno.backweb.util;

import com.telteno.backweb.client.KnownTag;
import com.telteno.common.io.ByteArray;
import com.telteno.common.lang.ClassExtensionsKt;
import com.telteno.common.lang.StringUtils;

import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BwMessageUtils {

    private static final Logger logger = LoggerFactory.getLogger(ClassExtensionsKt.thisClass());

    public static final int BW_MSG = 1;
    public static final int MATCH_RQ_MSG_TYPE = 1;
    public static final int BLOCK_RQ_MSG_TYPE = 2;

    public static final int MATCH_RQ_MSG_SELECT = 0;

    /**
     * Group 1 captures the non-whitespace run inside the quotes, so the text I_bw_=S,"abc" yields
     * abc; the client sign pattern below captures digits, so C_bw_=S,42 yields 42.
     */
    public static final Pattern BACKWEB_ID_PATTERN = Pattern.compile("I_bw_=S,\"([^\\s]+)\"");
    public static final Pattern CLIENT_SIGN_PATTERN = Pattern.compile("C_bw_=S,([\\d]+)");

    public static final int PRS_COOKIE_LEN = 8;

    // Pre-encoded tag/length/value sequence of a basic request
    public static final byte[] BASIC_MSG = {
            17, 84, 0, 2, 2, 121, 17, 115, 0, 6, 0, 1, 0, 16, -1, -1, 17, 113, 0, 18, 0,
            7, 0, 16, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };

    /**
     * The tag and the length are each written as two big-endian bytes, so only the low 16 bits of
     * the value length are kept; for example, tag 0x0102 with a 3-byte value appends 01 02 00 03
     * and then the value.
     */
    public static byte[] writeTag(byte[] msgBody, KnownTag tag, byte[] tagValue) {
        final ByteArray msg = new ByteArray(msgBody);
        msg.addBytes(ConversionUtils.shortToBytes(tag.getTag())); //BW tag
        msg.addBytes(ConversionUtils.shortToBytes(tagValue.length)); //Length
        msg.addBytes(tagValue);
        return msg.getBytesCopy();
    }

    public static byte[] readRequiredTag(KnownTag tag, byte[] msgBody) {
        // Uses the same scan as readOptionalTag, but a missing tag becomes an
        // IllegalStateException instead of an empty result.
        return readOptionalTag(tag, msgBody).orElseThrow(() -> new IllegalStateException("Cannot find tag " + tag));
    }

    /**
     * Scans the records from offset 0 and returns a copy of the value of the first record whose
     * tag maps to the requested KnownTag. KnownTag.sizeOfLen sets the width of each length field:
     * 2 or 4 bytes, and any other width means a zero-length value.
     */
    public static Optional<byte[]> readOptionalTag(KnownTag tag, byte[] msgBody) {
        final ByteArray bytes = new ByteArray(msgBody);

        final long bodyLen = bytes.contentLength();

        int counter = 0; // bytes read in total
        while(counter < bodyLen) {
            //Read the tag
            byte[] tagBuf = bytes.getBytesCopy(counter, 2);
            counter += 2;

            // A tag whose first byte is zero is taken as two bytes of padding, and no length is
            // read after it.
            if(tagBuf[0] == 0) {
                // Skip padding
                continue;
            }

            int t = ConversionUtils.makeShort(tagBuf);

            //Read the length
            int lenSize = KnownTag.sizeOfLen(t);
            byte[] lenBuf = bytes.getBytesCopy(counter, lenSize);
            counter += lenSize;

            int len;
            if (lenSize == 2) {
                len = ConversionUtils.makeShort(lenBuf);

                // Big block data lengths overflow 16 bits; restore the high bit when it matches the remaining bytes
                if (KnownTag.tagOf(t) == KnownTag.BLOCK_DATA
                        && (len | 0x10000) == (bodyLen - counter)) {
                    // For example, if 70000 bytes remain, the 16-bit length reads as 0x1170
                    // (4464), and 0x1170 | 0x10000 equals 70000, so the full length is used.
                    len |= 0x10000;
                    logger.debug("Read big block data: size (len | 0x10000) = " + len);
                }
            }
            else if (lenSize == 4) {
                len = ConversionUtils.makeInt(lenBuf);
            }
            else len = 0; // 0 length tag

            // A negative value can only come from a 4-byte length with its top bit set; either
            // case is rejected before any bytes are copied.
            if (len < 0 || len > (bodyLen - counter)) {
                throw new InvalidBwMessageException(
                        String.format("Invalid message: content length=%d, offset=%d, tag length=%d", bodyLen, counter, len));
            }

            //Check if this is the tag we wanted
            if (KnownTag.tagOf(t) == tag) {
                return Optional.of(bytes.getBytesCopy(counter, len));
            }

            //Advance
            counter += len;
        }

        return Optional.empty();
    }

    /**
     * Reverses wrapMessage. Each header field is read only when more bytes than the field's size
     * remain, otherwise total and type stay 0 and the body runs to the end. A 16-byte frame with a
     * 6-byte body reads total 12 (12 is not more than 16 - 4), type at offset 4, length 6 at
     * offset 6, then returns bytes 10 to 15; bwType is only logged.
     */
    public static byte[] unwrapMessage(byte[] raw) {
        ByteArray message = new ByteArray(raw);

        final long msgLen = message.contentLength();

        //Read total length
        int count = 0, total = 0;
        if (msgLen > (count + Integer.BYTES)) {
            total = ConversionUtils.makeInt(message.getBytesCopy(count, Integer.BYTES));
            count = Integer.BYTES; //Keep the total length as offset
        }

        //total == bytes available after reading the length
        if (total > (msgLen - count)) {
            throw new InvalidBwMessageException(
                    String.format("Invalid message: content length=%d, total length=%d", msgLen, total));
        }

        //Read the message type
        int bwType = 0;
        if (msgLen > (count + Short.BYTES)) {
            bwType = ConversionUtils.makeShort(message.getBytesCopy(count, Short.BYTES));
            count += Short.BYTES;
        }

        //Read the BW message length
        int bwLen = (int)msgLen - count;
        if (msgLen > (count + Integer.BYTES)) {
            bwLen = ConversionUtils.makeInt(message.getBytesCopy(count, Integer.BYTES));
            count += Integer.BYTES;
        }

        if (bwLen < 0 || bwLen > (msgLen - count)) {
            throw new InvalidBwMessageException(
                    String.format("Invalid message: content length=%d, total length=%d, bwLen=%d", msgLen, total, bwLen));
        }

        logger.debug("Total length={}, bwType={}, bwLen={}", total, bwType, bwLen);

        return message.getBytesCopy(count, bwLen);
    }

    /**
     * The total length counts the type and length fields and the body but not itself, so a 6-byte
     * body gives total 12, type 00 01, length 6, then the body: 16 bytes in all.
     */
    public static byte[] wrapMessage(final byte[] msg) {
      int bwLen = msg.length;
      int totalLen = bwLen + Integer.BYTES + Short.BYTES;
      byte[] bwTypeBytes = {0, BW_MSG};

      ByteArray wrappedMsg = new ByteArray(ConversionUtils.intToBytes(totalLen));
      wrappedMsg.addBytes(bwTypeBytes);
      wrappedMsg.addBytes(ConversionUtils.intToBytes(bwLen));
      wrappedMsg.addBytes(msg);

      return wrappedMsg.getBytes();
    }

    /**
     * Removes zero bytes so the text can be matched by parseDetails. Walking back from the end
     * keeps the index of every byte not yet visited the same in bytes and details.
     */
    public static byte[] cleanZeroBytes(byte[] bytes)  {
        ByteArray details = new ByteArray(bytes);
        for(int i = bytes.length - 1; i >= 0; i--) {
            if(bytes[i] == 0) {
                details.removeByte(i);
            }
        }
        return details.getBytesCopy();
    }

    /**
     * The bytes are decoded as ASCII and the first capture group of the first match is returned,
     * or null if nothing matches, so the pattern must define group 1.
     */
    public static String parseDetails(byte[] clientDetails, Pattern pattern) {
        String ascii = StringUtils.getAsciiString(clientDetails);
        Matcher matcher = pattern.matcher(ascii);
        if (!matcher.find()) {
            return null;
        }
        String value = matcher.group(1);
        logger.debug("Parse string: " + ascii + ", found: " + value);
        return value;
    }
}
