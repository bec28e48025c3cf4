/*
 * Checks both constructors of Credentials and the accessors. It also shows that a clone keeps the
 * user, the password and the attributes after the original is cleared.
 */
package com.valtarex.lib.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class CredentialsTest {

    @Test
    void bothConstructorsCloneAndClear() {
        Credentials c = new Credentials("user", "secret");
        assertEquals("user", c.getUsername());
        assertEquals("secret", c.getPassword());

        Credentials d = new Credentials();
        d.setUsernamePassword("u2", "p2");
        assertEquals("u2", d.getUsernamePassword().getUsername());
        assertEquals("p2", d.getPassword());

        c.setAttribute("host", "example");
        // The clone is taken before clearCredentials, so the assertions on copy show that clearing
        // the original does not reach it.
        Credentials copy = (Credentials) c.clone();
        c.clearCredentials();
        // After clearing, the user name and password read as empty strings, not null, and the
        // attribute is gone.
        assertEquals("", c.getUsername());
        assertEquals("", c.getPassword());
        assertNull(c.getAttribute("host"));
        assertEquals("user", copy.getUsername());
        assertEquals("secret", copy.getPassword());
        assertEquals("example", copy.getAttributeAsString("host"));
    }
}
