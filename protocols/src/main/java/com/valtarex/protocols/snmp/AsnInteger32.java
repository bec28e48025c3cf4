/*
 * Holds an int and codes it through BigInteger, whose toByteArray gives the shortest two's
 * complement form, so getSizeOfValueField and encodeValue agree byte for byte.
 */
package com.valtarex.protocols.snmp;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.math.BigInteger;

/**
 * A 32-bit signed INTEGER, in two's complement with the fewest bytes.
 */
public class AsnInteger32 extends AsnObject
{
    private int value;

    public AsnInteger32()
    {
        super(2);
    }

    public AsnInteger32(int value)
    {
        super(2);
        this.value = value;
    }

    public int getIntegerValue()
    {
        return value;
    }

    public String getStringValue()
    {
        return Integer.toString(value);
    }

    public void encodeValue(DataOutputStream out) throws ExceptionSnmpInvalidMessage
    {
        // 128 needs a leading zero byte (00 80) to stay positive, while -1 is the single byte FF.
        write(out, BigInteger.valueOf(value).toByteArray());
    }

    public int getSizeOfValueField()
    {
        return BigInteger.valueOf(value).toByteArray().length;
    }

    public void decodeValue(DataInputStream in, int valuefieldlen) throws ExceptionSnmpInvalidMessage
    {
        // Only 1 to 4 bytes are accepted, the range an int can hold; an empty field would also
        // make the BigInteger constructor fail.
        if (valuefieldlen < 1 || valuefieldlen > 4)
        {
            throw new ExceptionSnmpInvalidMessage();
        }
        // The bytes are read as signed two's complement, so a single FF decodes to -1.
        value = new BigInteger(readValue(in, valuefieldlen)).intValue();
    }
}
