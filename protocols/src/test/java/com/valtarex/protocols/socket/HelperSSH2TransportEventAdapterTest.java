package com.valtarex.protocols.socket;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.time.Duration;

import org.apache.sshd.common.keyprovider.KeyPairProvider;
import org.apache.sshd.server.SshServer;
import org.junit.jupiter.api.Test;

import com.mindbright.nio.NetworkConnection;
import com.mindbright.ssh2.SSH2Signature;
import com.mindbright.ssh2.SSH2Transport;
import com.mindbright.util.SecureRandomAndPad;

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

    @Test
    void refusedHostFailsTheKeyExchangeWellBeforeItsTimeout() throws Exception {
        SshServer server = SshServer.setUpDefaultServer();
        server.setHost("127.0.0.1");
        server.setKeyPairProvider(KeyPairProvider.wrap(KeyPairGenerator.getInstance("EC").generateKeyPair()));
        server.start();
        SSH2Transport transport = new SSH2Transport(NetworkConnection.open("127.0.0.1", server.getPort()), null,
                new SecureRandomAndPad(new SecureRandom()));
        try {
            transport.setEventHandler(new HelperSSH2TransportEventAdapter());
            assertTimeoutPreemptively(Duration.ofSeconds(5), () -> {
                transport.boot();
                assertThrows(IOException.class, transport::waitForKEXComplete);
            });
        }
        finally {
            transport.normalDisconnect(null);
            server.stop(true);
        }
    }
}
