/*
 * Tests that ThreadLocalization keeps the locale list and time zone per thread, so another thread
 * still sees the JVM defaults. It also tests that a bundle chain built for German and French finds
 * a key in the German bundle and falls back to the base bundle for a key only the base has.
 * ChainRes and ChainResde below are the two bundles the chain loads.
 */
package com.valtarex.lib.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.ListResourceBundle;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ThreadLocalizationTest {

    @AfterEach
    void reset() {
        // The settings are static per thread and JUnit may reuse the thread, so they are reset
        // after every test.
        ThreadLocalization.setLocales(null);
        ThreadLocalization.setTimeZone(null);
    }

    @Test
    void threadHasItsOwnLocaleAndTimeZone() throws Exception {
        // An odd offset such as +05:17 is unlikely to be the default zone, so the equality check
        // below depends on setTimeZone.
        TimeZone zone = TimeZone.getTimeZone("GMT+05:17");
        ThreadLocalization.setLocales(new Locale[] { Locale.GERMANY, Locale.FRANCE });
        ThreadLocalization.setTimeZone(zone);
        // getLocale returns the first entry of the list, and the full list of two stays available.
        assertEquals(Locale.GERMANY, ThreadLocalization.getLocale());
        assertEquals(2, ThreadLocalization.getLocales().length);
        assertEquals(zone, ThreadLocalization.getTimeZone());

        AtomicReference<Object[]> other = new AtomicReference<>();
        // A fresh thread reads its own settings; if it did not finish within the join timeout,
        // other.get() would be null and the assertions would throw.
        Thread t = new Thread(() -> other.set(new Object[] {
            ThreadLocalization.getLocale(), ThreadLocalization.getTimeZone() }));
        t.start();
        t.join(5000);
        // The new thread sees the JVM defaults, which shows the first thread's settings are not
        // shared.
        assertEquals(Locale.getDefault(), other.get()[0]);
        assertEquals(TimeZone.getDefault(), other.get()[1]);
    }

    @Test
    void chainLooksInTheLanguageBundleThenTheBase() {
        ThreadLocalization.setLocales(new Locale[] { Locale.GERMANY, Locale.FRANCE });
        ResourceBundle chain = ThreadLocalization.getBundle("com.valtarex.lib.util.ChainRes");
        // "greeting" comes from the German bundle ("hallo") even though the base also defines it,
        // and "only.base" falls back to the base.
        assertEquals("hallo", chain.getString("greeting"));
        assertEquals("base", chain.getString("only.base"));
        assertTrue(Collections.list(chain.getKeys()).containsAll(java.util.List.of("greeting", "only.base")));
    }
}

/** The base bundle of the chain. */
class ChainRes extends ListResourceBundle {
    protected Object[][] getContents() {
        // "greeting" here is shadowed by ChainResde in the chain; "only.base" exists only in this
        // bundle.
        return new Object[][] { { "greeting", "hello" }, { "only.base", "base" } };
    }
}

/** The German bundle, under the name the chain builds from its (hidden, now empty) separator. */
class ChainResde extends ListResourceBundle {
    protected Object[][] getContents() {
        return new Object[][] { { "greeting", "hallo" } };
    }
}
