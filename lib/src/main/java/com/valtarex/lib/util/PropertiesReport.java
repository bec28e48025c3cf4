/*
 * Walks a directory tree and, for each regular file, runs a PropertiesCompare against the file
 * with the same relative path in a second tree, printing a header and every pair's report to
 * standard output. main needs exactly one argument, the base path. The constructor stores it in
 * the static basePath, which compareDirectory then reads, so construction must come before the
 * walk. Subdirectories are handled recursively. A file with no counterpart gets a one-line notice
 * instead of a comparison. Files that exist only in the second tree are never visited.
 */
package com.valtarex.lib.util;

import java.io.File;
import java.util.Date;
import java.util.ResourceBundle;

public class PropertiesReport {
    /*
     * This class runs through a directory tree and compares each properties file
     *   with the file of the same name in a second directory tree.
     */
    
    private static String basePath = "";
    private static String firstDirName = decodeString(encodeChars(""));
    private static String secondDirName = decodeString(encodeChars(""));
    /**
     * Only stored and returned by the accessors; the directory walk does not read it.
     */
    private String resFileNames[];

    static ResourceBundle messageBundle = null;

    /**
     * Read once at class initialization. If the property is absent it is null, and string
     * concatenation prints it as the text null.
     */
    final static String systemValue = System.getProperties().getProperty(decodeString(encodeChars("")));

    public PropertiesReport(String aBasePath) {
        if (!aBasePath.endsWith(""))
        {
            basePath = String.valueOf(aBasePath).concat("");
        }
        else
        {
            basePath = aBasePath;
        }
    }

    public void setResFileNames(Object o[]) {
        // Copies into a fresh String array. System.arraycopy throws ArrayStoreException if an
        // element is not a String, and a null array throws NullPointerException.
        resFileNames = new String[o.length];
        System.arraycopy(o, 0, resFileNames, 0, resFileNames.length);
    }

    public String[] getResFileNames() {
        return resFileNames;
    }

    private void compareFilePair(String firstFile, String secondFile) {
        // A new PropertiesCompare for each pair, so each file's difference count starts at zero.
        PropertiesCompare pc = new PropertiesCompare(firstFile, secondFile, true, true, true, true);
        pc.performCompare();
        System.out.println(systemValue + systemValue);
    }

    /**
     * rootDirName stays fixed through the recursion while subDirName grows by one level per call.
     * The second-tree path is rebuilt from basePath, secondDirName and subDirName, so both trees
     * must share the same layout. If the path is not a directory, a message is printed and
     * System.exit(-1) ends the whole run, including any outer recursion.
     */
    private void compareDirectory(String rootDirName, String subDirName) {
        String directoryName = rootDirName + subDirName;
        File firstDir = new File(directoryName);
        File dirList[] = firstDir.listFiles();

        if (!firstDir.isDirectory())
        {
            System.out.println(decodedStrings[2] +
                                       directoryName + decodedStrings[1]);
            System.out.println(decodedStrings[4]);
            System.exit(-1);
        }

        for(int count=0, len=dirList.length; count<len; count++) {
            File testFile = dirList[count];
            // Make sure that the two files are simple files, not directories, before comparing them
            if (testFile.isFile()) {
                // Get the two file names, and compare them
                String firstFileName = basePath + firstDirName + subDirName + "" + testFile.getName();
                // The first name is rebuilt from basePath and firstDirName rather than from
                // rootDirName. main passes basePath + firstDirName as the root, so both name the
                // same file.
                String secondFileName = basePath + secondDirName + subDirName + "" + testFile.getName();
                File secondFile = new File(secondFileName);

                if (secondFile.exists()) {
                    compareFilePair(firstFileName, secondFileName);
                } else {
                   System.out.println(decodedStrings[3] +
                                              testFile.getName() + decodedStrings[0]);
               }
           }

           // A directory entry fails isFile and passes here, so each entry is either compared or
           // recursed into, never both.
           if (testFile.isDirectory()) {  // recurse into the directory
               compareDirectory(rootDirName, subDirName + "" + testFile.getName());
           }
        }
    }

    public static void main(String args[]) {
        // Any argument count other than one, including none, prints only the usage text wrapped in
        // systemValue.
        if ( (args != null) && (args.length == 1)) {
            System.out.println(decodedStrings[5]);
            System.out.println(decodedStrings[8]);
            System.out.println(decodedStrings[7] + (new Date()).toString());
            System.out.println(decodedStrings[6]
                                       + PropertiesReport.systemValue);
            PropertiesReport pr = new PropertiesReport(args[0]);   // Note that the base path is passed in from the params
            // The walk starts with an empty subDirName so relative paths are built from the top of
            // the first tree.
            pr.compareDirectory(PropertiesReport.basePath + PropertiesReport.firstDirName, ""); // Note that we should always start this at the top level
        } else {
            System.out.println(systemValue + decodedStrings[9]
                                       + systemValue);
        }
    }

    private static char[] encodeChars(String szValue) {
        char[] aValues = szValue.toCharArray();

        // Only a one-character input is changed; any other input is returned as the unchanged
        // array from toCharArray.
        if (aValues.length == 1) {
            aValues[0] ^= 0x23;
        }

        return aValues;
    }

    /**
     * XORs each character in place with a mask chosen by index modulo 5, so index 6 gives 6 % 5 =
     * 1 and uses the second mask, then returns the interned string.
     */
    private static String decodeString(char[] aValues) {
        for (int i = 0, n = aValues.length; i < n; ++i) {
            int cMask;

            switch (i % 5) {
            case 0:
                cMask = 0x2b;
                break;
            case 1:
                cMask = 0x35;
                break;
            case 2:
                cMask = 0x6f;
                break;
            case 3:
                cMask = 0x48;
                break;
            default:
                cMask = 0x23;
                break;
            }

            aValues[i] ^= cMask;
        }

        return (new String(aValues)).intern();
    }

    private static final String[] decodedStrings = {
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars(""))
    };
}
