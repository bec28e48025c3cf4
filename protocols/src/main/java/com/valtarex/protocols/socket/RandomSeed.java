package com.valtarex.protocols.socket;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;

/**
 * Seed bytes from two entropy sources (device or file names): the first may
 * block until it has enough entropy, the second does not. What a source
 * cannot give comes from the JDK's SecureRandom seed generator.
 */
public class RandomSeed {

    private static final SecureRandom generator = new SecureRandom();

    private final String blockingSource;
    private final String nonBlockingSource;

    public RandomSeed(String blockingSource, String nonBlockingSource) {
        this.blockingSource = blockingSource;
        this.nonBlockingSource = nonBlockingSource;
    }

    /** The bits the blocking source can give now without blocking. */
    public int getAvailableBits() {
        try (InputStream in = new FileInputStream(blockingSource)) {
            return 8 * in.available();
        }
        catch (IOException e) {
            return 0;
        }
    }

    /** len bytes of the non-blocking source. */
    public byte[] getBytes(int len) {
        return read(nonBlockingSource, len);
    }

    public byte[] getBytesBlocking(int len) {
        return getBytesBlocking(len, true);
    }

    /**
     * len bytes of the blocking source, which may wait for entropy; with mix
     * the bytes of the non-blocking source are XORed in.
     */
    public byte[] getBytesBlocking(int len, boolean mix) {
        byte[] b = read(blockingSource, len);
        if (mix) {
            byte[] m = read(nonBlockingSource, len);
            for (int i = 0; i < len; i++) {
                b[i] ^= m[i];
            }
        }
        return b;
    }

    /** len bytes of the source; what it cannot give comes from the seed generator. */
    private static byte[] read(String source, int len) {
        byte[] b = new byte[len];
        int n = 0;
        try (InputStream in = new FileInputStream(source)) {
            for (int r; n < len && (r = in.read(b, n, len - n)) > 0; n += r) {
            }
        }
        catch (IOException e) {
            // the generator gives the rest
        }
        if (n < len) {
            System.arraycopy(generator.generateSeed(len - n), 0, b, n, len - n);
        }
        return b;
    }
}
