package com.telteno.common.io;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Objects;

import static com.telteno.common.lang.StringUtils.getAsciiBytes;
import static java.nio.charset.StandardCharsets.US_ASCII;

/**
 * A growable byte buffer. Only the first getSize() bytes of the backing array are content.
 */
public class ByteArray {
    private byte[] bytes;
    private int size;

    public ByteArray() {
        // Starts empty, with size 0 and no capacity.
        this(new byte[0]);
    }

    /**
     * Keeps its own copy of the given bytes.
     */
    public ByteArray(byte[] bytes) {
        this.bytes = bytes.clone();
        this.size = bytes.length;
    }

    /**
     * Holds the string's ASCII bytes.
     */
    public ByteArray(String ascii) {
        // Characters outside ASCII become '?' when encoded.
        this(getAsciiBytes(ascii));
    }

    /**
     * Reads the stream to its end; the stream is left open.
     */
    public ByteArray(InputStream inputStream) throws IOException {
        this(inputStream.readAllBytes());
    }

    /**
     * Exactly the content; the array returned is the buffer's own until it changes again.
     */
    public byte[] getBytes() {
        // Trims the backing array to the content: capacity 8 with size 5 becomes a 5-byte array,
        // so the next add has to reallocate.
        if (bytes.length != size) {
            bytes = Arrays.copyOf(bytes, size);
        }
        return bytes;
    }

    public byte[] getBytesCopy() {
        return Arrays.copyOf(bytes, size);
    }

    /**
     * Throws IndexOutOfBoundsException when the range runs past the content.
     */
    public byte[] getBytesCopy(int offset, int length) {
        // Also throws for a negative offset or length.
        Objects.checkFromIndexSize(offset, length, size);
        return Arrays.copyOfRange(bytes, offset, offset + length);
    }

    public void addBytes(byte[] moreBytes) {
        ensureCapacity(size + moreBytes.length);
        System.arraycopy(moreBytes, 0, bytes, size, moreBytes.length);
        size += moreBytes.length;
    }

    public void addByte(byte oneByte) {
        ensureCapacity(size + 1);
        bytes[size++] = oneByte;
    }

    /**
     * Removes the byte at index; the bytes after it move one place down.
     */
    public void removeByte(int index) {
        // Valid indexes run from 0 to size - 1.
        Objects.checkIndex(index, size);
        // Moves size - index - 1 bytes; removing the last byte moves none.
        System.arraycopy(bytes, index + 1, bytes, index, size - index - 1);
        size--;
    }

    public int getSize() {
        return size;
    }

    /**
     * The same value as getSize(), widened to long.
     */
    public long contentLength() {
        return size;
    }

    public String toAsciiString() {
        // Only the first size bytes are decoded; bytes above 127 become the replacement character.
        return new String(bytes, 0, size, US_ASCII);
    }

    /**
     * A stream over a copy of the content.
     */
    public InputStream getInputStream() {
        return new ByteArrayInputStream(getBytesCopy());
    }

    private void ensureCapacity(int capacity) {
        if (capacity > bytes.length) {
            // Doubling keeps repeated adds cheap: length 5 plus one byte grows to 10, and length 0
            // plus 3 bytes grows to exactly 3.
            bytes = Arrays.copyOf(bytes, Math.max(capacity, bytes.length * 2));
        }
    }
}
