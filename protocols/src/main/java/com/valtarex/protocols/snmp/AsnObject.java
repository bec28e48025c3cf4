/*
 * Base of the BER codec: encode writes the one-byte tag, then the length from getSizeOfValueField,
 * then encodeValue, so each subclass must report exactly the byte count its encodeValue writes.
 * Decoding runs the other way round: the caller reads the tag with decodeTag, picks a subclass,
 * reads the length with decodeLength and passes it to decodeValue, which usually fills itself
 * through readValue. IOExceptions from the streams in these methods are turned into
 * ExceptionSnmpInvalidMessage.
 */
package com.valtarex.protocols.snmp;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * An ASN.1 object in BER form: a one-byte tag, a definite length and the value field.
 */
public abstract class AsnObject
{
    public static int flowFlag;
    public static int earlyBreakCount;
    public static int stopFlag;

    private int tag;

    public AsnObject(int tag)
    {
        this.tag = tag;
    }

    int getTag()
    {
        return tag;
    }

    public abstract String getStringValue();

    public abstract void encodeValue(DataOutputStream out) throws ExceptionSnmpInvalidMessage;

    public abstract int getSizeOfValueField();

    public abstract void decodeValue(DataInputStream in, int valuefieldlen) throws ExceptionSnmpInvalidMessage;

    public String toString()
    {
        return getStringValue();
    }

    public void encodeTag(DataOutputStream out) throws ExceptionSnmpInvalidMessage
    {
        try
        {
            // writeByte keeps only the low eight bits of tag, so a tag must fit one byte, as
            // getSize also assumes.
            out.writeByte(tag);
        }
        catch (IOException e)
        {
            throw new ExceptionSnmpInvalidMessage();
        }
    }

    public static int decodeTag(DataInputStream in) throws ExceptionSnmpInvalidMessage
    {
        try
        {
            // readUnsignedByte yields 0 to 255, so context tags such as 0xA2 compare equal to the
            // int constants AsnSequence switches on; a signed read would give a negative number.
            return in.readUnsignedByte();
        }
        catch (IOException e)
        {
            throw new ExceptionSnmpInvalidMessage();
        }
    }

    /** Writes a definite length, in short form below 128, else in long form. */
    public static void encodeLength(DataOutputStream out, int length) throws ExceptionSnmpInvalidMessage
    {
        try
        {
            // n counts the length bytes after the first: for 300, getSizeOfLength gives 3, so n is
            // 2 and the output is 0x82 0x01 0x2C; below 128, n is 0 and the length is the only
            // byte.
            int n = getSizeOfLength(length) - 1;
            if (n > 0)
            {
                out.writeByte(0x80 | n);
            }
            for (int i = n == 0 ? 0 : n - 1; i >= 0; i--)
            {
                // writeByte keeps the low byte of each shift, so the bytes go out most significant
                // first.
                out.writeByte(length >>> (8 * i));
            }
        }
        catch (IOException e)
        {
            throw new ExceptionSnmpInvalidMessage();
        }
    }

    /** Reads a definite length; an indefinite or oversized length is invalid. */
    public static int decodeLength(DataInputStream in) throws ExceptionSnmpInvalidMessage
    {
        try
        {
            int first = in.readUnsignedByte();
            if (first < 0x80)
            {
                return first;
            }
            // The low seven bits count the length bytes that follow; 0 would be the indefinite
            // form and more than four cannot fit an int.
            int n = first & 0x7f;
            if (n == 0 || n > 4)
            {
                throw new ExceptionSnmpInvalidMessage();
            }
            // Accumulated in a long so that 0x84 0xFF 0xFF 0xFF 0xFF is caught by the check below
            // instead of wrapping to a negative int.
            long length = 0;
            while (n-- > 0)
            {
                length = (length << 8) | in.readUnsignedByte();
            }
            if (length > Integer.MAX_VALUE)
            {
                throw new ExceptionSnmpInvalidMessage();
            }
            return (int) length;
        }
        catch (IOException e)
        {
            throw new ExceptionSnmpInvalidMessage();
        }
    }

    static int getSizeOfLength(int length)
    {
        int n = 1;
        // For 200 the loop runs once, giving 2 (0x81 0xC8); for 70000 it runs three times, giving
        // 4 (0x83 0x01 0x11 0x70).
        if (length >= 0x80)
        {
            for (int l = length; l != 0; l >>>= 8)
            {
                n++;
            }
        }
        return n;
    }

    /** Tag, length and value. */
    void encode(DataOutputStream out) throws ExceptionSnmpInvalidMessage
    {
        encodeTag(out);
        encodeLength(out, getSizeOfValueField());
        encodeValue(out);
    }

    int getSize()
    {
        int size = getSizeOfValueField();
        // One tag byte, the length bytes and the value, e.g. 300 value bytes give 1 + 3 + 300 =
        // 304; AsnSequence sums these for its own length.
        return 1 + getSizeOfLength(size) + size;
    }

    /** Reads a value field in pieces, so that storage grows only with the bytes actually received. */
    static byte[] readValue(DataInputStream in, int length) throws ExceptionSnmpInvalidMessage
    {
        if (length < 0)
        {
            throw new ExceptionSnmpInvalidMessage();
        }
        try
        {
            // The length comes from the message, so both buffers are capped at 1024 bytes: 2500 is
            // read as 1024, 1024 and 452, a stream that ends early makes readFully throw, and a
            // length of 0 yields an empty array.
            ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, 1024));
            byte[] chunk = new byte[Math.min(length, 1024)];
            for (int remaining = length; remaining > 0;)
            {
                int n = Math.min(remaining, chunk.length);
                in.readFully(chunk, 0, n);
                out.write(chunk, 0, n);
                remaining -= n;
            }
            return out.toByteArray();
        }
        catch (IOException e)
        {
            throw new ExceptionSnmpInvalidMessage();
        }
    }

    static void write(DataOutputStream out, byte[] value) throws ExceptionSnmpInvalidMessage
    {
        try
        {
            out.write(value);
        }
        catch (IOException e)
        {
            throw new ExceptionSnmpInvalidMessage();
        }
    }
}
