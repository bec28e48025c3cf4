/*
 * Holds the fixed values of the protocol: its port, the framing bytes, the lengths of the fixed
 * header fields, the command codes in request and reply pairs, and the field numbers used inside
 * each message. Two private helpers run once, when the class loads, to build ASMP_VERSION from a
 * literal. Apart from these constants, the class keeps no state. Field numbers are defined per
 * command, so a field number only has a meaning together with the command it belongs to.
 */
package com.valtarex.protocols.asmp;

public class Asmp {
	public static final int ASMP_PORT = 3211;
    /**
     * Built once at class load, by passing the literal through xorToChars and then decodeXor. Both
     * helpers use only their argument, so calling them from this initializer does not depend on
     * the order in which the other static fields are set.
     */
    public static final String ASMP_VERSION = decodeXor(xorToChars(""));

	// Define protocol field values
	public static final int SOH = 0x01;
    public static final int TERMINATOR  = 0x0d;
    /**
     * FIELD_TERM and BROADCAST have the same value, 0xff, so code that compares a byte with either
     * of them must already know whether it is reading a command code or the end of a field.
     */
    public static final int FIELD_TERM  = 0xff;
    /**
     * 0x40000 is 262144.
     */
    public static final int MAX_SIZE    = 0x40000;
    /**
     * 0xffff is 65535, the largest value that fits in the two bytes of SEQUENCE_FIELD_LENGTH.
     */
    public static final int MAX_SEQUENCE = 0xffff;
	
	// Define the length of static fields
	public static final int SOH_FIELD_LENGTH		 = 1;
	/**
	 * Together, the fixed-length fields here come to 1 + 4 + 2 + 1 + 4 + 1 = 13 bytes.
	 */
	public static final int SIGNATURE_FIELD_LENGTH  = 4;
	public static final int SEQUENCE_FIELD_LENGTH   = 2;
	public static final int COMMAND_ID_FIELD_LENGTH = 1;
	public static final int DATA_LENGTH_FIELD_LENGTH = 4;
    public static final int TERMINATOR_FIELD_LENGTH  = 1;
	
	// Define the command codes that can be used in a packet
	// Request commands have bit 8 cleared, Response commands have bit 8 set
	public static final int LOGIN_REQUEST    = 0x01;
	/**
	 * Each reply code is its request code with 0x80 added: 0x01 | 0x80 = 0x81 here, and 0x12 |
	 * 0x80 = 0x92 for the SNMP set pair.
	 */
	public static final int LOGIN_REPLY      = 0x81;

	/**
	 * Field numbers start again at 1 in each message, so the same number names different fields in
	 * different messages: 0x01 is the user name in a login request but the varbind in an SNMP
	 * request.
	 */
	public static final int LOGIN_REQUEST_FIELD_USERNAME   = 0x01;
    public static final int LOGIN_REQUEST_FIELD_PASSWORD   = 0x02;

	public static final int LOGIN_REPLY_FIELD_STATUS = 0x01;
	
	public static final int LOGOUT_REQUEST = 0x02;
	public static final int LOGOUT_REPLY   = 0x82;
    
    public static final int LOGOUT_REPLY_FIELD_STATUS = 0x01;	
	
	public static final int SNMP_GET_REQUEST 	  = 0x10;
	public static final int SNMP_GET_REPLY   	  = 0x90;
	public static final int SNMP_GETNEXT_REQUEST = 0x11;
	public static final int SNMP_GETNEXT_REPLY 	  = 0x91;
	public static final int SNMP_SET_REQUEST     = 0x12;
	public static final int SNMP_SET_REPLY   	  = 0x92;

	public static final int SNMP_REQUEST_FIELD_VARBIND    = 1;
	public static final int SNMP_REQUEST_FIELD_USERNAME   = 2;
	
	public static final int SNMP_REPLY_FIELD_ERROR_STATUS = 1;
	public static final int SNMP_REPLY_FIELD_ERROR_INDEX  = 2;
	public static final int SNMP_REPLY_FIELD_VARBIND      = 3;
	
	public static final int OPEN_WRITE_REQUEST = 0x20;
	public static final int OPEN_WRITE_REPLY   = 0xa0;
	
	public static final int OPEN_WRITE_REQUEST_FIELD_FILENAME  = 1;
	public static final int OPEN_WRITE_REQUEST_FIELD_FILE_SIZE = 2;
    public static final int OPEN_WRITE_REQUEST_FIELD_FILE_TYPE = 3;

	public static final int OPEN_WRITE_REPLY_FIELD_STATUS = 1;
	
	public static final int WRITE_REQUEST = 0x21;
	public static final int WRITE_REPLY   = 0xa1;
	
	public static final int WRITE_REQUEST_FIELD_BLOCK_NUMBER = 1;
	public static final int WRITE_REQUEST_FIELD_BLOCK_DATA   = 2;

	public static final int WRITE_REPLY_FIELD_STATUS 	   = 1;
	public static final int WRITE_REPLY_FIELD_BLOCK_NUMBER = 2;
		
