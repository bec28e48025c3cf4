/*
 * Checks AsnMibConversionHelper converting Java values to ASN objects and back. Without a MIB
 * node, the Java type picks the ASN type. With a node, its type number and enum values guide the
 * conversion.
 */
package com.valtarex.protocols.snmp;

import static org.junit.jupiter.api.Assertions.*;

import com.valtarex.lib.net.IpAddress;

import java.net.InetAddress;

import org.junit.jupiter.api.Test;

class AsnMibConversionHelperTest
{
    static MibNode node(int id, int type)
    {
        // getNode returns the node for an OID under a private enterprise arc, and setType sets the
        // number the helper reads. These tests use 1 for integers, 7 for text and 8 for addresses.
        MibNode node = MibNode.getNode(new AsnObjectIdentifier(new int[] { 1, 3, 6, 1, 4, 1, 64999, id }));
        node.setType(type);
        return node;
    }

    static Object roundTrip(Object value, MibNode node, Class<?> asnType)
    {
        AsnObject asn = AsnMibConversionHelper.convertFromJavaToAsn(value, node);
        assertEquals(asnType, asn.getClass());
        return AsnMibConversionHelper.convertFromAsnToJava(asn, node);
    }

    @Test
    void withoutMibNode() throws Exception
    {
        assertEquals(-5, roundTrip(-5, null, AsnInteger32.class));
        // 3000000000 does not fit a signed 32-bit int, and a Long is expected to become
        // AsnUnsigned32.
        assertEquals(3000000000L, roundTrip(3000000000L, null, AsnUnsigned32.class));
        assertArrayEquals("abc".getBytes(), (byte[]) roundTrip("abc", null, AsnOctetString.class));
        assertEquals(new IpAddress(new byte[] { 10, 1, 2, 3 }),
                roundTrip(InetAddress.getByName("10.1.2.3"), null, AsnIpAddress.class));
        assertNull(roundTrip(null, null, AsnNull.class));
    }

    @Test
    void withMibNodeOfEachKind()
    {
        assertEquals(42, roundTrip("42", node(1, 1), AsnInteger32.class));
        assertEquals("text", roundTrip("text", node(2, 7), AsnOctetString.class));
        assertEquals(new IpAddress(new byte[] { (byte) 192, (byte) 168, 0, 1 }),
                roundTrip("192.168.0.1", node(3, 8), AsnIpAddress.class));
        assertEquals(new IpAddress(new byte[4]), roundTrip("", node(3, 8), AsnIpAddress.class));
        assertThrows(IllegalArgumentException.class,
                () -> AsnMibConversionHelper.convertFromJavaToAsn("no address", node(3, 8)));

        MibNode enumerated = node(4, 1);
        enumerated.addEnumValue("up", "1");
        enumerated.addEnumValue("down", "2");
        // Once enum values are added, the name down converts to its number 2, and the number 1
        // converts back to the name up.
        AsnObject asn = AsnMibConversionHelper.convertFromJavaToAsn("down", enumerated);
        assertEquals(2, ((AsnInteger32) asn).getIntegerValue());
        assertEquals("up", AsnMibConversionHelper.convertFromAsnToJava(new AsnInteger32(1), enumerated));
    }
}
