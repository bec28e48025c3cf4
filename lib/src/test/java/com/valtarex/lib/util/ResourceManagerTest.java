/*
 * Checks that ResourceManager returns a bundle's value for a known key. For a missing key, or for
 * a bundle that cannot be loaded, it must return text that contains the key instead of throwing.
 */
package com.valtarex.lib.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ResourceManagerTest {

    @Test
    void valueFromBundleAndFallbackForMissingKey() {
        ResourceManager rm = ResourceManager.getManager("com.valtarex.lib.util.TestMessages");
        assertEquals("hello", rm.getString("greeting"));
        assertTrue(rm.getString("noSuchKey").contains("noSuchKey"));
    }

    @Test
    void missingBundleFallsBack() {
        ResourceManager rm = ResourceManager.getManager("com.valtarex.lib.util.NoSuchBundle");
        assertTrue(rm.getString("greeting").contains("greeting"));
    }
}
