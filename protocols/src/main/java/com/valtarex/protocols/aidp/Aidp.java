/*
 * Holds the AIDP port, multicast group strings, message framing values, command identifiers and
 * per-command field numbers as static constants. The group strings are built when the class loads,
 * by passing a literal through toXorChars and then xorDecode, so they are ready before any other
 * class reads them. Nothing here holds mutable state. The field-length constants add up to the
 * fixed size of a message: 1 + 4 + 2 + 1 + 4 bytes before the data and 1 after it, 13 bytes in
 * all.
 */
package com.valtarex.protocols.aidp;

public class Aidp
{
    //AIDP ports
    public static final int AIDP_PORT = 3211;

    // AIDP multicast groups
    public static final String AIDP_MULTICAST_GROUP_LL = xorDecode(toXorChars(""));

    public static final String AIDP_MULTICAST_GROUP_GL = xorDecode(toXorChars(""));

    public static final String AIDP_MULTICAST_GROUP_OL = xorDecode(toXorChars(""));

    //AIDP general definitions
    public static final int READ_TIMEOUT = 10000;
    /**
     * SOH opens a message and TERMINATOR (0x0d) closes it, with the header fields and the data
     * between them.
     */
    public static final int SOH = 0x01;
    public static final int TERMINATOR = 0x0d;
    /**
     * FIELD_TERM (0xff) marks the end of each field inside the data.
     */
    public static final int FIELD_TERM = 0xff;
    public static final int MAX_SIZE = 8192;
    /**
     * MAX_SEQUENCE is 65535, the largest value that the 2-byte sequence field
     * (SEQUENCE_FIELD_LENGTH) can hold.
     */
    public static final int MAX_SEQUENCE = 65535;
    public static final int SOH_FIELD_LENGTH = 1;
    public static final int SIGNATURE_FIELD_LENGTH = 4;
    public static final int SEQUENCE_FIELD_LENGTH = 2;
    public static final int COMMAND_ID_FIELD_LENGTH = 1;
    public static final int DATA_LENGTH_FIELD_LENGTH = 4;
    public static final int TERMINATOR_FIELD_LENGTH = 1;

    //AIDP Request Command Identifiers
    public static final int DISCOVER_REQUEST = 0x01;
    public static final int TEST_IP_REQUEST = 0x02;
    public static final int SET_IP_REQUEST = 0x03;
    public static final int SNMP_GET_REQUEST = 0x10;
    public static final int SNMP_GETNEXT_REQUEST = 0x11;

    //AIDP Reply Command Identifiers are 0x80 OR'd with Request Command Identifiers.
    public static final int DISCOVER_REPLY = 0x81;
    /**
     * For example, TEST_IP_REQUEST 0x02 | 0x80 gives 0x82.
     */
    public static final int TEST_IP_REPLY = 0x82;
    public static final int SET_IP_REPLY = 0x83;
    /**
     * The SNMP replies follow the same rule: 0x10 | 0x80 = 0x90 and 0x11 | 0x80 = 0x91.
     */
    public static final int SNMP_GET_REPLY = 0x90;
    public static final int SNMP_GETNEXT_REPLY = 0x91;

    //AIDP Request Command Fields
    //request fields
    public static final int DISCOVER_REQUEST_FIELD_PROTOCOL = 1;
    /**
     * Field numbers restart at 1 for each command and each direction, so a field number has
     * meaning only together with its command identifier.
     */
    public static final int DISCOVER_REQUEST_FIELD_NETWORK_PREFIX = 2;
    public static final int DISCOVER_REQUEST_FIELD_NETWORK_PREFIX_LENGTH = 3;

    //reply fields
    public static final int DISCOVER_REPLY_FIELD_MODEL = 1;
    public static final int DISCOVER_REPLY_FIELD_MAC_ADDRESS = 2;
    public static final int DISCOVER_REPLY_FIELD_IP_ADDRESS = 3;
    public static final int DISCOVER_REPLY_FIELD_SUBNET_MASK = 4;
    public static final int DISCOVER_REPLY_FIELD_GATEWAY = 5;
    public static final int DISCOVER_REPLY_FIELD_HOSTNAME = 6;
    public static final int DISCOVER_REPLY_FIELD_SUPPORTED_MODES = 7;

    //request fields
    public static final int TEST_IP_REQUEST_FIELD_MAC_ADDRESS = 1;
    public static final int TEST_IP_REQUEST_FIELD_IP_ADDRESS = 2;
    public static final int TEST_IP_REQUEST_FIELD_SUBNET_MASK = 3;
    public static final int TEST_IP_REQUEST_FIELD_GATEWAY = 4;
    public static final int TEST_IP_REQUEST_FIELD_ASSIGN_MODES = 5;

    //reply fields
    public static final int TEST_IP_REPLY_FIELD_STATUS = 1;

    //request fields
    public static final int SET_IP_REQUEST_FIELD_MAC_ADDRESS = 1;
    public static final int SET_IP_REQUEST_FIELD_IP_ADDRESS = 2;
    public static final int SET_IP_REQUEST_FIELD_SUBNET_MASK = 3;
    public static final int SET_IP_REQUEST_FIELD_GATEWAY = 4;
    public static final int SET_IP_REQUEST_FIELD_ASSIGN_MODES = 5;

    //reply fields
    public static final int SET_IP_REPLY_FIELD_STATUS = 1;
    public static final int SET_IP_REPLY_FIELD_IPADDRESS = 2;
    public static final int SET_IP_REPLY_FIELD_HOSTNAME = 2;

    //request and reply fields
    public static final int SNMP_REQUEST_FIELD_VARBIND = 1;
    public static final int SNMP_REPLY_FIELD_ERROR_STATUS = 1;
    public static final int SNMP_REPLY_FIELD_ERROR_INDEX = 2;
    public static final int SNMP_REPLY_FIELD_VARBIND = 3;

//***********************************************************************************
//	Decode an encoded string and return a string interned in
//  the string table.
//***********************************************************************************
    private static char[] toXorChars(String str)
    {
	// The char array of str is returned unchanged unless it holds exactly one char. A one-char
	// string is XORed with 62 here, and xorDecode then applies key 57 on top, a net XOR of 62 ^ 57
	// = 7. An empty string gives an empty array.
	char xorChars[] = str.toCharArray();
	if (xorChars.length != 1)
	{
	    return xorChars;
	}
	else
	{
	    int key = 62;

	    xorChars[0] = (char) (xorChars[0] ^ key);
	    return xorChars;
	}
    }
	
    private static String xorDecode(char[] buf)
    {
	// Each char is XORed in place with a key chosen by its index mod 5: 57, 85, 10, 1, and 62 for
	// index 4. For example, index 7 gives 7 % 5 = 2 and key 10.
	for (int i = 0, length = buf.length; i < length; i++)
	{
	    int key = 62;

	    switch (i % 5)
	    {
		case 0:
		    key = 57;
		    break;
		case 1:
		    key = 85;
		    break;
		case 2:
		    key = 10;
		    break;
		case 3:
		    key = 1;
		    break;
	    }
	    buf[i] = (char) (buf[i] ^ key);
	}
	// The caller's array has already been overwritten. The result is interned, so equal strings
	// share one instance from the string table.
	return new String(buf).intern();
    }
}
