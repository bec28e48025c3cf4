/*
 * Represents the ASN.1 NULL value: encoding writes nothing and reports a zero-length value field,
 * while decoding accepts only a zero length and rejects anything else as an invalid message.
 * getStringValue returns a constant built once at class load by the two private helpers.
 */
package com.valtarex.protocols.snmp;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public class AsnNull extends AsnObject
{

    private static final String STRING_VALUE = decodeString( toXorChars( "" ) );

    public AsnNull()
    {
        // Tag 5 is the ASN.1 universal tag for NULL.
        super( 5 );
    }

    public String getStringValue()
    {
        return STRING_VALUE;
    }

    public void encodeValue( DataOutputStream out ) throws ExceptionSnmpInvalidMessage
    {
    }

    public int getSizeOfValueField()
    {
        return 0;
    }

    public void decodeValue( DataInputStream in, int valuefieldlen ) throws ExceptionSnmpInvalidMessage
    {
        // NULL carries no content, so any nonzero length means a malformed message.
        if ( valuefieldlen != 0 )
        {
            throw new ExceptionSnmpInvalidMessage();
        }
    }

    private static char[] toXorChars( String string )
    {
        char[] a = string.toCharArray();
        // Only a one-character input gets this extra XOR, applied before decodeString runs.
        if ( a.length == 1 )
        {
            a[0] ^= 0x2e;
        }

        return a;
    }

    private static String decodeString( char[] ac )
    {
        int i = 0;
        for ( char[] chars1 = ac; chars1.length > i; i++ )
        {
            char c = chars1[i];
            char c1;
            // Each character is XORed with a key chosen by its position modulo 5, so keys repeat
            // every five characters; for example, index 7 uses the key for 7 % 5 = 2. The array is
            // changed in place and the interned result is returned.
            switch ( i % 5 )
            {
                case 0:
                    c1 = 47;
                    break;
                case 1:
                    c1 = 85;
                    break;
                case 2:
                    c1 = 69;
                    break;
                case 3:
                    c1 = 8;
                    break;
                default:
                    c1 = 46;
                    break;
            }
            ac[i] = (char) (c ^ c1);
        }

        return new String( ac ).intern();
    }


}
