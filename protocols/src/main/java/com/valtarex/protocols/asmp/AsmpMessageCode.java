package com.valtarex.protocols.asmp;

public class AsmpMessageCode
{
  public static final int CONNECTION_REJECT = 1;
  public static final int CONNECTION_REBOOT = 2;

  private static final String[] messages = {
    decodeString(encodedChars("")),
    decodeString(encodedChars("")),
    decodeString(encodedChars("")),
  };

  /**
   * Returns the message for the message code passed in
   * as the parameter
   *
   * @param i - Integer that represents the message code
   * @return String message
   */
  public static String getErrorStatusMessage(int i)
  {
    switch(i)
    {
      case CONNECTION_REJECT:
        return messages[1];

      case CONNECTION_REBOOT:
        return messages[0];

      default:
        return messages[2];
    }
  }

  private static char[] encodedChars(String string) {
    char[] chars = string.toCharArray();
    if(chars.length == 1) {
      chars[0] ^= 94;
    }
    return chars;
  }

  private static String decodeString(char[] buf) {
    char[] keys = { 0x71, 0x13, 0x12, 0x5F, (char)94 };
    for(int i = 0, l = buf.length; i < l; ++i) {
      buf[i] ^= keys[i % keys.length];
    }
    return new String(buf).intern();
  }
}
