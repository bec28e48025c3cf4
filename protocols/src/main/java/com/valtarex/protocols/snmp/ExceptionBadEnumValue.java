/*
 * Checked exception that records the rejected enum value; its two fixed text parts are built once
 * at class load through toXorChars and xorDecode, and getMessage joins them with the stored value
 * on each call.
 */
package com.valtarex.protocols.snmp;

public class ExceptionBadEnumValue extends Exception
{
	String m_szEnumValue;
    private static final String[] messageParts = {xorDecode(toXorChars("")), xorDecode(toXorChars(""))};
	
	public ExceptionBadEnumValue(String szEnumValue)
	{
		m_szEnumValue = szEnumValue;
	}

    @Override
    public String getMessage() {
        StringBuffer buf = new StringBuffer();

        // Element 1 is appended before element 0, so the array order is not the printed order; a
        // null value is appended as the text "null" rather than failing.
        buf.append(messageParts[1]);
        buf.append(messageParts[0]);
        buf.append(m_szEnumValue);

        return buf.toString();
    }

    // Reverses the build-time obfuscation of the message text
    private static char[] toXorChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x72;
        }
        return chars;
    }

    private static String xorDecode(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0: mask = 100; break;
                case 1: mask = 42; break;
                case 2: mask = 52; break;
                case 3: mask = 69; break;
                default: mask = 114; break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

}
