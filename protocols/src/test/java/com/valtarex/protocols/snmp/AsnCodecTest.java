/*
 * Round-trips ASN.1 BER values through the snmp AsnObject classes. encode writes tag, length and
 * value the way a parent object would. decode expects an outer SEQUENCE tag 0x30 and has
 * AsnSequence read the members within the decoded length. The tests cover each type, minimal
 * two's-complement integers, short and long length forms, and rejection of truncated or malformed
 * input.
 */
package com.valtarex.protocols.snmp;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class AsnCodecTest
{
    static byte[] encode(AsnObject object) throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        object.encodeTag(out);
        // The length comes from getSizeOfValueField, so it must equal the number of bytes
        // encodeValue writes, or decoding misreads the members that follow.
        AsnObject.encodeLength(out, object.getSizeOfValueField());
        object.encodeValue(out);
        return bytes.toByteArray();
    }

    static AsnSequence decode(byte[] message) throws Exception
    {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(message));
        assertEquals(0x30, AsnObject.decodeTag(in));
        AsnSequence sequence = new AsnSequence();
        // decodeValue gets the length read right after the tag and must read exactly the members
        // inside it.
        sequence.decodeValue(in, AsnObject.decodeLength(in));
        return sequence;
    }

    @Test
    void everyTypeRoundTrips() throws Exception
    {
        // Arcs 128, 16383, 16384 and Integer.MAX_VALUE cross the one-, two- and three-byte
        // base-128 boundaries and reach the five-byte maximum.
        int[] arcs = { 1, 3, 6, 1, 4, 1, 128, 16383, 16384, Integer.MAX_VALUE };
        AsnSequence pdu = new AsnSequence(0xA2);
        pdu.add(new AsnInteger32(-129));
        pdu.add(new AsnInteger32(Integer.MIN_VALUE));
        pdu.add(new AsnInteger32(128));
        pdu.add(new AsnUnsigned32(0x41, 0xFFFFFFFFL));
        pdu.add(new AsnUnsigned32(0x43, 0x80));
        pdu.add(new AsnIpAddress(new byte[] { 10, 0, (byte) 200, 1 }));
        pdu.add(new AsnNull());
        pdu.add(new AsnObjectIdentifier(arcs));
        pdu.add(new AsnOctetString("text"));
        AsnSequence message = new AsnSequence();
        message.add(pdu);

        // asnobjectAt takes an index and the tag expected there, here 0xA2 for the inner sequence.
        // A wrong tag or an index past the end throws ExceptionSnmpInvalidMessage, as the last two
        // checks show.
        AsnSequence decoded = (AsnSequence) decode(encode(message)).asnobjectAt(0, 0xA2);

        assertEquals(-129, ((AsnInteger32) decoded.asnobjectAt(0, 2)).getIntegerValue());
        assertEquals(Integer.MIN_VALUE, ((AsnInteger32) decoded.asnobjectAt(1, 2)).getIntegerValue());
        assertEquals(128, ((AsnInteger32) decoded.asnobjectAt(2, 2)).getIntegerValue());
        assertEquals(0xFFFFFFFFL, ((AsnUnsigned32) decoded.asnobjectAt(3, 0x41)).getUnsignedValue());
        assertEquals(0x80L, ((AsnUnsigned32) decoded.asnobjectAt(4, 0x43)).getUnsignedValue());
        assertEquals("10.0.200.1", decoded.asnobjectAt(5, 0x40).getStringValue());
        assertTrue(decoded.asnobjectAt(6, 5) instanceof AsnNull);
        assertArrayEquals(arcs, ((AsnObjectIdentifier) decoded.asnobjectAt(7, 6)).getOidValue());
        assertEquals("text", decoded.asnobjectAt(8, 4).getStringValue());
        assertThrows(ExceptionSnmpInvalidMessage.class, () -> decoded.asnobjectAt(8, 2));
        assertThrows(ExceptionSnmpInvalidMessage.class, () -> decoded.asnobjectAt(9, 0));
    }

    @Test
    void integersUseFewestTwosComplementBytes() throws Exception
    {
        // -129 is 0xFF 0x7F in two bytes, since the single byte 0x7F would read as +127. 128 needs
        // a leading 0 so that 0x80 is not read as negative.
        assertArrayEquals(new byte[] { 2, 2, (byte) 0xFF, 0x7F }, encode(new AsnInteger32(-129)));
        assertArrayEquals(new byte[] { 2, 2, 0, (byte) 0x80 }, encode(new AsnInteger32(128)));
        // Unsigned 0xFFFFFFFF takes five value bytes, with a leading 0 keeping the top bit clear.
        assertArrayEquals(new byte[] { 0x42, 5, 0, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF },
                encode(new AsnUnsigned32(0x42, 0xFFFFFFFFL)));
    }

    @Test
    void lengthsInShortAndLongForm() throws Exception
    {
        // A length up to 127 fits in one byte. 128 needs 0x81 and then one length byte, and 256
        // needs 0x82 and then 0x01 0x00.
        byte[][] heads = { { 4, 127 }, { 4, (byte) 0x81, (byte) 0x80 }, { 4, (byte) 0x82, 1, 0 } };
        int[] sizes = { 127, 128, 256 };
        for (int i = 0; i < sizes.length; i++)
        {
            byte[] value = new byte[sizes[i]];
            Arrays.fill(value, (byte) i);
            AsnSequence message = new AsnSequence();
            message.add(new AsnOctetString(value));
            byte[] encoded = encode(message);

            // The octet string's length bytes sit just before its value at the end of the message,
            // so they are sliced from there.
            assertArrayEquals(heads[i], Arrays.copyOfRange(encoded, encoded.length - sizes[i] - heads[i].length,
                    encoded.length - sizes[i]));
            assertArrayEquals(value, ((AsnOctetString) decode(encoded).asnobjectAt(0, 4)).getOctetStringValue());
        }
    }

    @Test
    void truncatedOrMalformedMessageIsRejected() throws Exception
    {
        AsnSequence message = new AsnSequence();
        message.add(new AsnOctetString(new byte[200]));
        byte[] encoded = encode(message);

        // Cuts after the tag, inside the value, and one byte short of the end. Each must throw
        // rather than return a partial sequence.
        for (int cut : new int[] { 1, encoded.length - 3, encoded.length - 1 })
        {
            assertThrows(ExceptionSnmpInvalidMessage.class, () -> decode(Arrays.copyOf(encoded, cut)));
        }
        // indefinite length, and a member of a tag a sequence does not know
        assertThrows(ExceptionSnmpInvalidMessage.class, () -> decode(new byte[] { 0x30, (byte) 0x80, 5, 0, 0, 0 }));
        assertThrows(ExceptionSnmpInvalidMessage.class, () -> decode(new byte[] { 0x30, 2, 0x44, 0 }));
    }
}
