/*
 * Holds AsnObject members in order and codes them as nested BER: encoding writes each member's
 * full tag, length and value, and the sequence's own length is the sum of the members' getSize.
 * Decoding reads the whole value field first, then builds a member for each tag it meets and lets
 * that member decode itself, recursing into nested sequences and PDUs. Callers then take members
 * by position with asnobjectAt, naming the tag they expect.
 */
package com.valtarex.protocols.snmp;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A SEQUENCE (0x30), or an SNMP PDU (0xA0 to 0xA3) built the same way: an ordered list of members.
 */
public class AsnSequence extends AsnObject
{
    private List<AsnObject> members = new ArrayList<AsnObject>();

    public AsnSequence()
    {
        super(0x30);
    }

    public AsnSequence(int tag)
    {
        super(tag);
    }

    public void add(AsnObject member)
    {
        members.add(member);
    }

    public int size()
    {
        return members.size();
    }

    /**
     * @param tag the tag the member must have, or 0 for any
     * @throws ExceptionSnmpInvalidMessage if there is no such member or its tag differs
     */
    public AsnObject asnobjectAt(int index, int tag) throws ExceptionSnmpInvalidMessage
    {
        // A tag of 0 skips the tag check; a bad index or tag is reported as a malformed message
        // rather than an index error.
        if (index < 0 || index >= members.size() || (tag != 0 && members.get(index).getTag() != tag))
        {
            throw new ExceptionSnmpInvalidMessage();
        }
        return members.get(index);
    }

    public String getStringValue()
    {
        StringBuilder sb = new StringBuilder("{");
        for (AsnObject member : members)
        {
            // A length of 1 means only the opening brace is present, so no separator goes before
            // the first member.
            sb.append(sb.length() == 1 ? "" : ", ").append(member.getStringValue());
        }
        return sb.append('}').toString();
    }

    public void encodeValue(DataOutputStream out) throws ExceptionSnmpInvalidMessage
    {
        for (AsnObject member : members)
        {
            member.encode(out);
        }
    }

    public int getSizeOfValueField()
    {
        // Must equal what encodeValue writes, since encode puts this length ahead of the members.
        int size = 0;
        for (AsnObject member : members)
        {
            size += member.getSize();
        }
        return size;
    }

    /** Decodes the members by their tags. */
    public void decodeValue(DataInputStream in, int valuefieldlen) throws ExceptionSnmpInvalidMessage
    {
        // Reading the declared length first confines the members to this sequence, so a member
        // whose length runs past the end fails in readFully instead of consuming the next object.
        DataInputStream value = new DataInputStream(new ByteArrayInputStream(readValue(in, valuefieldlen)));
        // Clearing makes a reused instance hold only the newly decoded members.
        members.clear();
        try
        {
            // On a ByteArrayInputStream, available is the count of unread bytes, so the loop stops
            // exactly at the end of the field.
            while (value.available() > 0)
            {
                int tag = decodeTag(value);
                AsnObject member;
                switch (tag)
                {
                    case 0x02:
                        member = new AsnInteger32();
                        break;
                    case 0x04:
                        member = new AsnOctetString();
                        break;
                    case 0x05:
                        member = new AsnNull();
                        break;
                    case 0x06:
                        member = new AsnObjectIdentifier();
                        break;
                    case 0x30:
                    case 0xA0:
                    case 0xA1:
                    case 0xA2:
                    case 0xA3:
                        member = new AsnSequence(tag);
                        break;
                    case 0x40:
                        member = new AsnIpAddress();
                        break;
                    case 0x41:
                    case 0x42:
                    case 0x43:
                        member = new AsnUnsigned32(tag, 0);
                        break;
                    default:
                        // A tag not listed here makes the whole message invalid.
                        throw new ExceptionSnmpInvalidMessage();
                }
                member.decodeValue(value, decodeLength(value));
                members.add(member);
            }
        }
        catch (IOException e)
        {
            throw new ExceptionSnmpInvalidMessage();
        }
    }
}
