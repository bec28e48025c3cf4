/*
 * Checked exception with two ways to set its message: the String constructor hands the caller's
 * text to Exception, while the no-argument constructor hands over a fixed string built once at
 * class load through toXorChars and xorDecode.
 */
package com.valtarex.protocols.snmp;

public class ExceptionInvalidIndex extends Exception
{
    private static final String message = xorDecode(toXorChars(""));

	public ExceptionInvalidIndex(String szError)
    {
        super(szError);
    }

    public ExceptionInvalidIndex()
    {
        super(message);
    }

    // Reverses the build-time obfuscation of the message text
    private static char[] toXorChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x3c;
        }
        return chars;
    }

    /**
     * Each char is XORed in place with one of five masks chosen by its index modulo 5, and the
     * result is interned.
     */
    private static String xorDecode(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0: mask = 73; break;
                case 1: mask = 55; break;
                case 2: mask = 110; break;
                case 3: mask = 71; break;
                default: mask = 60; break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }
}