	public static final int CLOSE_WRITE_REQUEST = 0x22;
	public static final int CLOSE_WRITE_REPLY   = 0xa2;
	
	public static final int CLOSE_WRITE_REPLY_FIELD_STATUS = 1;
	
	public static final int OPEN_READ_REQUEST = 0x23;
	public static final int OPEN_READ_REPLY   = 0xa3;

	public static final int OPEN_READ_REQUEST_FIELD_FILENAME = 1;	

	public static final int OPEN_READ_REPLY_FIELD_STATUS 	  = 1;
	public static final int OPEN_READ_REPLY_FIELD_FILE_SIZE  = 2;
		
	public static final int READ_REQUEST = 0x24;
	public static final int READ_REPLY   = 0xa4;

	public static final int READ_REQUEST_FIELD_BLOCK_NUMBER = 1;	
	
	public static final int READ_REPLY_FIELD_STATUS 		= 1;
	public static final int READ_REPLY_FIELD_BLOCK_NUMBER = 2;
	public static final int READ_REPLY_FIELD_BLOCK_DATA   = 3;
	
	public static final int CLOSE_READ_REQUEST = 0x25;
	public static final int CLOSE_READ_REPLY   = 0xa5;
	
	public static final int CLOSE_READ_REPLY_FIELD_STATUS = 1;
	
	public static final int KEEP_ALIVE_REQUEST = 0x26;
	public static final int KEEP_ALIVE_REPLY   = 0xa6;

	public static final int KEEP_ALIVE_REQUEST_FIELD_INTERVAL = 1;	
	public static final int KEEP_ALIVE_REQUEST_FIELD_TIMEOUT  = 2;
	
	public static final int KEEP_ALIVE_REPLY_FIELD_STATUS = 1;	
	
	public static final int SESSION_SETUP_REQUEST = 0x30;
	public static final int SESSION_SETUP_REPLY	  = 0xb0;
	
	public static final int SESSION_SETUP_REQUEST_FIELD_CONN_TYPE = 1;
	
	public static final int SESSION_SETUP_REPLY_FIELD_STATUS = 1;
	
	public static final int SESSION_SETUP_SSL_CONNECTION = 0x01;
	public static final int SESSION_SETUP_TCP_CONNECTION = 0x02;
	
	public static final int VERSION_REQUEST = 0x31;
	public static final int VERSION_REPLY = 0xb1;
	
	public static final int VERSION_REQUEST_FIELD_CLIENT_VERSION = 1;	
	public static final int VERSION_REPLY_FIELD_STATUS = 1;
	public static final int VERSION_REPLY_FIELD_MA_VERSION = 2;
	
	// Define constants used in broadcast messages

	public static final int BROADCAST = 0xff;
	
	public static final int BROADCAST_FIELD_TYPE = 1;
	public static final int BROADCAST_FIELD_MESSAGE = 2;
	public static final int BROADCAST_FIELD_MESSAGE_CODE = 3;
	
	// Broadcast type for connection terminated
	public static final int BROADCAST_TYPE_CONN_TERMINATED = 0x01; 
	
    /**
     * Converts a string to a character array; a string shorter than two
     * characters has its first character XORed with the mask.
     * 
     * @param toConvert The string that will be converted.
     * 
     * @return The character array
     */
    private static char[] xorToChars(String toConvert) {

        // toCharArray returns a new array, so the in-place changes that decodeXor makes later do
        // not affect the string passed in.
        char[] converted = toConvert.toCharArray();
        // Only input of exactly one character gets this extra mask; an empty or longer array is
        // returned unchanged.
        if (converted.length == 1) {
            converted[0] = (char) (converted[0] ^ 51);
        }

        return converted;
    }
    
    /**
     * Decode a string that has been encoded just to obscure the meaning.
     * 
     * @param chars An array of characters that are XORed, then it is converted to a
     *              string and it is interned.
     * 
     * @return A string that is the result of the conversion and has been interned. 
     */
    private static String decodeXor(char[] chars) {

        // decyphered refers to the same array as chars, so the caller's array is rewritten in
        // place rather than copied.
        char[] decyphered = chars;
        String result;
        char b;
        for (int x = 0, y = decyphered.length; x < y; x++) {
            b = decyphered[x];
            // The mask depends on the position modulo 5, so the five masks repeat every five
            // characters; for example, index 7 gives 7 % 5 = 2 and uses 15, and index 4 falls to
            // the default and uses 51.
            switch (x % 5) {
                case 0:
                    decyphered[x] = (char) (b ^ 63);
                    break;
                case 1:
                    decyphered[x] = (char) (b ^ 71);
                    break;
                case 2:
                    decyphered[x] = (char) (b ^ 15);
                    break;
                case 3:
                    decyphered[x] = (char) (b ^ 120);
                    break;
                default:
                    decyphered[x] = (char) (b ^ 51);
                    break;
            }
        }

        // intern returns the shared pooled instance of the resulting string.
        result = new String(decyphered);
        return result.intern();
    }   
}
