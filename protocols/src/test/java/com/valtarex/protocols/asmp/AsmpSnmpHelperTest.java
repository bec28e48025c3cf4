/*
 * Sends an SNMP get for sysDescr.0 through an ASMP session on loopback, where nothing answers. The
 * test expects a REQUEST_TIMEOUT status and a null variable-binding list.
 */
package com.valtarex.protocols.asmp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.valtarex.protocols.snmp.AsnNull;
import com.valtarex.protocols.snmp.AsnObjectIdentifier;
import com.valtarex.protocols.snmp.VarBind;

import java.net.InetAddress;

import org.junit.jupiter.api.Test;

class AsmpSnmpHelperTest
{
    @Test
    void getWithoutAnswerTimesOut()
    {
        ThreadAsmpSession session = new ThreadAsmpSession(InetAddress.getLoopbackAddress(), false, 100, "user", "secret");
        // The NULL value is the usual placeholder in a get request; only the OID is being asked
        // for.
        VarBind sysDescr = new VarBind(new AsnObjectIdentifier(new int[] { 1, 3, 6, 1, 2, 1, 1, 1, 0 }), new AsnNull());
        AsmpSnmpResponse response = AsmpSnmpHelper.get(sysDescr, session);
        assertEquals(AsmpErrorStatus.REQUEST_TIMEOUT, response.getErrorStatus());
        assertNull(response.getVarBindList());
    }
}
