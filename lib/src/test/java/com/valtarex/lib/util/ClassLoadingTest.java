/*
 * Checks that ClassLoading.forName returns the very Class object for a known name and throws
 * ClassNotFoundException for an unknown one.
 */
package com.valtarex.lib.util;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class ClassLoadingTest {

    @Test
    void findsAClassAndRejectsAnUnknownName() throws Exception {
        assertSame(BlockingQueue.class, ClassLoading.forName("com.valtarex.lib.util.BlockingQueue"));
        assertThrows(ClassNotFoundException.class, () -> ClassLoading.forName("com.valtarex.lib.util.NoSuchClass"));
    }
}
