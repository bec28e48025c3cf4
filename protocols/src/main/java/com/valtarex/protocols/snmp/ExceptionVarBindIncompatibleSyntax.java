/*
 * Checked exception that stores the offending syntax number as an int; getMessage builds its text
 * on each call from two fixed parts, computed once at class load through toXorChars and xorDecode,
 * followed by that number.
 */
package com.valtarex.protocols.snmp;

public class ExceptionVarBindIncompatibleSyntax extends Exception
{
	private int m_nSyntax;
    private static final String[] messageParts = {xorDecode(toXorChars("")), xorDecode(toXorChars(""))};
	
	public ExceptionVarBindIncompatibleSyntax(int nSyntax)
	{
		m_nSyntax = nSyntax;
	}

    @Override
    public String getMessage() {
        StringBuffer buf = new StringBuffer();

        // Element 1 is printed before element 0; with syntax 4 the text ends in "4", since
        // StringBuffer.append(int) writes decimal digits.
        buf.append(messageParts[1]);
        buf.append(messageParts[0]);
        buf.append(m_nSyntax);

        return buf.toString();
    }

    // Reverses the build-time obfuscation of the message text
    private static char[] toXorChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x17;
        }
        return chars;
    }

    private static String xorDecode(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0: mask = 26; break;
                case 1: mask = 88; break;
                case 2: mask = 72; break;
                case 3: mask = 106; break;
                default: mask = 23; break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

}
