/*
 * Keeps an IpAddress as raw bytes, written and read unchanged. decodeValue takes whatever length
 * the message gives, and getIpAddressValue requires exactly four bytes.
 */
package com.valtarex.protocols.snmp;

import com.valtarex.lib.exceptions.ExceptionInvalidArgument;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * An IpAddress (application tag 0x40): four octets.
 */
public class AsnIpAddress extends AsnObject
{
    private byte[] value;

    public AsnIpAddress()
    {
        this(new byte[4]);
    }

    public AsnIpAddress(byte[] value)
    {
        super(0x40);
        this.value = value;
    }

    /** @throws ExceptionInvalidArgument if the value is not four octets */
    public byte[] getIpAddressValue() throws ExceptionInvalidArgument
    {
        if (value.length != 4)
        {
            throw new ExceptionInvalidArgument(getStringValue());
        }
        return value;
    }

    public String getStringValue()
    {
        StringBuilder sb = new StringBuilder();
        for (byte b : value)
        {
            // Masking with 0xff turns the signed byte back into 0 to 255, so (byte) 0xC0 prints as
            // 192; no dot is written before the first octet.
            sb.append(sb.length() == 0 ? "" : ".").append(b & 0xff);
        }
        return sb.toString();
    }

    public void encodeValue(DataOutputStream out) throws ExceptionSnmpInvalidMessage
    {
        write(out, value);
    }

    public int getSizeOfValueField()
    {
        return value.length;
    }

    public void decodeValue(DataInputStream in, int valuefieldlen) throws ExceptionSnmpInvalidMessage
    {
        value = readValue(in, valuefieldlen);
    }
}
