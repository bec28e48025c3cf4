/*
 * Runs a shell that writes 512 KB to stdout and then 512 KB to stderr. The test checks that the
 * process ends normally within 20 seconds while ProcessOutputPump drains both streams. It needs sh
 * and head on the path.
 */
package com.valtarex.lib.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class ProcessOutputPumpTest {

    @Test
    void drainsMoreOutputThanAPipeHolds() throws Exception {
        // 512 KB on each stream: the process blocks on a full pipe unless it is drained
        Process p = new ProcessBuilder("sh", "-c",
            "head -c 524288 /dev/zero; head -c 524288 /dev/zero >&2").start();
        ProcessOutputPump pump = new ProcessOutputPump(p, true);
        pump.start();
        try {
            // waitFor returns false if the process is still running after 20 seconds, which is how
            // a blocked pipe shows up.
            assertTrue(p.waitFor(20, TimeUnit.SECONDS), "process blocked");
            assertEquals(0, p.exitValue());
        } finally {
            // Stops the pump and kills the process even after a failed assertion, so no thread or
            // process outlives the test.
            pump.stopThreadAndWait(5000);
            p.destroyForcibly();
        }
    }
}
