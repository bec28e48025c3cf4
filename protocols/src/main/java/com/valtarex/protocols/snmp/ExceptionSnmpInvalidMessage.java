/*
 * Checked exception with no arguments; getMessage ignores the superclass message and returns one
 * fixed string, built once at class load through toXorChars and xorDecode and shared by every
 * instance.
 */
package com.valtarex.protocols.snmp;

public class ExceptionSnmpInvalidMessage extends Exception
{
    private static final String message = xorDecode(toXorChars(""));

	public ExceptionSnmpInvalidMessage()
    {
    }

    @Override
    public String getMessage() {
        return message;
    }

    // Reverses the build-time obfuscation of the message text
    private static char[] toXorChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x14;
        }
        return chars;
    }

    /**
     * Changes the passed array in place and interns the result, so equal decoded text always
     * yields the same String object.
     */
    private static String xorDecode(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0: mask = 118; break;
                case 1: mask = 38; break;
                case 2: mask = 16; break;
                case 3: mask = 32; break;
                default: mask = 20; break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

}
