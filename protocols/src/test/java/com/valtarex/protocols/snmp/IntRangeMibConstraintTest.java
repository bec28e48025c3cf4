/*
 * Checks that IntRangeMibConstraint accepts Integer, Long and numeric String values from -10
 * through 20 inclusive. It must reject values outside that range, non-numeric text, other objects
 * and null.
 */
package com.valtarex.protocols.snmp;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class IntRangeMibConstraintTest
{
    @Test
    void acceptsValuesInsideAndOnItsBounds()
    {
        IntRangeMibConstraint range = new IntRangeMibConstraint(-10, 20);
        Object[] valid = { -10, 0, 20L, "-10", "20" };
        Object[] invalid = { -11, 21L, "-11", "21", "ten", new Object(), null };

        for (Object v : valid)
        {
            assertTrue(range.isValid(v), String.valueOf(v));
        }
        for (Object v : invalid)
        {
            assertFalse(range.isValid(v), String.valueOf(v));
        }
    }
}
