/*
 * Checked exception that stores an invalid format number; getMessage concatenates two fixed parts,
 * built once at class load through toXorChars and xorDecode, and then the number in decimal.
 */
package com.valtarex.protocols.snmp;

public class ExceptionVarBindInvalidFormat extends Exception
{
	private int m_nFormat;
    private static final String[] messageParts = {xorDecode(toXorChars("")), xorDecode(toXorChars(""))};
	
	public ExceptionVarBindInvalidFormat(int nFormat)
	{
		m_nFormat = nFormat;
	}

    @Override
    public String getMessage() {
        StringBuffer buf = new StringBuffer();

        // Unlike ExceptionBadEnumValue, the parts are appended in array order, element 0 first.
        buf.append(messageParts[0]);
        buf.append(messageParts[1]);
        buf.append(m_nFormat);

        return buf.toString();
    }

    // Reverses the build-time obfuscation of the message text
    private static char[] toXorChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x1b;
        }
        return chars;
    }

    /**
     * Masks repeat every five characters, so character 5 gets the same mask as character 0.
     */
    private static String xorDecode(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0: mask = 116; break;
                case 1: mask = 31; break;
                case 2: mask = 110; break;
                case 3: mask = 6; break;
                default: mask = 27; break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }
}
