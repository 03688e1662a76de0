/*
 * Holds one presentation the server listed: its id, its cookie and the block size from the same
 * reply, which getPresentationFile takes back as arguments. Equality and hashing use the id alone.
 */
package com.telteno.backweb.client;

import com.telteno.common.io.ByteArray;

/**
 * Holder class for presentation parameters - id, cookie and block size
 */
public class Presentation {
    private final int prsId;
    private final ByteArray prsCookie;
    private final int blockSize;

    public Presentation(int prsId, byte[] prsCookie, int blockSize) {
        this.prsId = prsId;
        this.prsCookie = new ByteArray(prsCookie);
        this.blockSize = blockSize;
    }

    public int getPrsId() {
        return prsId;
    }

    public byte[] getPrsCookie() {
        return prsCookie.getBytesCopy();
    }

    public int getBlockSize() {
        return blockSize;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Presentation that = (Presentation) o;
        // Cookie and block size are ignored, so a HashSet drops a second entry with the same id
        // and keeps the first.
        return prsId == that.prsId;
    }

    @Override
    public int hashCode() {
        return prsId;
    }

    @Override
    public String toString() {
        String prsCookieStr = "";
        for (byte b: prsCookie.getBytes()) {
            // Cookie bytes print as unsigned decimals, each followed by a space; for example,
            // bytes -1 and 2 give "255 2 ".
            prsCookieStr += Integer.toString(b & 0xFF) + " ";
        }

        return "Presentation{" +
                "id=" + prsId +
                ", cookie=" + prsCookieStr +
                ", blockSize=" + blockSize +
                '}';
    }
}
