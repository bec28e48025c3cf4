/*
 * Holds the constants of the APP protocol: its port, the layout of a 10-byte header, the trailer
 * and field terminator, and the open-tunnel command with its request and reply fields. The offsets
 * and field lengths describe one layout: SOH at 0, a 4-byte signature at 1, the command byte at 5,
 * and a 4-byte record length at 6 that ends at 10. SIGNATURE is built when the class loads, by the
 * same two-step XOR helpers used in Aidp but with their own keys.
 */
package com.valtarex.protocols.app;

public class AppConstants
{
    //Ports
    public static final int APP_PORT = 1078;
    
    //General definitions
    public static final int SOH = 0x01;
    /**
     * HEADER_LEN equals SOH_FIELD_LENGTH + SIGNATURE_FIELD_LENGTH + COMMAND_ID_FIELD_LENGTH +
     * RECORD_LENGTH_FIELD_LENGTH = 1 + 4 + 1 + 4. Unlike the AIDP header, it has no sequence
     * field.
     */
    public static final int HEADER_LEN = 10;
    public static final int SOH_OFFSET = 0;
    public static final String SIGNATURE = xorDecode(toXorChars(""));
    public static final int SIGNATURE_OFFSET = 1;
    public static final int CMD_OFFSET = 5;
    public static final int RECORD_LEN_OFFSET = 6;
    public static final int TRAILER = 0x0d;
    public static final int TRAILER_LEN  = 1;
    public static final int FIELD_TERM = 0xff;
    public static final int FIELD_TERM_LEN = 1;
    /**
     * MAX_SIZE is 65535, far larger than the 8192 that AIDP allows.
     */
    public static final int MAX_SIZE = 65535;
    public static final int SOH_FIELD_LENGTH = 1;
    public static final int SIGNATURE_FIELD_LENGTH = 4;
    public static final int COMMAND_ID_FIELD_LENGTH = 1;
    public static final int RECORD_LENGTH_FIELD_LENGTH = 4;
    public static final int TERMINATOR_FIELD_LENGTH = 1;

    //Request Command Identifiers
    public static final int OPEN_TUNNEL_REQUEST = 0x01;

    //Reply Command Identifiers are 0x80 OR'd with Request Command Identifiers.
    public static final int OPEN_TUNNEL_REPLY = 0x81;

    //Request Command Fields
    public static final int OPEN_TUNNEL_REQUEST_FIELD_SESSION_ID = 1;

    //Reply Command Fields
    public static final int OPEN_TUNNEL_REPLY_FIELD_STATUS = 1;
    

   //***********************************************************************************
    //	Decode an encoded string and return a string interned in
    //  the string table.
    //***********************************************************************************
	    private static char[] toXorChars(String str)
	    {
		char xorChars[] = str.toCharArray();
		// Only one-char input is XORed here, with 20. xorDecode then cycles through keys 118, 63,
		// 16, 95 and 20 by index mod 5.
		if (xorChars.length != 1)
		{
		    return xorChars;
		}
		else
		{
		    int key = 20;

		    xorChars[0] = (char) (xorChars[0] ^ key);
		    return xorChars;
		}
	    }
		
	    private static String xorDecode(char[] buf)
	    {
		for (int i = 0, length = buf.length; i < length; i++)
		{
		    int key = 20;

		    switch (i % 5)
		    {
			case 0:
			    key = 118;
			    break;
			case 1:
			    key = 63;
			    break;
			case 2:
			    key = 16;
			    break;
			case 3:
			    key = 95;
			    break;
		    }
		    buf[i] = (char) (buf[i] ^ key);
		}
		return new String(buf).intern();
	    }
}
