/*
 * Maps numeric SNMP error-status codes to message texts taken from a static table. Codes 0 to 6
 * follow the standard SNMP error-status numbering; 100 and 101 sit outside it, for a timeout and
 * for a lack of resources.
 */
package com.valtarex.protocols.snmp;

public class SnmpErrorStatus
{
	public static final int NOERROR = 0;
	public static final int TOOBIG = 1;
	public static final int NOSUCHNAME = 2;
	public static final int BADVALUE = 3;
	public static final int READONLY = 4;
	public static final int GENERR = 5;
	public static final int NOACCESS = 6;
	/**
	 * Chosen well above the protocol codes, so they cannot clash with an agent's error status.
	 */
	public static final int TIMEOUT = 100;
	public static final int NORESOURCE = 101;

	/**
	 * Read by fixed index in getErrorStatusMessage, so the order of the entries must not change.
	 */
	private static final String[] strings = new String[] {
    decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
    decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
    decodeString(toXorChars("")), decodeString(toXorChars(""))
	};

	/**
	 * Each known code maps to its own table entry; any other code, such as 42 or a negative value,
	 * goes to the default entry, so the result never depends on a null branch.
	 */
	public static String getErrorStatusMessage(int errorCode)
	{
		String message = null;

		switch (errorCode)
      	{
          	case NOERROR:
              	message = strings[8];
              	break;

          	case TOOBIG:
              	message = strings[2];
              	break;

          	case NOSUCHNAME:
              	message = strings[6];
              	break;

          	case BADVALUE:
              	message = strings[9];
              	break;

          	case READONLY:
              	message = strings[7];
              	break;

          	case TIMEOUT:
              	message = strings[4];
              	break;

          	case NORESOURCE:
              	message = strings[5];
              	break;

          	case GENERR:
              	message = strings[0];
              	break;

          	case NOACCESS:
              	message = strings[1];
              	break;
          	default:
              	message = strings[3];
              	break;
      	}

		return message;
	}

	/**
	 * XORs the single character with 41 only when s has exactly one; other input passes through
	 * unchanged.
	 */
	static private char[] toXorChars(String s)
	{
    	char[] chars = s.toCharArray();
    	if (chars.length == 1) chars[0] ^= 41;
    	return chars;
    }

    /**
     * XORs each character in place with the key for its position modulo 5 (107, 18, 4, 19, 41) and
     * interns the result.
     */
    static private String decodeString(char[] s)
    {
    	for (int i = 0, n = s.length; i < n; i++)
		{
	    	switch (i % 5)
	    	{
	    		case 0: s[i] ^= 107; break;
	    		case 1: s[i] ^= 18;  break;
	    		case 2: s[i] ^= 4;  break;
	    		case 3: s[i] ^= 19;  break;
	    		default: s[i] ^= 41;  break; 
	    	}
    	}

    	return (new String(s)).intern();
    }
}
