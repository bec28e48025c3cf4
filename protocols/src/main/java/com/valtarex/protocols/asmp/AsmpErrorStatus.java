/*
 * Defines integer status codes for ASMP replies and maps each code to a message string through
 * getErrorStatusMessage. The codes fall in three ranges: 0 to 6, 256 to 271, and 4096 to 4097. The
 * messages sit in a 26-entry table filled when the class loads, each entry passed through
 * encodedChars and then decodeString. The switch ties every code to one slot of that table.
 */
package com.valtarex.protocols.asmp;

public class AsmpErrorStatus
{
 
  public static final int NOERROR = 0;
  public static final int TOOBIG = 1;
  public static final int NOSUCHNAME = 2;
  public static final int BADVALUE = 3;
  public static final int READONLY = 4;
  public static final int GENERR = 5;
  public static final int NOACCESS = 6;
  
  /**
   * A second range starts at 256, apart from the 0 to 6 group, so values from 7 to 255 have no
   * constant and get the default message.
   */
  public static final int INVALID_REQUEST = 256;
  public static final int APPLIANCE_ERROR = 257;
  public static final int OUT_OF_MEMORY = 258;
  public static final int UNKNOWN_USER_PASSWORD = 259;
  public static final int MAX_SESSIONS_ACTIVE = 260;
  public static final int NO_USER_LOGGED_IN = 261;
  public static final int FILE_ALREADY_OPEN_FOR_WRITE = 262;
  public static final int FILE_NOT_OPEN_FOR_WRITE = 263;
  public static final int FILE_ALREADY_OPEN_FOR_READ = 264;
  public static final int FILE_NOT_OPEN_FOR_READ = 265;
  public static final int FILE_NOT_OPEN = 266;
  public static final int FILE_NOT_FOUND = 267;
  public static final int LOCKED_USER = 268;
  public static final int USER_ACCESS_DENIED = 269;
  public static final int AUTH_SERVER_ERROR = 270;
  public static final int BAD_CA_CERT = 271;

  /**
   * AsmpSnmpHelper sets REQUEST_TIMEOUT itself when a request fails with ExceptionRequestFailed,
   * rather than taking it from a reply.
   */
  public static final int REQUEST_TIMEOUT = 4096;
  public static final int BAD_REPLY = 4097;

  /**
   * Slot order does not follow code order, and only the switch below gives a slot its meaning.
   * Each of the 26 slots is returned by exactly one case or by the default, so a new code needs
   * both a new entry and a new case.
   */
  private static final String[] messages = {
    decodeString(encodedChars("")), //0
    decodeString(encodedChars("")), //1
    decodeString(encodedChars("")), //2
    decodeString(encodedChars("")), //3
    decodeString(encodedChars("")), //4
    decodeString(encodedChars("")), //5
    decodeString(encodedChars("")), //6
    decodeString(encodedChars("")), //7
    decodeString(encodedChars("")), //8
    decodeString(encodedChars("")), //9
    decodeString(encodedChars("")), //10
    decodeString(encodedChars("")), //11
    decodeString(encodedChars("")), //12
    decodeString(encodedChars("")), //13
    decodeString(encodedChars("")), //14
    decodeString(encodedChars("")), //15
    decodeString(encodedChars("")), //16
    decodeString(encodedChars("")), //17
    decodeString(encodedChars("")), //18
    decodeString(encodedChars("")), //19
    decodeString(encodedChars("")), //20
    decodeString(encodedChars("")), //21
    decodeString(encodedChars("")), //22
    decodeString(encodedChars("")), //23
    decodeString(encodedChars("")), //24
    decodeString(encodedChars("")) //25
  };

  /**
   * Returns the error status message for the error status number passed in
   * as the parameter
   * 
   * @param i - Integer that represents the error status code
   * @return String error message
   */
  public static String getErrorStatusMessage(int i)
  {
    // Lookup is by exact value: for example 259 returns messages[11] and 4096 returns messages[3].
    switch(i)
    {
      case NOERROR:
        return messages[8];

      case TOOBIG:
        return messages[22];

      case NOSUCHNAME:
        return messages[23];

      case BADVALUE:
        return messages[20];

      case READONLY:
        return messages[10];

      case GENERR:
        return messages[18];

      case NOACCESS:
        return messages[13];

      case INVALID_REQUEST:
        return messages[1];
        
      case APPLIANCE_ERROR:
        return messages[7];

      case OUT_OF_MEMORY:
        return messages[15];

      //password does not match password for user
      case UNKNOWN_USER_PASSWORD:
        return messages[11];
        
      case MAX_SESSIONS_ACTIVE:
        return messages[24];
        
      case NO_USER_LOGGED_IN:
        return messages[21];

      case FILE_ALREADY_OPEN_FOR_WRITE:
        return messages[16];

      case FILE_NOT_OPEN_FOR_WRITE:   
        return messages[14];

      case FILE_ALREADY_OPEN_FOR_READ:  
        return messages[2];

      case FILE_NOT_OPEN_FOR_READ:
        return messages[5];

      case FILE_NOT_OPEN:
        return messages[25];
        
      case FILE_NOT_FOUND:
        return messages[9];
        
      case LOCKED_USER:
        return messages[19];
        
      case USER_ACCESS_DENIED:
        return messages[4];

      case AUTH_SERVER_ERROR:
        return messages[17];
        
      case BAD_CA_CERT:
        return messages[6];
        
      case REQUEST_TIMEOUT:
        return messages[3];

      case BAD_REPLY:
        return messages[0];

      default:
        // Any unlisted value, such as 7, 300 or a negative number, gets this shared fallback slot
        // instead of an exception.
        return messages[12];
    }
  }
  /**
   * Turns the literal into a fresh char array. Only a one-character literal has its character
   * XORed with 40 here, before decodeString applies its own keys; longer or empty literals pass
   * through unchanged.
   */
  private static char[] encodedChars(String string) {
    char[] chars = string.toCharArray();
    if(chars.length == 1) {
      chars[0] ^= 40;
    }
    return chars;
  }

  private static String decodeString(char[] buf) {
    // Each character is XORed in place with keys[i % 5], so the five keys repeat and, for example,
    // position 7 uses keys[2]. The result is interned, so equal texts share one String instance.
    char[] keys = { 0x4E, 0x57, 0x7B, 0x2F, (char)40 };
    for(int i = 0, l = buf.length; i < l; ++i) {
      buf[i] ^= keys[i % keys.length];
    }
    return new String(buf).intern();
  }
}
