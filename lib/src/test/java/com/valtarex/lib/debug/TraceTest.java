/*
 * Tests Trace through its private static fields, which are reached by reflection. The first test
 * redirects console output to a StringWriter and enables fine and error but not info, then checks
 * that both messages arrive. The second test feeds a configuration that cannot be parsed and
 * checks that tracing stays off. Because Trace state is static, it is reset after each test.
 */
package com.valtarex.lib.debug;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class TraceTest {

    /**
     * Makes a private static field of Trace readable and writable; get(null) and set(null, …) then
     * work on the static value.
     */
    private static Field field(String name) throws Exception {
        Field f = Trace.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    @AfterEach
    void stopTrace() throws Exception {
        // Trace state is static and shared by every test, so logging is stopped and the levels are
        // switched off again after each test.
        Trace.stopLogging();
        TraceLevel level = (TraceLevel) field("level").get(null);
        level.enableInfo(false);
        level.enableFine(false);
        level.enableError(false);
    }

    @Test
    void errorAndFineAreWrittenWhileInfoIsOff() throws Exception {
        StringWriter out = new StringWriter();
        // The autoflush PrintWriter makes each logged line visible in the StringWriter at once.
        field("consoleWriter").set(null, new PrintWriter(out, true));
        ((TraceDestination) field("destination").get(null)).enableConsoleOutput(true);
        TraceLevel level = (TraceLevel) field("level").get(null);
        level.enableInfo(false);
        level.enableFine(true);
        level.enableError(true);

        Trace.logError("ctx", "failed");
        Trace.logFine("ctx", "detail");

        // The assertion expects the error text to appear in upper case.
        assertTrue(out.toString().contains("FAILED"), out.toString());
        assertTrue(out.toString().contains("detail"), out.toString());
    }

    @Test
    void startWithMalformedNumberLeavesTracingOff() {
        // every setting reads "true", which is no number for the file size limit
        Properties config = new Properties() {
            @Override
            public String getProperty(String key, String defaultValue) {
                return "true";
            }
        };
        Trace.startLogging(config);
        assertFalse(Trace.isTraceEnabled());
    }
}
