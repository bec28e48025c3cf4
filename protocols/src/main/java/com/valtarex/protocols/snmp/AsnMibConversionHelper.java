package com.valtarex.protocols.snmp;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionInvalidArgument;
import com.valtarex.lib.net.IpAddress;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.util.Map;

/**
 * This class does not deal with any of the real snmp stuff.
 * It merely takes values in SNMP format and converts between that and a Java object.
 * Given an MibNode they analyze the syntax and will perform the conversion intelligently.  These are helper functions for the AbstractMibAccess Class.
 */
public class AsnMibConversionHelper
{
    //decoded strings
    private static final String[] strings = { decodeString( toXorChars( "" ) ), decodeString( toXorChars( "" ) ),
                                              decodeString( toXorChars( "" ) ), decodeString( toXorChars( "" ) ),
                                              decodeString( toXorChars( "" ) ), decodeString( toXorChars( "" ) ),
                                              decodeString( toXorChars( "" ) ), decodeString( toXorChars( "" ) ),
                                              decodeString( toXorChars( "" ) ), decodeString( toXorChars( "" ) ),
                                              decodeString( toXorChars( "" ) ),
                                              decodeString( toXorChars( "" ) ) };
    
    private AsnMibConversionHelper()
    {
    }
    
    /**
     * Converts an Object in java format to an AsnObject of the appropriate type given a node of an MIB.
     * The syntax of the MIB tells us how the oid which this AbstractMibAccess represents stores its data.
     * If no MIB node is specified then a generic conversion is used.
     *
     * @param object The raw data, we must figure out what to do with it (We don't prohibit simple Types like String, Int)
     * @param node   the node of the MIB where this oid resides
     * @return The node in the appropriate ASN format.
     */
    public static AsnObject convertFromJavaToAsn( Object object, MibNode node )
    {
        AsnObject retval = null;
        if ( node != null && object instanceof String && node.getSymbols().containsKey( object ) )
        {
            object = node.getSymbols().get( object );
        }
        
        if ( object == null )
        {
            retval = new AsnNull();
        }
        else if ( object instanceof AsnObject )
        {
            retval = (AsnObject) object;
        }
        else if ( node == null )
        {
            //there's no mib
            retval = toAsnObject( object );
        }
        else
        {
            int type = node.getType();
            switch ( type )
            {
                case 1:
                    if ( null != node.getTypeSymbol() && node.getTypeSymbol().equalsIgnoreCase( strings[6] ) )
                    {
                        retval = toInteger32( object );
                    }
                    else if ( null == node.getTypeSymbol() || ( !node.getTypeSymbol().equalsIgnoreCase( strings[2] ) && !node.getTypeSymbol().equalsIgnoreCase( strings[4] ) ) )
                    {
                        retval = toIntegerOrUnsigned( object );
                    }
                    else
                    {
                        retval = toUnsigned32( object );
                    }
                    break;
                case 3:
                    retval = bytesToOctetString( object );
                    break;
                case 6:
                    retval = toOctetString( object, strings[3] );
                    break;
                case 7:
                    retval = toOctetString( object, strings[5] );
                    break;
                case 8:
                    retval = toIpAddress( object );
                    break;
                case 9:
                    retval = asOctetStringOrNull( object );
                    break;
                default:
                    break;
            }
            
            if ( retval == null )
            {
                //fall through to generic
                retval = toAsnObject( object );
            }
        }
        
        return retval;
    }
    
