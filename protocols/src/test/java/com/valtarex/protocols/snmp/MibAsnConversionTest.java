/*
 * Loads the test MIB and checks that devMode's named values convert by name: on becomes 2, and 3
 * converts back to auto, matching the MIB's enumeration.
 */
package com.valtarex.protocols.snmp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class MibAsnConversionTest
{
    @Test
    void enumeratedValueConvertsByName() throws Exception
    {
        MibbleLoader.loadMib(MibbleLoaderTest.resource("mibs/TEST-DEVICE-MIB.mib"));
        MibNode mode = MibNode.getRoot().findDescendent("devMode");

        assertEquals(2, ((AsnInteger32)AsnMibConversionHelper.convertFromJavaToAsn("on", mode)).getIntegerValue());
        assertEquals("auto", AsnMibConversionHelper.convertFromAsnToJava(new AsnInteger32(3), mode));
    }
}
