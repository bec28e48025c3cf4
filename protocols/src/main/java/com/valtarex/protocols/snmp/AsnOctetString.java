/*
 * Stores an OCTET STRING as raw bytes that encoding and decoding copy unchanged, and shows it as
 * text when all bytes are printable, otherwise through TypeConversion.asMacAddress.
 */
package com.valtarex.protocols.snmp;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * An OCTET STRING.
 */
public class AsnOctetString extends AsnObject
{
    private byte[] value;

    public AsnOctetString()
    {
        this(new byte[0]);
    }

    public AsnOctetString(byte[] value)
    {
        super(4);
        this.value = value;
    }

    public AsnOctetString(String value)
    {
        // A string is kept as its UTF-8 bytes.
        this(value.getBytes(StandardCharsets.UTF_8));
    }

    public byte[] getOctetStringValue()
    {
        return value;
    }

    /** @return the text if every byte is printable, else the bytes in hex separated by ':' */
    public String getStringValue()
    {
        // Java bytes are signed, so any byte from 0x80 up is negative and fails the printable
        // test; UTF-8 text such as é (C3 A9) therefore goes to the hex form, and an empty value
        // returns an empty string.
        for (byte b : value)
        {
            if ((b < 0x20 || b > 0x7e) && b != '\t' && b != '\r' && b != '\n')
            {
                return TypeConversion.asMacAddress(value);
            }
        }
        return new String(value, StandardCharsets.UTF_8);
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
