// Stand-in for the MindTerm SSH2 classes (com.mindbright.*) that SSHHelper and
// HelperSSH2TransportEventAdapter call, over Apache MINA SSHD (org.apache.sshd:sshd-core).
package com.mindbright.nio;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/** The address of an SSH server; SSH2Transport.boot opens the TCP connection to it through MINA SSHD. */
public class NetworkConnection {

    private final InetSocketAddress address;

    private NetworkConnection(InetSocketAddress address) {
        this.address = address;
    }

    /** Resolves host; fails with UnknownHostException if it has no address. */
    public static NetworkConnection open(String host, int port) throws IOException {
        return new NetworkConnection(new InetSocketAddress(InetAddress.getByName(host), port));
    }

    public InetSocketAddress getAddress() {
        return address;
    }
}
