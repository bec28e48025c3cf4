/*
 * Checks the var-bind table model's three columns. The first shows the name, using a MIB node's
 * name for a known OID prefix and the dotted OID otherwise. The second shows the syntax tag as a
 * decimal number, and the third shows the value as text.
 */
package com.valtarex.protocols.snmp;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class AstractTableModelVarBindsTest
{
    @Test
    void showsNameSyntaxAndValueOfEachVarBind()
    {
        MibNode.getNode(new AsnObjectIdentifier(new int[] { 1, 3, 6, 1, 4, 1, 64998, 5 })).setName("hostName");
        AstractTableModelVarBinds model = new AstractTableModelVarBinds();
        model.addVarBind(new VarBind(new AsnObjectIdentifier(new int[] { 1, 3, 6, 1, 4, 1, 64998, 5, 0 }),
                new AsnOctetString("host")));
        model.addVarBind(new VarBind(new AsnObjectIdentifier(new int[] { 1, 3, 6, 1, 4, 1, 64997, 1 }),
                new AsnUnsigned32(0x43, 4000000000L)));

        assertEquals(2, model.getRowCount());
        assertEquals("hostName.0", model.getValueAt(0, 0));
        assertEquals("4", model.getValueAt(0, 1));
        assertEquals("host", model.getValueAt(0, 2));
        assertEquals("1.3.6.1.4.1.64997.1", model.getValueAt(1, 0));
        // The syntax column shows tag 0x43 as 67, just as octet string tag 4 shows as 4.
        assertEquals("67", model.getValueAt(1, 1));
        assertEquals("4000000000", model.getValueAt(1, 2));
        // A row past the end gives an empty string, not an exception.
        assertEquals("", model.getValueAt(2, 0));
    }
}
