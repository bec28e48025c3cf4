/*
 * Checks that a MibObjectName built from an OID and the numeric name 1 gives that OID with 1
 * appended, so 1.3.6 becomes 1.3.6.1.
 */
package com.valtarex.protocols.snmp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class MibObjectNameTest
{
    @Test
    void numericNameFromOidAppendsToThatOid() throws Exception
    {
        MibObjectName name = new MibObjectName(new AsnObjectIdentifier(new int[] { 1, 3, 6 }), "1");
        assertEquals("1.3.6.1", name.getOid().getStringValue());
    }
}
