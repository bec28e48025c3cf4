package com.valtarex.protocols.app;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

import org.junit.jupiter.api.Test;

class SocketAttachmentTest {

    @Test
    void queuedDataReachesThePeerAndPeerDataLandsInTheReadBuffer() throws Exception {
        try (ServerSocketChannel ss = ServerSocketChannel.open()
                .bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
             SocketChannel peer = SocketChannel.open(ss.getLocalAddress());
             SocketChannel channel = ss.accept();
             Selector selector = Selector.open()) {
            peer.configureBlocking(false);
            SocketAttachment a = new SocketAttachment(channel, selector, new Object(),
                    ByteBuffer.allocate(64).flip(), ByteBuffer.allocate(0));
            a.write("ping".getBytes());
            a.write("!".getBytes());
            peer.write(ByteBuffer.wrap("pong".getBytes()));
            ByteBuffer atPeer = ByteBuffer.allocate(5);
            for (int i = 0; i < 100 && (atPeer.hasRemaining() || a.getReadBuffer().remaining() < 4); i++) {
                selector.select(50);
                selector.selectedKeys().clear();
                a.handle();
                peer.read(atPeer);
            }
            assertArrayEquals("ping!".getBytes(), atPeer.array());
            byte[] got = new byte[a.getReadBuffer().remaining()];
            a.getReadBuffer().get(got);
            assertEquals("pong", new String(got));
            a.close();
        }
    }
}
