/*
 * Flag values OR-ed into KnownTag codes: 0x40 and 0x80 mark the length-field size, and 0x00 to
 * 0x30 mark the value type.
 */
package com.telteno.backweb.client;

public enum TagProps {
    SHORTLEN(0x40),
    LONGLEN(0x80),
    BYTESTREAM(0x00),
    SHORT(0x10),
    LONG(0x20),
    BITMASK(0x30);

    private final byte propertyValue;

    TagProps(int propertyValue) {
        this.propertyValue = (byte) (propertyValue & 0xFF);
    }

    public byte propertyValue() {
        return propertyValue;
    }
}
