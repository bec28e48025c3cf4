package com.valtarex.protocols.socket;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;

/**
 * Seed bytes from two entropy sources (device or file names): the first may
 * block until it has enough entropy, the second does not. What the sources
 * cannot give comes from the JDK's SecureRandom seed generator.
 */
public class RandomSeed {

    private final String blockingSource;
    private final String nonBlockingSource;
    private static final SecureRandom generator = new SecureRandom();

    public RandomSeed(String blockingSource, String nonBlockingSource) {
        this.blockingSource = blockingSource;
        this.nonBlockingSource = nonBlockingSource;
    }

    /** The bits the two sources can give now without blocking. */
    public int getAvailableBits() {
        return 8 * (available(blockingSource) + available(nonBlockingSource));
    }

    /** len bytes without blocking: what the sources have ready, the rest from the generator. */
    public byte[] getBytes(int len) {
        byte[] b = new byte[len];
        int n = read(blockingSource, b, 0, Math.min(len, available(blockingSource)));
        n += read(nonBlockingSource, b, n, Math.min(len - n, available(nonBlockingSource)));
        return fill(b, n);
    }

    public byte[] getBytesBlocking(int len) {
        return getBytesBlocking(len, true);
    }

    /**
     * len bytes, waiting for the blocking source; with mix the bytes of the
     * non-blocking source are XORed in as well.
     */
    public byte[] getBytesBlocking(int len, boolean mix) {
        byte[] b = new byte[len];
        int n = read(blockingSource, b, 0, len);
        n += read(nonBlockingSource, b, n, len - n);
        fill(b, n);
        if (mix) {
            byte[] m = new byte[len];
            int k = read(nonBlockingSource, m, 0, len);
            for (int i = 0; i < k; i++) {
                b[i] ^= m[i];
            }
        }
        return b;
    }

    /** Fills b from offset n on with bytes of the seed generator. */
    private static byte[] fill(byte[] b, int n) {
        if (n < b.length) {
            System.arraycopy(generator.generateSeed(b.length - n), 0, b, n, b.length - n);
        }
        return b;
    }

    /** Reads up to len bytes of the source into b at off; 0 if it cannot be read. */
    private static int read(String source, byte[] b, int off, int len) {
        int n = 0;
        try (InputStream in = new FileInputStream(source)) {
            for (int r; n < len && (r = in.read(b, off + n, len - n)) > 0; n += r) {
            }
        }
        catch (IOException e) {
            // the source cannot give more; the generator fills in
        }
        return n;
    }

    private static int available(String source) {
        try (InputStream in = new FileInputStream(source)) {
            return in.available();
        }
        catch (IOException e) {
            return 0;
        }
    }
}
