/*
 * Holds exactly four bytes, copying them on the way in and on the way out. It compares and hashes
 * by content and prints the bytes in dotted decimal form.
 */
package com.valtarex.lib.net;

/**
 * An IPv4 address held as its four bytes.
 */
public class IpAddress {

    private final byte[] bytes;

    public IpAddress(byte[] bytes) {
        if (bytes == null || bytes.length != 4) {
            throw new IllegalArgumentException();
        }
        this.bytes = bytes.clone();
    }

    public byte[] getBytes() {
        return bytes.clone();
    }

    public boolean equals(Object obj) {
        return obj instanceof IpAddress && java.util.Arrays.equals(bytes, ((IpAddress) obj).bytes);
    }

    public int hashCode() {
        return java.util.Arrays.hashCode(bytes);
    }

    public String toString() {
        // Java bytes are signed, so masking with 0xff turns (byte)-64 into 192 rather than -64.
        return (bytes[0] & 0xff) + "." + (bytes[1] & 0xff) + "." + (bytes[2] & 0xff) + "." + (bytes[3] & 0xff);
    }
}
