package com.valtarex.lib.util;

public class OS {
    /**
     * MS-Windoze OS.
     */
    public static final String WINDOWS = decodeString(encodeChars(""));

    /**
     * Linux OS.
     */
    public static final String LINUX = decodeString(encodeChars(""));

    /**
     * Solaris OS.
     */
    public static final String SOLARIS = decodeString(encodeChars(""));

    public static final String MACINTOSH = decodeString(encodeChars(""));
    
    public static final String UNKNOWN = decodeString(encodeChars(""));

    /**
     * Contains the OS retrieved by getOsId().
     */
    protected static String m_szOsName = null;

    private static final String[] decodedStrings = {
        decodeString(encodeChars("")), decodeString(encodeChars("")), 
        decodeString(encodeChars("")), decodeString(encodeChars("")), 
        decodeString(encodeChars("")), decodeString(encodeChars("")),
        decodeString(encodeChars("")), decodeString(encodeChars("")),
        decodeString(encodeChars("")), decodeString(encodeChars("")),
        decodeString(encodeChars("")), decodeString(encodeChars("")),
        decodeString(encodeChars("")), decodeString(encodeChars("")),
        decodeString(encodeChars("")), decodeString(encodeChars("")),
        decodeString(encodeChars("")), decodeString(encodeChars("")),
        decodeString(encodeChars("")), decodeString(encodeChars("")),
        decodeString(encodeChars("")), decodeString(encodeChars("")) };

    /**
     * Returns OS identity.
     * 
     * It calls the System's getProperty method to retrieve the identity of the OS
     * on which the JVM is running.<br>
     * <br>
     * 
     * @return (Object) A string containing OS name.
     */
    public static Object getOsId() {
        if (m_szOsName == null) {
            String szOsId = System.getProperties().getProperty(decodedStrings[14]).toLowerCase();

            try {
                if (szOsId.indexOf(decodedStrings[10]) != -1)
                    m_szOsName = decodedStrings[12];
                else if (szOsId.indexOf(decodedStrings[17]) != -1)
                    m_szOsName = decodedStrings[15];
                else if (szOsId.indexOf(decodedStrings[11]) != -1)
                    m_szOsName = decodedStrings[8];
                else if (szOsId.indexOf(decodedStrings[9]) != -1)
                    m_szOsName = decodedStrings[18];
                else if (szOsId.indexOf(decodedStrings[16]) != -1)
                    m_szOsName = decodedStrings[13];
            } catch (NullPointerException e) {
                throw e;
            }
        }

        return m_szOsName;
    }

    /**
     * Returns a normalized OS ID for this environment.
     * 
     * @see com.valtarex.lib.util.OS#getOsId()
     **/
    public static Object getOsName() {
        if (m_szOsName == null) {
            String szReportedOSName = System.getProperties().getProperty(decodedStrings[1]);

            try {
                if (szReportedOSName.equalsIgnoreCase(decodedStrings[6]))
                    m_szOsName = decodedStrings[4];
                else if (szReportedOSName.equalsIgnoreCase(decodedStrings[5]))
                    m_szOsName = decodedStrings[0];
                else if (szReportedOSName.equalsIgnoreCase(decodedStrings[3]))
                    m_szOsName = decodedStrings[2];
            } catch (NullPointerException e) {
                throw e;
            }
        }

        return m_szOsName;
    }

    /**
     * Checks if the OS being run is MS Windows.
     * 
     * @return (boolean) true if the OS being run is MS Windows, false otherwise.
     */
    public static boolean isWindows() {
        try {
            return getOsId().equals(decodedStrings[7]);
        } catch (NullPointerException e) {
            return false;
        }
    }

    /**
     * Checks if the OS being run is Solaris.
     * 
     * @return (boolean) true if the OS being run is Solaris, false otherwise.
     */
    public static boolean isSolaris() {
        try {
            return getOsId().equals(decodedStrings[21]);
        } catch (NullPointerException e) {
            return false;
        }
    }

    /**
     * Checks if the OS being run is Linux.
     * 
     * @return (boolean) true if the OS being run is Linux, false otherwise.
     */
    public static boolean isLinux() {
        try {
            return getOsId().equals(decodedStrings[19]);
        } catch (NullPointerException e) {
            return false;
        }
    }

    
    public static boolean isMacIntosh() {
        try {
            return getOsId().equals(decodedStrings[20]);
        } catch (NullPointerException e) {
            return false;
        }
    }
    
    private static char[] encodeChars(String szValue) {
        char[] aValues = szValue.toCharArray();

        if (aValues.length == 1) {
            aValues[0] ^= 0x21;
        }

        return aValues;
    }

    private static String decodeString(char[] aValues) {
        for (int i = 0, n = aValues.length; i < n; ++i) {
            int cMask;

            switch (i % 5) {
            case 0:
                cMask = 0x45;
                break;
            case 1:
                cMask = 0x6f;
                break;
            case 2:
                cMask = 0x1d;
                break;
            case 3:
                cMask = 0x38;
                break;
            default:
                cMask = 0x21;
                break;
            }

            aValues[i] ^= cMask;
        }

        return (new String(aValues)).intern();
    }

}
