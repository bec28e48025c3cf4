/*
 * Drives IPv6ProxyServer over real loopback sockets. Each test builds a proxy aimed at a host and
 * port, connects a client to the port the proxy reports, and checks relaying, port reporting or
 * shutdown. The first test relays through an echo server and uses a latch to see that closing the
 * client also ends the upstream connection. The class-wide timeout bounds any test that would
 * otherwise block on a socket.
 */
package com.valtarex.protocols.app;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

@Timeout(20)
class IPv6ProxyServerTest {

    @Test
    void relaysBothWaysUntilTheClientCloses() throws Exception {
        // Counted down only after the echo loop reads end of stream. An exception in the echo
        // thread leaves it at one, so the await below fails.
        CountDownLatch serverSawEnd = new CountDownLatch(1);
        // Port 0 with backlog 1 on loopback gives a free port, and the proxy is then pointed at
        // it.
        try (ServerSocket echo = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Thread echoThread = new Thread(() -> {
                try (Socket s = echo.accept()) {
                    InputStream in = s.getInputStream();
                    byte[] b = new byte[256];
                    for (int n; (n = in.read(b)) != -1; ) {
                        s.getOutputStream().write(b, 0, n);
                    }
                    serverSawEnd.countDown();
                } catch (Exception e) {
                    // the test fails on the latch
                }
            });
            echoThread.start();
            IPv6ProxyServer proxy = new IPv6ProxyServer("127.0.0.1", echo.getLocalPort(), 10000);
            try (Socket client = new Socket(InetAddress.getLoopbackAddress(), proxy.getPort())) {
                client.setSoTimeout(5000);
                OutputStream out = client.getOutputStream();
                InputStream in = client.getInputStream();
                out.write(new byte[] { 1, 2, 3 });
                assertArrayEquals(new byte[] { 1, 2, 3 }, in.readNBytes(3));
                byte[] big = new byte[20000];
                for (int i = 0; i < big.length; i++) {
                    big[i] = (byte) i;
                }
                // The 20000 bytes go out in two uneven writes, and readNBytes waits for all of
                // them, so the relay is checked across more than one write.
                out.write(big, 0, 7000);
                out.write(big, 7000, 13000);
                assertArrayEquals(big, in.readNBytes(big.length));
            }
            assertTrue(serverSawEnd.await(5, TimeUnit.SECONDS));
            proxy.stop();
            echoThread.join(5000);
        }
    }

    @Test
    void getPortReturnsWhenTheServerBoundBeforeTheCall() throws Exception {
        IPv6ProxyServer proxy = new IPv6ProxyServer("127.0.0.1", 40000, 10000);
        // The pause lets the proxy bind before getPort is called. The checks only need a port no
        // lower than the 40000 given and the same answer on a second call.
        Thread.sleep(300);
        try {
            int port = proxy.getPort();
            assertTrue(port >= 40000);
            assertEquals(port, proxy.getPort());
        } finally {
            proxy.stop();
        }
    }

    @Test
    void stopsWhenTheTargetRefusedTheConnection() throws Exception {
        // the target port is held on ::1 only, so the proxy listens on a later port and 127.0.0.1 refuses
        try (ServerSocket held = new ServerSocket(0, 1, InetAddress.getByName("::1"))) {
            IPv6ProxyServer proxy = new IPv6ProxyServer("127.0.0.1", held.getLocalPort(), 10000);
            try (Socket client = new Socket(InetAddress.getLoopbackAddress(), proxy.getPort())) {
                // Polls the proxy's client field until it is set, so stop runs only after the
                // proxy has taken the connection. The client then reads -1, end of stream.
                while (proxy.client == null) {
                    Thread.sleep(10);
                }
                proxy.stop();
                assertFalse(proxy.isRunning());
                assertEquals(-1, client.getInputStream().read());
            }
        }
    }
}
