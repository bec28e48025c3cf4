/*
 * Signals a failed SNMP operation and builds its full message in buildMessage from a base text,
 * the cause's class name and message, and, when a response is given, its error status, error index
 * and the variable that index points to. The response is kept for getSnmpResponse; the constructor
 * without a response leaves it null.
 */
package com.valtarex.protocols.snmp;

import com.valtarex.lib.exceptions.ExceptionNoValue;

public class SnmpOperationException extends Exception
{
    private SnmpResponse m_response;

	public static boolean detailedMessages;

	private static final String[] strings = new String[] {
    decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
    decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
    decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars(""))
	};

    public SnmpOperationException(String message, Throwable cause)
    {
    	// buildMessage is static because it must run before the superclass constructor, when no
    	// instance fields exist yet.
    	super(buildMessage(message, null, cause), cause);
    }

    public SnmpOperationException(String message, SnmpResponse response, Throwable cause)
    {
    	super(buildMessage(message, response, cause), cause);

    	m_response = response;
    }

    public SnmpOperationException(String message, SnmpResponse response)
    {
    	super(buildMessage(message, response, null));

    	m_response = response;
    }

	public SnmpResponse getSnmpResponse()
	{
		return m_response;
	}

	/**
	 * Returns a table prefix, the base message, a separator, then the cause part and the response
	 * part; each part stays an empty string when its argument is null.
	 */
	private static String buildMessage(String baseMessage,
			SnmpResponse response, Throwable cause)
	{
		String fullMsg = "";
		String catchedExceptionMsg = "";
		String responseMsg = "";
		String varNameAndOid = "";
		int nIndex;
		VarBindList vbl;
		VarBind varBind;
		AsnObjectIdentifier aoi;

		if (null != cause)
		{
			catchedExceptionMsg += strings[1]
					+ cause.getClass().getName() + strings[0]
					+ cause.getMessage();
		}

		if (null != response)
		{
			responseMsg = strings[3];
			nIndex = response.getErrorIndex();
			vbl = response.getVarBindList();
			// A labelled block so that a missing list or variable can exit early with placeholder
			// text and still reach the final message assembly.
			findVar:
			{
				if (null == vbl)
				{
					varNameAndOid = strings[9];
	            	break findVar;
				}

				varBind = null;
				try
				{
					// SNMP error indexes count from 1, so error index 3 reads entry 2; if
					// varbindAt throws ExceptionInvalidIndex, varBind stays null and the
					// placeholder below is used.
					varBind = vbl.varbindAt(nIndex - 1);
				}
				catch (ExceptionInvalidIndex ignore)
				{
				}

				if (null == varBind)
				{
					varNameAndOid = strings[8];
	            	break findVar;
				}

				varNameAndOid = varBind.getName();
				try
				{
					// The variable may hold no OID value; ExceptionNoValue then appends a
					// placeholder instead of failing the message build.
					aoi = varBind.getOidName();
					varNameAndOid += "" + aoi.getStringValue() + "";
				}
				catch (ExceptionNoValue ex)
				{
					varNameAndOid += strings[4];
				}
			}

			// Assembled from the error status, the error index and the variable name and OID found
			// above.
			responseMsg = strings[5] + response.getErrorStatus() + strings[6]
					+ nIndex + strings[2]
					+ varNameAndOid;
		}

		fullMsg = strings[7] + baseMessage
				+ strings[10] + catchedExceptionMsg + responseMsg;

		return fullMsg;
	}

	static private char[] toXorChars(String s)
	{
    	char[] chars = s.toCharArray();
    	if (chars.length == 1) chars[0] ^= 16;
    	return chars;
    }

    /**
     * XORs each character in place with the key for its position modulo 5 (12, 38, 102, 11, 16)
     * and interns the result.
     */
    static private String decodeString(char[] s)
    {
    	for (int i = 0, n = s.length; i < n; i++)
		{
	    	switch (i % 5)
	    	{
	    		case 0: s[i] ^= 12;  break;
	    		case 1: s[i] ^= 38;  break;
	    		case 2: s[i] ^= 102;  break;
	    		case 3: s[i] ^= 11;  break;
	    		default: s[i] ^= 16;  break;
	    	}
    	}

    	return (new String(s)).intern();
    }
}
