/*
 * Checked exception that keeps the unknown MIB object name it was built with; two fixed text
 * parts, built once at class load through toXorChars and xorDecode, are joined with that name each
 * time getMessage runs.
 */
package com.valtarex.protocols.snmp;

public class ExceptionUnknownMibName extends Exception
{
	String m_szMibObject;
    private static final String[] messageParts = {xorDecode(toXorChars("")), xorDecode(toXorChars(""))};
	
	public ExceptionUnknownMibName(String szMibObject)
	{
		m_szMibObject = szMibObject;
	}

    @Override
    public String getMessage() {
        StringBuffer buf = new StringBuffer();

        // Printed order is element 1, then element 0, then the name; a null name appends "null"
        // rather than failing.
        buf.append(messageParts[1]);
        buf.append(messageParts[0]);
        buf.append(m_szMibObject);

        return buf.toString();
    }

    // Reverses the build-time obfuscation of the message text
    private static char[] toXorChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x45;
        }
        return chars;
    }

    private static String xorDecode(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0: mask = 42; break;
                case 1: mask = 10; break;
                case 2: mask = 76; break;
                case 3: mask = 31; break;
                default: mask = 69; break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

}
