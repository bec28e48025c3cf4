// Stand-in for the MindTerm SSH2 classes (com.mindbright.*) that SSHHelper and
// HelperSSH2TransportEventAdapter call, over Apache MINA SSHD (org.apache.sshd:sshd-core).
package com.mindbright.ssh2;

import com.mindbright.nio.NetworkConnection;
import com.mindbright.util.SecureRandomAndPad;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.sshd.client.SshClient;
import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.common.session.Session;
import org.apache.sshd.common.session.SessionListener;

/**
 * The transport layer of an SSH2 client connection. The key exchange runs in
 * MINA SSHD's SshClient; the server's host key is handed to the event
 * handler's kexAuthenticateHost, whose answer accepts or refuses the host.
 * No user is authenticated.
 */
public class SSH2Transport {

    private static final long TIMEOUT_MS = 30000;

    private final NetworkConnection connection;
    private final SecureRandomAndPad random;
    private SSH2TransportEventAdapter eventHandler = new SSH2TransportEventAdapter();
    private final CompletableFuture<Void> kex = new CompletableFuture<>();
    private SshClient client;
    private ClientSession session;

    public SSH2Transport(NetworkConnection connection, SSH2Preferences prefs, SecureRandomAndPad random) {
        this.connection = connection;
        this.random = random;
    }

    public void setEventHandler(SSH2TransportEventAdapter eventHandler) {
        this.eventHandler = eventHandler;
    }

    /** Connects to the server; the key exchange starts at once. */
    public void boot() throws IOException {
        client = SshClient.setUpDefaultClient();
        client.setRandomFactory(() -> random);
        client.setServerKeyVerifier((s, address, key) -> eventHandler.kexAuthenticateHost(this, new SSH2Signature(key)));
        client.addSessionListener(new SessionListener() {
            @Override
            public void sessionEvent(Session s, Event event) {
                if (event == Event.KeyEstablished) {
                    kex.complete(null);
                }
            }

            @Override
            public void sessionException(Session s, Throwable t) {
                kex.completeExceptionally(t);
            }

            @Override
            public void sessionClosed(Session s) {
                kex.completeExceptionally(new IOException("session closed before the key exchange completed"));
            }
        });
        client.start();
        session = client.connect(System.getProperty("user.name"), connection.getAddress()).verify(TIMEOUT_MS).getSession();
    }

    /** Returns once the key exchange is done; fails if it failed or the host was refused. */
    public void waitForKEXComplete() throws IOException {
        try {
            kex.get(TIMEOUT_MS, TimeUnit.MILLISECONDS);
        }
        catch (ExecutionException e) {
            throw new IOException("key exchange failed", e.getCause());
        }
        catch (InterruptedException | TimeoutException e) {
            throw new IOException("key exchange not completed", e);
        }
    }

    /** Closes the connection and stops the client. */
    public void normalDisconnect(String description) {
        if (session != null) {
            session.close(true);
        }
        if (client != null) {
            client.stop();
        }
    }
}