    /**
     * Converts an AsnObject in Asn1 format to an java Object given a node of an MIB.
     * The syntax of the MIB tells us how the oid which this AbstractMibAccess represents stores its data.
     * If no MIB node is specified then the plain Java value of the AsnObject is returned.
     *
     * @param object The raw data in Asn1
     * @param node   the node in the MIB
     * @return The object in java format
     */
    public static Object convertFromAsnToJava( AsnObject object, MibNode node )
    {
        Object result = null;
        
        if ( object instanceof AsnNull )
        {
            //this datatype really adds no information.
            //if the object is an AsnNull then we should just represent it as such.
            return null;
        }
        
        if ( object instanceof AsnInteger32 )
        {
            /* return Integer object */
            result = new Integer( ( (AsnInteger32) object ).getIntegerValue() );
        }
        else if ( object instanceof AsnUnsigned32 )
        {
            /* return Long object */
            result = new Long( ( (AsnUnsigned32) object ).getUnsignedValue() );
        }
        else if ( object instanceof AsnObjectIdentifier )
        {
            /* provide an OID string */
            result = ( (AsnObjectIdentifier) object ).getStringValue();
        }
        else if ( object instanceof AsnOctetString )
        {
            result = ( (AsnOctetString) object ).getOctetStringValue();
        }
        else if ( object instanceof AsnIpAddress )
        {
            /* return IpAddress object */
            try
            {
                result = new IpAddress( ( (AsnIpAddress) object ).getIpAddressValue() );
            }
            catch ( ExceptionInvalidArgument ignored )
            {
            }
        }
        else
        {
            // Assign a textual representation as the value
            result = object.toString();
        }
        
        //preserve if modification fails
        Object untouched = result;
        
        if ( node != null )
        {
            try
            {
                //if we have an mib, try to use it to determine proper representation
                int type = node.getType();
                switch ( type )
                {
                    case 1:
                        result = TypeConversion.asNumber( result );
                        break;
                    case 6:
                        if ( result instanceof byte[] )
                        {
                            result = new String( (byte[]) result, strings[10] );
                        }
                        else
                        {
                            result = TypeConversion.asString( result );
                        }
                        break;
                    case 9:
                        result = TypeConversion.asMacAddress( result );
                        break;
                    case 8:
                        result = TypeConversion.asIpAddress( result );
                        break;
                    case 7:
                        result = TypeConversion.asString( result );
                        break;
                    case 3:
                        result = TypeConversion.asByteArray( result );
                        break;
                    case 2:
                        if ( !( result instanceof Number ) )
                        {
                            result = new Double( result.toString() );
                        }
                        break;
                    default:
                        break;
                }
            }
            catch ( UnsupportedEncodingException e )
            {
                // keep the value converted so far
            }
            
            if ( result == null )
            {
                result = untouched;
            }
            
            //if we have an mib and it has symbols
            if ( node.getSymbols().size() > 0 )
            { //exist
                if ( node.getType() == 3 )
                {
                    result = bitsToSymbolString( node, result );
                }
                else
                {
                    result = TypeConversion.asString( result );
                    for ( Object o : node.getSymbols().entrySet() )
                    {
                        if ( result.equals( ( (Map.Entry) o ).getValue() ) )
                        {
                            result = ( (Map.Entry) o ).getKey();
                            break;
                        }
                    }
                }
            }
        }
        
        return result;
    }
    
    /**
     * Gets the symbol of a component
     *
     * @param node
     * @param result The bit map
     * @return A string of symbols corresponding to set bits
     */
    private static String bitsToSymbolString( MibNode node, Object result )
    {
        byte[] buf = (byte[]) result;
        StringBuilder sb = new StringBuilder();
        sb.append( "" );
        int offset = 0;
        for ( byte b : buf )
        {
            for ( int i = 7; i >= 0; i-- )
            {
                if ( BigInteger.valueOf( b ).testBit( i ) )
                {//its set
                    String key = (String) findKeyByValue( node.getSymbols(), "" + offset );
                    if ( null != key )
                    {
                        if ( !sb.toString().equals( "" ) )
                        {
                            sb.append( "" );
                        }
                        sb.append( key );
                    }
                }
                offset++;
            }
        }
        sb.append( "" );
        return sb.toString();
    }
    
    private static Object findKeyByValue( Map symbols, String value )
    {
        for ( Object key : symbols.keySet() )
        {
            if ( symbols.get( key ).equals( value ) )
            {
                return key;
            }
        }
        
        return null;
    }
    
    /**
     * Creates an AsnOctetString representation of the supplied object and encoding
     *
     * @param object
     * @param encoding
     * @return the string
     */
    private static AsnOctetString toOctetString( Object object, String encoding )
    {
        AsnOctetString retval = null;
        if ( object instanceof byte[] )
        {
            retval = new AsnOctetString( (byte[]) object );
        }
        else
        {
            try
            {
                retval = new AsnOctetString(
                        TypeConversion.asString( object ).getBytes( encoding ) );
            }
            catch ( UnsupportedEncodingException e )
            {
                //fall through to generic
                Trace.logError( strings[0], strings[1] + encoding, e );
            }
        }
        
        return retval;
    }
    
