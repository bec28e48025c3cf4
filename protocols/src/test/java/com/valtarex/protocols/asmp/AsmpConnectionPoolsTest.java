/*
 * Checks that both ASMP connection pools give back a slot when opening a connection fails, so
 * repeated failures leave nothing active.
 */
package com.valtarex.protocols.asmp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;

import org.junit.jupiter.api.Test;

/** Nothing listens on 127.0.0.1 port Asmp.ASMP_PORT. */
class AsmpConnectionPoolsTest
{
    @Test
    void failedBorrowGivesSlotBack()
    {
        AsmpConnectionPool pool = AsmpConnectionPool.getInstance();
        AsmpKey key = new AsmpKey("127.0.0.1", "user", "secret");
        // Tries one borrow more than getMaxActive. Each try must fail with IOException, and
        // getNumActive stays 0 afterwards.
        for (int i = 0; i <= pool.getMaxActive(); i++)
        {
            assertThrows(IOException.class, () -> pool.borrowObject(key));
        }
        assertEquals(0, pool.getNumActive());
    }

    @Test
    void anonymousFailedBorrowGivesSlotBack()
    {
        AnonymousAsmpConnectionPool pool = AnonymousAsmpConnectionPool.getInstance();
        for (int i = 0; i <= pool.getMaxActive(); i++)
        {
            assertThrows(IOException.class, () -> pool.borrowObject("127.0.0.1"));
        }
        assertEquals(0, pool.getNumActive());
    }
}
