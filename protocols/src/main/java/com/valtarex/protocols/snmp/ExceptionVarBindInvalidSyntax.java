/*
 * Checked exception that keeps the invalid syntax number; getMessage builds its text on each call
 * from two fixed parts, computed once at class load through toXorChars and xorDecode, followed by
 * the number, so -1 prints as "-1".
 */
package com.valtarex.protocols.snmp;

public class ExceptionVarBindInvalidSyntax extends Exception
{
	private int m_nInvalidSyntax;
    private static final String[] messageParts = {xorDecode(toXorChars("")), xorDecode(toXorChars(""))};
	
	public ExceptionVarBindInvalidSyntax(int nInvalidSyntax)
	{
		m_nInvalidSyntax = nInvalidSyntax;
	}

    @Override
    public String getMessage() {
        StringBuffer buf = new StringBuffer();

        // Parts are appended in array order, element 0 then element 1, before the number.
        buf.append(messageParts[0]);
        buf.append(messageParts[1]);
        buf.append(m_nInvalidSyntax);

        return buf.toString();
    }

    // Reverses the build-time obfuscation of the message text
    private static char[] toXorChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x58;
        }
        return chars;
    }

    private static String xorDecode(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0: mask = 94; break;
                case 1: mask = 114; break;
                case 2: mask = 84; break;
                case 3: mask = 21; break;
                default: mask = 88; break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

}