    /**
     * Creates an AsnOctetString object from a raw byte array
     *
     * @param object
     * @return the octet string, or null if the object has no byte representation
     */
    private static AsnOctetString bytesToOctetString( Object object )
    {
        AsnOctetString retval = null;
        byte[] b = TypeConversion.asByteArray( object );
        if ( b != null )
        {
            retval = new AsnOctetString( b );
        }
        
        return retval;
    }
    
    private static AsnObject toIntegerOrUnsigned( Object object )
    {
        AsnObject retval = null;
        long result = TypeConversion.asLong( object );
        if ( result < Integer.MIN_VALUE )
        {
            throw new IllegalArgumentException( "" + result );
        }
        if ( result <= Integer.MAX_VALUE )
        {
            retval = new AsnInteger32( (int) result );
        }
        else
        {
            retval = new AsnUnsigned32( 65, result );
        }
        
        return retval;
    }
    
    private static AsnObject toInteger32( Object object )
    {
        long l = TypeConversion.asLong( object );
        return new AsnInteger32( (int) l );
    }
    
    private static AsnObject toUnsigned32( Object object )
    {
        long l = TypeConversion.asLong( object );
        return new AsnUnsigned32( 66, l );
    }
    
    private static AsnIpAddress toIpAddress( Object object )
    {
        AsnIpAddress retval = null;
        IpAddress ip = TypeConversion.asIpAddress( object );
        if ( ip != null )
        {
            retval = new AsnIpAddress( ip.getBytes() );
        }
        else
        {
            if ( TypeConversion.asString( object, "" ).equals( "" ) )
            {
                retval = new AsnIpAddress( new byte[] { 0, 0, 0, 0 } );
            }
            else
            {
                throw new IllegalArgumentException( object + strings[11] );
            }
        }
        
        return retval;
    }
    
    private static AsnOctetString asOctetStringOrNull( Object object )
    {
        AsnOctetString retval = null;
        byte[] bytes = TypeConversion.asByteArray( object );
        if ( null != bytes )
        {
            retval = new AsnOctetString( bytes );
        }
        
        return retval;
    }
    
    private static AsnObject toAsnObject( Object object )
    {
        AsnObject retval = null;
        if ( object instanceof byte[] )
        {
            //this is very generic
            retval = new AsnOctetString( (byte[]) object );
        }
        else if ( object instanceof char[] )
        {
            try
            {
                retval = new AsnOctetString(
                        new String( (char[]) object ).getBytes( strings[9] ) );
            }
            catch ( UnsupportedEncodingException e )
            {
                Trace.logError( strings[8], strings[7], e );
            }
        }
        else if ( object instanceof IpAddress )
        {
            retval = new AsnIpAddress( ( (IpAddress) object ).getBytes() );
        }
        else if ( object instanceof InetAddress )
        {
            retval = new AsnIpAddress( ( (InetAddress) object ).getAddress() );
        }
        else if ( object instanceof Number )
        {
            //TODO bound check other number types (bigdecimal , biginteger, float, double)
            long l = ( (Number) object ).longValue();
            if ( l < Integer.MIN_VALUE )
            {
                throw new IllegalArgumentException( "" + l );
            }
            if ( l <= Integer.MAX_VALUE )
            {
                retval = new AsnInteger32( (int) l );
            }
            else
            {
                retval = new AsnUnsigned32( 65, l );
            }
        }
        else
        {
            retval = new AsnOctetString( TypeConversion.asString( object ) );
        }
        
        return retval;
    }
    
    private static char[] toXorChars( String string )
    {
        char[] a = string.toCharArray();
        if ( a.length == 1 )
        {
            a[0] ^= 0x25;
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
            switch ( i % 5 )
            {
                case 0:
                    c1 = 41;
                    break;
                case 1:
                    c1 = 14;
                    break;
                case 2:
                    c1 = 71;
                    break;
                case 3:
                    c1 = 40;
                    break;
                default:
                    c1 = 37;
                    break;
            }
            ac[i] = (char) (c ^ c1);
        }
        
        return new String( ac ).intern();
    }


}
