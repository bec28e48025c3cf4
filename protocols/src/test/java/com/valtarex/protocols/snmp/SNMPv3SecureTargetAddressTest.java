/*
 * Checks which SNMP4J security protocol IDs a secure target address reports. It should give MD5
 * and DES by default, the AES ID that matches each privacy type value, and the same object for an
 * OID set directly.
 */
package com.valtarex.protocols.snmp;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;

import org.junit.jupiter.api.Test;
import org.snmp4j.security.AuthMD5;
import org.snmp4j.security.PrivAES128;
import org.snmp4j.security.PrivAES192;
import org.snmp4j.security.PrivAES256;
import org.snmp4j.security.PrivDES;
import org.snmp4j.smi.OID;

class SNMPv3SecureTargetAddressTest
{
    @Test
    void picksSnmp4jIdsForKnownValues()
    {
        SNMPv3SecureTargetAddress address = new SNMPv3SecureTargetAddress("127.0.0.1", new ArrayList<String>());

        assertEquals(AuthMD5.ID, address.getAuthID());
        assertEquals(PrivDES.ID, address.getPrivDESID());
        // Clearing the explicit privacy ID lets setPrivDES pick the ID from the privacy type. The
        // later setPrivDESID(own) is then returned even though the type is still AES 256.
        address.setPrivDESID(null);
        Object[][] privacy = { { SnmpPeer.enumSNMPv3PrivType.AES_128, PrivAES128.ID },
                { SnmpPeer.enumSNMPv3PrivType.AES_192, PrivAES192.ID },
                { SnmpPeer.enumSNMPv3PrivType.AES_256, PrivAES256.ID } };
        for (Object[] p : privacy)
        {
            address.setPrivDES(((SnmpPeer.enumSNMPv3PrivType) p[0]).getValue());
            assertEquals(p[1], address.getPrivDESID());
        }
        OID own = new OID("1.3.6.1.6.3.10.1.2.99");
        address.setPrivDESID(own);
        address.setAuthID(own);
        assertSame(own, address.getPrivDESID());
        assertSame(own, address.getAuthID());
    }
}
