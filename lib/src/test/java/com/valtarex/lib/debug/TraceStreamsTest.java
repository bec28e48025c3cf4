/*
 * Wraps an in-memory target in TraceOutputStream and TraceWriter. It calls every write overload on
 * each and checks that the bytes or characters reach the target in order and without change.
 */
package com.valtarex.lib.debug;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.StringWriter;

import org.junit.jupiter.api.Test;

class TraceStreamsTest {

    @Test
    void outputStreamPassesEveryWriteThrough() throws Exception {
        ByteArrayOutputStream target = new ByteArrayOutputStream();
        TraceOutputStream out = new TraceOutputStream("stream", null, target);
        out.write('a');
        out.write(new byte[] { 'b', 'c' });
        // Offset 1, length 2 of x,d,e,y writes only "de", so a wrapper that ignores the bounds
        // would also let x and y through.
        out.write(new byte[] { 'x', 'd', 'e', 'y' }, 1, 2);
        out.flush();
        out.close();
        assertArrayEquals("abcde".getBytes(), target.toByteArray());
    }

    @Test
    void writerPassesEveryWriteThrough() throws Exception {
        StringWriter target = new StringWriter();
        TraceWriter w = new TraceWriter("stream", null, target);
        w.write('a');
        w.write(new char[] { 'b', 'c' });
        w.write(new char[] { 'x', 'd', 'e', 'y' }, 1, 2);
        w.write("fg");
        // Offset 1, length 2 of "xhiy" writes "hi", which completes "abcdefghi".
        w.write("xhiy", 1, 2);
        w.flush();
        w.close();
        assertEquals("abcdefghi", target.toString());
    }
}
