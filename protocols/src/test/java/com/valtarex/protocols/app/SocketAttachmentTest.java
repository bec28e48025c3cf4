/*
 * Exercises SocketAttachment over a real loopback pair and drives it by hand. Each loop selects
 * briefly, clears the selected keys, calls handle and reads what reached the peer. The first test
 * checks that queued writes go out and peer data lands in the read buffer. The second leaves a
 * large write buffer partly sent and checks that data queued afterwards follows it.
 */
package com.valtarex.protocols.app;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.StandardSocketOptions;
import java.nio.ByteBuffer;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Arrays;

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
            // The read buffer is flipped, so it starts empty with limit 0, and the write buffer
            // holds nothing pending. Received bytes are later read straight from getReadBuffer, so
            // handle must leave them between position and limit.
            SocketAttachment a = new SocketAttachment(channel, selector, new Object(),
                    ByteBuffer.allocate(64).flip(), ByteBuffer.allocate(0));
            a.write("ping".getBytes());
            a.write("!".getBytes());
            peer.write(ByteBuffer.wrap("pong".getBytes()));
            ByteBuffer atPeer = ByteBuffer.allocate(5);
            // Runs until the peer holds all five bytes of ping! and at least the four of pong are
            // readable, capped at 100 rounds of 50 ms.
            for (int i = 0; i < 100 && (atPeer.hasRemaining() || a.getReadBuffer().remaining() < 4); i++) {
                selector.select(50);
                // Cleared each round because handle is called directly, not through the
                // selected-key set.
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

    @Test
    void queuedDataFollowsTheRestOfAPartlySentWriteBuffer() throws Exception {
        try (ServerSocketChannel ss = ServerSocketChannel.open()
                .bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
             SocketChannel peer = SocketChannel.open().setOption(StandardSocketOptions.SO_RCVBUF, 4096);
             Selector selector = Selector.open()) {
            peer.connect(ss.getLocalAddress());
            try (SocketChannel channel = ss.accept()) {
                // With 4096-byte buffers at both ends, one handle call cannot send the whole 1 MiB
                // block, and the assertion below confirms the write buffer is left partly sent.
                channel.setOption(StandardSocketOptions.SO_SNDBUF, 4096);
                byte[] block = new byte[1 << 20];
                Arrays.fill(block, (byte) 'a');
                ByteBuffer writeBuffer = ByteBuffer.wrap(block);
                SocketAttachment a = new SocketAttachment(channel, selector, new Object(),
                        ByteBuffer.allocate(64).flip(), writeBuffer);
                selector.select(1000);
                a.handle();
                assertTrue(writeBuffer.position() > 0 && writeBuffer.hasRemaining());
                // Queued while part of the block is still pending. The peer must get every 'a'
                // first and the 'b' last.
                a.write("b".getBytes());
                peer.configureBlocking(false);
                ByteBuffer atPeer = ByteBuffer.allocate(block.length + 1);
                // Up to 10000 rounds of 10 ms, so the now non-blocking peer drains the block while
                // the attachment keeps writing.
                for (int i = 0; i < 10000 && atPeer.hasRemaining(); i++) {
                    selector.select(10);
                    selector.selectedKeys().clear();
                    a.handle();
                    peer.read(atPeer);
                }
                byte[] expected = Arrays.copyOf(block, block.length + 1);
                expected[block.length] = 'b';
                assertArrayEquals(expected, atPeer.array());
                a.close();
            }
        }
    }
}
