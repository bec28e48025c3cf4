package com.valtarex.lib.win32;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;

import java.awt.Rectangle;

/**
 * Wrapper around native Win32 methods that don't have Java equivilents. <p>
 *
 */
public class Win32Library {


    static private boolean loaded = false;
    public static boolean traceToggle = false;
    private static final String strings[] = {
        decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
        decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
        decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
        decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
        decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
        decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
        decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
        decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars(""))
    };

    public Win32Library() {
    }

    static {
        // load the native library
        Trace.logInfo(decode(toChars("")), decode(toChars("")));
        try {
            System.loadLibrary(decode(toChars("")));
            loaded = true;
            Trace.logInfo(decode(toChars("")), decode(toChars("")));
        }
        catch (LinkageError le) {
            Trace.logError(decode(toChars("")),
                         decode(toChars("")));
        }
        catch (SecurityException se) {
            Trace.logError(decode(toChars("")),
                         decode(toChars("")));
        }
        catch (Exception e) {
            Trace.logError(decode(toChars("")),
                         decode(toChars("")), e);
        }
    }

    /**
     * Retrieves the bounds of the current Windows Desktop Work Area.
     *
     * @return the current Windows Desktop Work Area
     * @exception ExceptionRequestFailed if an error has occured
     * @see Rectangle
     */
    public Rectangle getDesktopWorkArea() throws ExceptionRequestFailed {

        Rectangle bounds = null;

        if (!Win32Library.loaded) {
            Trace.logError(strings[0], strings[10]);
            throw new ExceptionRequestFailed();
        }
        try {
            Trace.logInfo(strings[8],
                          strings[7]);
            String sBounds = GetDesktopWorkArea();
            Trace.logInfo(strings[11],
                          strings[5] + sBounds);
            int nSeperatorPos;
            int nLeftVal;
            int nTopVal;
            int nBottomVal;
            int nRightVal;

            nSeperatorPos = sBounds.indexOf("");
            if (nSeperatorPos == -1)
                throw new ExceptionRequestFailed();
            String sLeft = sBounds.substring(0, nSeperatorPos);
            sBounds = sBounds.substring(nSeperatorPos+1);
            Trace.logInfo(strings[16],
                          strings[12] + sLeft);
            nLeftVal = Integer.parseInt(sLeft);
            nSeperatorPos = sBounds.indexOf("");
            if (nSeperatorPos == -1)
                throw new ExceptionRequestFailed();
            String sTop = sBounds.substring(0, nSeperatorPos);
            sBounds = sBounds.substring(nSeperatorPos+1);
            Trace.logInfo(strings[15],
                          strings[2] + sTop);
            nTopVal = Integer.parseInt(sTop);
            nSeperatorPos = sBounds.indexOf("");
            if (nSeperatorPos == -1)
                throw new ExceptionRequestFailed();
            String sRight = sBounds.substring(0, nSeperatorPos);
            sBounds = sBounds.substring(nSeperatorPos+1);
            Trace.logInfo(strings[9],
                          strings[17] + sRight);
            nRightVal = Integer.parseInt(sRight);
            String sBottom = sBounds;
            Trace.logInfo(strings[3],
                          strings[13] + sBottom);
            nBottomVal = Integer.parseInt(sBottom);
            // convert to java int Rectangle parameters by subtracting
            // top from bottom and left from right
            bounds = new Rectangle(nLeftVal, nTopVal, nRightVal-nLeftVal,
                                   nBottomVal-nTopVal);
            Trace.logInfo(strings[1],
                          strings[6] + bounds.toString());
        }
        catch (Exception e) {
            Trace.logError(strings[14],
                         strings[4], e);
            throw new ExceptionRequestFailed();
        }

        return bounds;

    }

    /**
     * Retrieves the full path to a supported folder.
     *
     * @param nFolderID the ID of the folder to retrieve
     * @return the path
     * @exception ExceptionRequestFailed if an error has occured
     */
    public String getSpecialFolderPath(int nFolderID)
        throws ExceptionRequestFailed {

        if (!Win32Library.loaded) {
            Trace.logError(strings[19], strings[23]);
            throw new ExceptionRequestFailed();
        }
        try {
            Trace.logInfo(strings[18],
                          strings[21]);
            String sPath = GetSpecialFolderPath(nFolderID);
            Trace.logInfo(strings[20],
                          strings[22] + sPath);
            return sPath;
        }
        catch (Exception e) {
            Trace.logError(strings[19],
                         strings[23], e);
            throw new ExceptionRequestFailed();
        }
    }


    /**
     * Retrieves the default web browser.
     *
     * @return the default web browser
     * @exception ExceptionRequestFailed if an error has occured
     */
    public String getDefaultBrowser()
        throws ExceptionRequestFailed {

        String sBrowser = null;

        if (!Win32Library.loaded) {
            Trace.logError(strings[27], strings[26]);
            throw new ExceptionRequestFailed();
        }
        try {
            Trace.logInfo(strings[30],
                          strings[31]);
            sBrowser = GetDefaultBrowser();
            Trace.logInfo(strings[24],
                          strings[28] + sBrowser);
        }
        catch (Exception e) {
            Trace.logError(strings[29],
                         strings[25], e);
            throw new ExceptionRequestFailed();
        }

        return sBrowser;

    }

    /**
     * Returns whether the native library was loaded.
     */
    public static boolean isWin32LibLoaded() {
        return loaded;
    }


    /**
     * Retrieves the bounds of the current Windows Desktop Work Area.
     *
     * @return the current Windows Desktop Work Area
     */
    public native String GetDesktopWorkArea();

    /**
     * Retrieves the default web browser.
     *
     * @return the default web browser
     */
    public native String GetDefaultBrowser();


    /**
     * Retrieves the full path to a supported folder.
     *
     * @param nFolderID the ID of the folder to retrieve
     * @return the special folder path
     */
    public native String GetSpecialFolderPath(int nFolderID);

    private static char[] toChars(String s) {
        char chars[] = s.toCharArray();
        if (chars.length == 1)
            chars[0] ^= 0x35;
        return chars;
    }

    private static String decode(char chars[]) {
        char buffer[] = chars;
        int length = buffer.length;
        for (int i = 0; i < length; i++) {
            int key;
            switch (i % 5) {
            case 0:
                key = 100;
                break;
            case 1:
                key = 60;
                break;
            case 2:
                key = 71;
                break;
            case 3:
                key = 114;
                break;
            default:
                key = 53;
                break;
            }
            buffer[i] = (char) (buffer[i] ^ key);
        }
        return new String(buffer).intern();
    }
}
