package com.valtarex.protocols.socket;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.KeyPairGenerator;
import java.security.PublicKey;

import org.junit.jupiter.api.Test;

import com.mindbright.ssh2.SSH2Signature;

class HelperSSH2TransportEventAdapterTest {

    static PublicKey key(String algorithm) throws Exception {
        return KeyPairGenerator.getInstance(algorithm).generateKeyPair().getPublic();
    }

    @Test
    void acceptsRsaHostKeyAndRefusesAnotherKind() throws Exception {
        HelperSSH2TransportEventAdapter adapter = new HelperSSH2TransportEventAdapter();
        PublicKey rsa = key("RSA");
        assertTrue(adapter.kexAuthenticateHost(null, new SSH2Signature(rsa)));
        assertSame(rsa, adapter.getPublicKey());
        assertFalse(adapter.kexAuthenticateHost(null, new SSH2Signature(key("EC"))));
    }
}
