/*
 * Tests ProxyPacket's incremental reading from a non-blocking channel. The read helper sends a
 * hand-built packet over a loopback connection in pieces, calls read after each piece, and then
 * polls until the packet reports complete. Single bytes of a known-good header and body are
 * changed to trigger each error code, and toByteArray is checked against the same bytes.
 */
package com.valtarex.protocols.app;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class ProxyPacketTest {

    /** header: SOH, four signature bytes, command 0x81, body length 10 */
    static final byte[] HEADER = { 1, 'a', 'b', 'c', 'd', (byte) 0x81, 0, 0, 0, 10 };
    /** field 1 = "hi", field 2 empty, then the trailer */
    static final byte[] BODY = { 1, 0, 2, 'h', 'i', -1, 2, 0, 0, -1, 13 };

    /** Writes the pieces one by one to a channel and reads the packet from the other end. */
    static ProxyPacket read(boolean close, byte[]... pieces) throws Exception {
        try (ServerSocketChannel ss = ServerSocketChannel.open()
                .bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
             SocketChannel out = SocketChannel.open(ss.getLocalAddress());
             SocketChannel in = ss.accept()) {
            // Non-blocking, so each read call takes only what has arrived and returns, which is
            // how partial packets are exercised.
            in.configureBlocking(false);
            ProxyPacket p = new ProxyPacket();
            for (byte[] piece : pieces) {
                out.write(ByteBuffer.wrap(piece));
                // The pause lets each piece reach the receiving side before read runs, so the
                // pieces are seen separately.
                Thread.sleep(50);
                p.read(in);
            }
            if (close) {
                out.close();
            }
            // Polls up to 100 times, 20 ms apart, so a packet that never completes still comes
            // back after about two seconds for the caller to check.
            for (int i = 0; i < 100 && !p.isComplete(); i++) {
                Thread.sleep(20);
                p.read(in);
            }
            return p;
        }
    }

    static byte[] body(int i, int value) {
        byte[] b = BODY.clone();
        b[i] = (byte) value;
        return b;
    }

    @Test
    void readsAPacketArrivingInPieces() throws Exception {
        ProxyPacket p = read(false, Arrays.copyOf(HEADER, 4), Arrays.copyOfRange(HEADER, 4, 10),
                Arrays.copyOf(BODY, 5), Arrays.copyOfRange(BODY, 5, BODY.length));
        assertTrue(p.isValid());
        assertEquals(AppConstants.OPEN_TUNNEL_REPLY, p.getCmd());
        assertArrayEquals("hi".getBytes(), p.getField(1));
        assertArrayEquals(new byte[0], p.getField(2));
        assertFalse(p.containsField(3));
    }

    @Test
    void errorCodes() throws Exception {
        byte[] badHeader = HEADER.clone();
        // A first byte other than the SOH value 1 is rejected as a bad header.
        badHeader[0] = 2;
        assertEquals(ProxyPacket.ERROR_BAD_HEADER, read(false, badHeader).getErrorCode());
        // Each body(i, v) call replaces one byte. Index 10 is the trailer 13, index 5 is the first
        // field's 0xFF end mark, and index 2 is the low byte of its length, where 9 is more than
        // the bytes that follow.
        assertEquals(ProxyPacket.ERROR_BAD_TRAILER, read(false, HEADER, body(10, 10)).getErrorCode());
        assertEquals(ProxyPacket.ERROR_FIELD_NOT_TERMINATED, read(false, HEADER, body(5, 0)).getErrorCode());
        assertEquals(ProxyPacket.ERROR_FIELD_TOO_LONG, read(false, HEADER, body(2, 9)).getErrorCode());
        // Closing after four body bytes ends the stream mid-packet. The packet then reports
        // ERROR_EOS and also counts as complete, which stops the polling loop.
        ProxyPacket early = read(true, HEADER, Arrays.copyOf(BODY, 4));
        assertEquals(ProxyPacket.ERROR_EOS, early.getErrorCode());
        assertTrue(early.isComplete());
    }

    @Test
    void toByteArrayWritesCommandLengthBodyAndTrailer() throws Exception {
        byte[] bytes = read(false, HEADER, BODY).toByteArray();
        assertEquals(1, bytes[0]);
        // the signature comes from the hidden string table; command, length, body and trailer follow it
        byte[] tail = new byte[5 + BODY.length];
        // HEADER bytes 5 to 9 are the command and the four-byte length. Together with the whole
        // body and trailer they must form the end of the output.
        System.arraycopy(HEADER, 5, tail, 0, 5);
        System.arraycopy(BODY, 0, tail, 5, BODY.length);
        assertArrayEquals(tail, Arrays.copyOfRange(bytes, bytes.length - tail.length, bytes.length));
    }
}
