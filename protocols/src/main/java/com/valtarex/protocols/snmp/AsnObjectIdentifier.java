package com.valtarex.protocols.snmp;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * This class represents an OID in AsnObject format.
 */
public class AsnObjectIdentifier extends AsnObject
{

    private int[] oidArcs = null;   //the contents of the OID


    /**
     * Creates an OID object with no value
     */
    public AsnObjectIdentifier()
    {
        super(6);
    }


    /**
     * Creates an OID object with a specified value
     */
    public AsnObjectIdentifier(int[] oid)
    {
        super(6);
        setOidValue(oid);
    }


    /**
     * Set the value of this OID
     * @param oidArcs contents of this OID
     */
    public void setOidValue(int[] oidArcs)
    {
        this.oidArcs = oidArcs;
    }


    /**
     * Gets the value of this OID
     */
    public int[] getOidValue()
    {
        return oidArcs;
    }


    /**
     * Gets the string representation of this OID (arcs separated with '.'s)
     *
     * @return empty string if there is no contents
     */
    public String getStringValue()
    {
        int index = 0;

        if (oidArcs == null)
        {
            // no contents
            return "";
        }

        StringBuffer sb = new StringBuffer();
        while (index < oidArcs.length)
        {
            sb.append(oidArcs[index]);
            sb.append(".");

            index++;
        }
        // remove the last '.'
        sb.setLength(sb.length() - 1);

        return sb.toString();
    }


    /**
     * Based on the ASN.1 encoding rules
     */
    public void encodeValue(DataOutputStream out) throws ExceptionSnmpInvalidMessage
    {
        boolean firstTime = true;

        int index;
        int value;
        int valuelen;
        byte[] valuebuf;

        if (oidArcs == null)
        {
            throw new ExceptionSnmpInvalidMessage();
        }

        if (oidArcs.length < 2)
        {
            throw new ExceptionSnmpInvalidMessage();
        }

        try
        {

            index = 0;
            while (index < oidArcs.length)
            {

                // calculate length of each arc ("128base" )
                if (firstTime)
                {
                    // consume two arcs
                    value = oidArcs[index++] * 40 +
                                    oidArcs[index];

                    firstTime = false;
                }
                else
                {
                    // just one arc
                    value = oidArcs[index];
                }

                valuelen = 1;
                int remaining = value;
                while ((remaining >>= 7) != 0)
                {
                    // calculate number of bits only... each byte represents 7 bits
                    valuelen ++;
                }
                valuebuf = new byte[valuelen];

                // fill the buffer
                valuebuf[valuelen - 1] = (byte) ( value & 0x7F );
                while ( ( (value >>= 7) != 0 ) && (valuelen-- > 0) )
                {
                    valuebuf[valuelen - 1] = (byte) (value & 0x7F);
                    valuebuf[valuelen - 1] |= (byte) 0x80;
                }

                // send it
                out.write(valuebuf);
                index ++;
            }

        }
        catch (IOException e)
        {
            throw new ExceptionSnmpInvalidMessage();
        }

    }


    /**
     * Returns the number of bytes needed to encode the subidentifiers.
     */
    public int getSizeOfValueField()
    {
        boolean firstTime = true;

        int value;
        int result = 0;

        int index;

        if (oidArcs == null)
        {
            return 0;
        }

        if (oidArcs.length < 2)
        {
            return 0;
        }

        // subidentifiers' encoding...
        index = 0;
        while (index < oidArcs.length)
        {
            if (firstTime)
            {
                // consume two arcs
                value = oidArcs[index++] * 40 +
                                oidArcs[index];

                firstTime = false;
            }
            else
            {
                // just one arc
                value = oidArcs[index];
            }

            result ++;
            while ((value >>= 7) != 0)
            {
                result ++; /* 7 bit per byte */
            }

            index ++;
        }

        return result;
    }


    /**
     * Based on the ASN.1 encoding rules
     */
    public void decodeValue(DataInputStream in, int valuefieldlen) throws ExceptionSnmpInvalidMessage
    {
        if (valuefieldlen < 1)
        {
            throw new ExceptionSnmpInvalidMessage();
        }

        try
        {

            byte[] buf = readValueField(in, valuefieldlen);

            int[] userOidArcs = new int [ 2 ];

            // the first subidentifier (which may span several bytes) holds the first two arcs
            int subid = 0;
            int index = 0;
            while ( (buf [ index ] & 0x80 ) != 0 && index < buf.length - 1)
            {
                subid = (subid << 7 | buf [ index++ ] & 0x7F );
            }
            subid = (subid << 7 | buf [ index++ ] & 0x7F );
            userOidArcs [ 0 ] = Math.min(subid / 40, 2);
            userOidArcs [ 1 ] = subid - userOidArcs [ 0 ] * 40;

            subid = 0;
            while (index < buf.length)
            {
                if ( (buf [ index ] & 0x80 ) != 0)
                {
                    subid = (subid << 7 | buf [ index ] & 0x7F );
                }
                else
                {
                    int arc = ((subid << 7 | buf [ index ] & 0x7F));

                    // Copy the oid array
                    int[] userOidArcs2 = new int [ userOidArcs.length + 1 ];
                    System.arraycopy( userOidArcs , 0 , userOidArcs2 , 0 , userOidArcs.length );
                    userOidArcs = userOidArcs2;

                    userOidArcs [ userOidArcs.length - 1 ] = arc;
                    subid = 0;
                }

                index ++;
            }

            setOidValue ( userOidArcs );

        }
        catch (IOException e)
        {
            throw new ExceptionSnmpInvalidMessage();
        }

    }


    /**
     * Reads the value field in pieces so that storage grows only with the bytes actually received.
     */
    private static byte[] readValueField(DataInputStream in, int length) throws IOException
    {
        int chunkSize = Math.min(length, 1024);
        ByteArrayOutputStream out = new ByteArrayOutputStream(chunkSize);
        byte[] chunk = new byte[chunkSize];
        int remaining = length;
        while (remaining > 0)
        {
            int n = Math.min(remaining, chunk.length);
            in.readFully(chunk, 0, n);
            out.write(chunk, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }
    
}
