// Stand-in for the MindTerm SSH2 classes (com.mindbright.*) that SSHHelper and
// HelperSSH2TransportEventAdapter call, over Apache MINA SSHD (org.apache.sshd:sshd-core).
package com.mindbright.util;

import java.security.SecureRandom;

import org.apache.sshd.common.random.AbstractRandom;

/** The random source MINA SSHD uses for the transport, cookies and padding alike. */
public class SecureRandomAndPad extends AbstractRandom {

    private final SecureRandom random;

    public SecureRandomAndPad(SecureRandom random) {
        this.random = random;
    }

    public void setSeed(byte[] seed) {
        random.setSeed(seed);
    }

    /** Padding comes from the same generator, so its seed goes there too. */
    public void setPadSeed(byte[] seed) {
        random.setSeed(seed);
    }

    @Override
    public void fill(byte[] bytes, int start, int len) {
        byte[] b = new byte[len];
        random.nextBytes(b);
        System.arraycopy(b, 0, bytes, start, len);
    }

    @Override
    public int random(int n) {
        return random.nextInt(n);
    }

    @Override
    public String getName() {
        return "SecureRandomAndPad";
    }
}
