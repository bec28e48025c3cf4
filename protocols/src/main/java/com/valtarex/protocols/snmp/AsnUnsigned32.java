/*
 * Keeps a 32-bit unsigned value in a long, masked to the low 32 bits on construction and on
 * decoding, and codes it as a non-negative BER integer through BigInteger.
 */
package com.valtarex.protocols.snmp;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.math.BigInteger;

/**
 * An unsigned 32-bit value under an application tag: Counter32 (0x41), Gauge32/Unsigned32 (0x42), TimeTicks (0x43).
 */
public class AsnUnsigned32 extends AsnObject
{
    private long value;

    public AsnUnsigned32(int tag, long value)
    {
        super(tag);
        // The mask turns -1 into 4294967295.
        this.value = value & 0xFFFFFFFFL;
    }

    public long getUnsignedValue()
    {
        return value;
    }

    public String getStringValue()
    {
        return Long.toString(value);
    }

    public void encodeValue(DataOutputStream out) throws ExceptionSnmpInvalidMessage
    {
        // With the top bit set a leading zero byte is needed: 0xFFFFFFFF goes out as 00 FF FF FF
        // FF.
        write(out, BigInteger.valueOf(value).toByteArray());
    }

    public int getSizeOfValueField()
    {
        return BigInteger.valueOf(value).toByteArray().length;
    }

    public void decodeValue(DataInputStream in, int valuefieldlen) throws ExceptionSnmpInvalidMessage
    {
        // Five bytes allow that leading zero; the magnitude constructor reads the bytes as
        // positive and the mask drops anything above 32 bits.
        if (valuefieldlen < 1 || valuefieldlen > 5)
        {
            throw new ExceptionSnmpInvalidMessage();
        }
        value = new BigInteger(1, readValue(in, valuefieldlen)).longValue() & 0xFFFFFFFFL;
    }
}
