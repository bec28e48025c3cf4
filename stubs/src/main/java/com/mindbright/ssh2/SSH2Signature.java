// Stand-in for the MindTerm SSH2 classes (com.mindbright.*) that SSHHelper and
// HelperSSH2TransportEventAdapter call, over Apache MINA SSHD (org.apache.sshd:sshd-core).
package com.mindbright.ssh2;

import java.security.PublicKey;

/** The host key the server signed the key exchange with. */
public class SSH2Signature {

    private final PublicKey publicKey;

    public SSH2Signature(PublicKey publicKey) {
        this.publicKey = publicKey;
    }

    public PublicKey getPublicKey() {
        return publicKey;
    }
}
