/*
 * Checked exception with no arguments whose message is one fixed string, built once at class load
 * by running a literal through toXorChars and then xorDecode; getMessage returns that same
 * interned string for every instance.
 */
package com.valtarex.protocols.snmp;

public class ExceptionAsnBadValue extends Exception
{
    private static final String message = xorDecode(toXorChars(""));
	
	public ExceptionAsnBadValue()
	{
	}

    @Override
    public String getMessage() {
        return message;
    }

    // Reverses the build-time obfuscation of the message text
    private static char[] toXorChars(String s) {
        char[] chars = s.toCharArray();
        // Only a one-character input gets this extra XOR before xorDecode; inputs of any other
        // length pass through unchanged.
        if (chars.length == 1) {
            chars[0] ^= 0x38;
        }
        return chars;
    }

    private static String xorDecode(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0: mask = 44; break;
                case 1: mask = 81; break;
                case 2: mask = 126; break;
                case 3: mask = 15; break;
                default: mask = 56; break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

}
