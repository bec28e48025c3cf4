/*
 * Tests ThreadAsmpTx writing queued requests to its output stream. enqueue stores a request and
 * performTask writes it as one frame. After a write has failed, further enqueue calls throw
 * IOException.
 */
package com.valtarex.protocols.asmp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.junit.jupiter.api.Test;

class ThreadAsmpTxTest
{
    @Test
    void writesQueuedRequest() throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ThreadAsmpTx tx = new ThreadAsmpTx("127.0.0.1", out);
        // Sequence 0x1234 is expected as the bytes 0x12, 0x34, and the two data bytes as length 0,
        // 0, 0, 2 followed by 5, 6.
        tx.enqueue(new AsmpRequest(new byte[] { 5, 6 }, Asmp.SNMP_GET_REQUEST, 0x1234));
        tx.performTask();
        // SOH, signature (a hidden string, now empty), sequence, command, data length, data, CR
        assertArrayEquals(new byte[] { 1, 0x12, 0x34, 0x10, 0, 0, 0, 2, 5, 6, 0x0D }, out.toByteArray());
    }

    @Test
    void refusesRequestsAfterFailedWrite() throws IOException
    {
        ThreadAsmpTx tx = new ThreadAsmpTx("127.0.0.1", new OutputStream()
        {
            public void write(int b) throws IOException
            {
                // Every byte write fails, so the queued request cannot be written during
                // performTask, and the tx then refuses new requests.
                throw new IOException();
            }
        });
        tx.enqueue(new AsmpRequest(new byte[] { 5 }, Asmp.LOGOUT_REQUEST, 1));
        tx.performTask();
        assertThrows(IOException.class, () -> tx.enqueue(new AsmpRequest(new byte[0], Asmp.LOGOUT_REQUEST, 2)));
    }
}
