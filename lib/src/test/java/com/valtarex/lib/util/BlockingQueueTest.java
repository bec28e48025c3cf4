/*
 * Tests BlockingQueue for FIFO order across plain and timed remove calls. It also checks that a
 * timed remove on an empty queue fails with ExceptionNoValue, and that a zero timeout is rejected
 * without taking an item. A last test checks that a waiting remove wakes for an item added by
 * another thread.
 */
package com.valtarex.lib.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import com.valtarex.lib.exceptions.ExceptionInvalidArgument;
import com.valtarex.lib.exceptions.ExceptionNoValue;

class BlockingQueueTest {

    @Test
    void itemsComeOutInOrder() throws Exception {
        BlockingQueue q = new BlockingQueue();
        q.add("a");
        q.add("b");
        q.add("c");
        assertEquals("a", q.remove());
        // With an item present, the timed remove returns it without waiting.
        assertEquals("b", q.remove(1000));
        assertEquals("c", q.remove(1000));
        assertEquals(0, q.size());
    }

    @Test
    void timedRemoveOnEmptyQueueThrowsNoValue() {
        assertThrows(ExceptionNoValue.class, () -> new BlockingQueue().remove(50));
    }

    @Test
    void zeroTimeoutIsInvalid() {
        BlockingQueue q = new BlockingQueue();
        q.add("a");
        assertThrows(ExceptionInvalidArgument.class, () -> q.remove(0));
        // The rejected call must not consume the queued item.
        assertEquals(1, q.size());
    }

    @Test
    void timedRemoveWakesForAnItemAddedByAnotherThread() throws Exception {
        BlockingQueue q = new BlockingQueue();
        Thread t = new Thread(() -> {
            try { Thread.sleep(100); } catch (InterruptedException e) { }
            q.add("late");
        });
        t.start();
        // The other thread adds its item after about 100 ms, well within the 5000 ms this remove
        // waits.
        assertEquals("late", q.remove(5000));
        t.join(5000);
    }
}
