/*
 * Compares two properties files and prints a plain-text report to standard output: the settings,
 * the load results, one line group per difference, then a total. performCompare drives the run. It
 * loads each file, and a failed load is logged and leaves that side null. It stops if either side
 * is missing, then walks the keys of the first file and then the second, handing each pair to
 * compareValues. Only compareValues increments differenceCount, and that instance field is never
 * reset, so a second performCompare on the same object adds to the earlier total.
 */
package com.valtarex.lib.util;

import com.valtarex.lib.debug.Trace;

import java.io.File;
import java.io.FileInputStream;
import java.util.Enumeration;
import java.util.Properties;

public class PropertiesCompare {
    /*
     * This class compares the contents of two properties files.
     * It checks for the presense, value, and abscence of any keys.
     */

    private String firstFile;
    private String secondFile;
    private boolean showValues = true;
    /**
     * The three report flags only control printing; compareValues counts a difference before it
     * checks the matching flag.
     */
    private boolean reportMissingInSecond = true;
    private boolean reportMissingInFirst = true;
    private boolean reportDifferentValues = true;
    /**
     * Running total across both key passes, printed at the end of performCompare.
     */
    private int differenceCount = 0;

    public PropertiesCompare() {
        // Takes both file paths from the message table and turns every flag on, the same as the
        // two-argument form of main.
        this(decodedStrings[11], decodedStrings[10], true, true, true, true);
    }

    public PropertiesCompare(String firstFile,
                             String secondFile,
                             boolean showValues,
                             boolean reportMissingInSecond,
                             boolean reportMissingInFirst,
                             boolean reportDifferentValues) {
        this.firstFile = firstFile;
        this.secondFile = secondFile;
        this.showValues             = showValues;
        this.reportMissingInSecond  = reportMissingInSecond;
        this.reportMissingInFirst   = reportMissingInFirst;
        this.reportDifferentValues  = reportDifferentValues;
    }

    public void performCompare() {
        Properties firstProperties = null;
        Properties secondProperties = null;
        printSettings();
        try {
            // Open the first file and read all of the properties.
            try (FileInputStream fIn = new FileInputStream(new File(firstFile))) {
                firstProperties = new Properties();
                firstProperties.load(fIn);
            }
        } catch (Exception e) {
            Trace.logError(decodedStrings[30], decodedStrings[32] + firstFile);
            // If the stream opened but load threw, the Properties object already exists and may be
            // partly filled; resetting it to null makes checkFilesLoaded treat that side as not
            // loaded.
            firstProperties = null;
        }
        try {
            // Open the second file and read all of the properties.
            try (FileInputStream fIn = new FileInputStream(new File(secondFile))) {
                secondProperties = new Properties();
                secondProperties.load(fIn);
            }
        } catch (Exception e) {
            Trace.logError(decodedStrings[33], decodedStrings[31] + secondFile);
            secondProperties = null;
        }

        // An early return here means the two key passes are never given a null Properties.
        if (!checkFilesLoaded(firstProperties, secondProperties)) {
            return;
        }

        // The first pass reports keys of the first file that are missing or changed in the second.
        // The second pass reports keys found only in the second file.
        compareFirstKeys(firstProperties, secondProperties);
        compareSecondKeys(firstProperties, secondProperties);

        if (differenceCount > 0) {
            System.out.println(decodedStrings[28] + differenceCount);
        } else {
            System.out.println(decodedStrings[29]);
        }
    }

    private void printSettings() {
        System.out.println(decodedStrings[26]);
        System.out.println(decodedStrings[19]);
        System.out.println(decodedStrings[21] + firstFile);
        System.out.println(decodedStrings[18] + secondFile);
        System.out.println(decodedStrings[23] + String.valueOf(showValues));
        System.out.println(decodedStrings[24] + String.valueOf(reportMissingInSecond));
        System.out.println(decodedStrings[22] + String.valueOf(reportMissingInFirst));
        System.out.println(decodedStrings[25] + String.valueOf(reportDifferentValues));
        System.out.println(decodedStrings[20]);
    }

    /**
     * Prints the key count of each side that loaded and at most one failure message, then reports
     * success only when both sides are non-null. Example: first file has 12 keys and the second
     * failed, so it prints the count 12 and the first-only message and returns false.
     */
    private boolean checkFilesLoaded(Properties firstProperties, Properties secondProperties) {
        System.out.println(" ");
        if (firstProperties != null) {
            System.out.println(decodedStrings[12] + firstProperties.size());
        }
        if (secondProperties != null) {
            System.out.println(decodedStrings[13] + secondProperties.size());   
        }
        if ((firstProperties != null) && (secondProperties == null)) {
            System.out.println(decodedStrings[16]);
        }
        if ((firstProperties == null) && (secondProperties != null)) {
            System.out.println(decodedStrings[15]);
        }
        if ((firstProperties == null) && (secondProperties == null)) {
            System.out.println(decodedStrings[14]);
        }
        if ((firstProperties == null) || (secondProperties == null)) {
            return false;
        }
        return true;
    }

    private void compareFirstKeys(Properties firstProperties, Properties secondProperties) {
        String key, firstValue, secondValue;
        Enumeration keyList;
        keyList = firstProperties.keys();
        while (keyList.hasMoreElements()) {
            // Properties.load stores only String keys and values, so these casts hold for files
            // loaded by performCompare.
            key = (String)keyList.nextElement();
            firstValue = (String)firstProperties.get(key);
            // A null value ends the whole pass through return, so any keys after it in this
            // enumeration are not compared.
            if (firstValue == null) {
                System.out.println(key + decodedStrings[17]);
                return;
            }

            secondValue = (String)secondProperties.get(key);
            // secondValue is null when the key is absent from the second file; compareValues
            // counts that as missing in second.
            compareValues(key, firstValue, secondValue);
        }
    }

    private void compareSecondKeys(Properties firstProperties, Properties secondProperties) {
        String key, firstValue, secondValue;
        Enumeration keyList;
        keyList = secondProperties.keys();
        while (keyList.hasMoreElements()) {
            key = (String)keyList.nextElement();
            secondValue = (String)secondProperties.get(key);
            if (secondValue == null) {
                System.out.println(key + decodedStrings[27]);
                return;
            }

            firstValue = (String)firstProperties.get(key);
            // Keys also in the first file were already compared in compareFirstKeys. Skipping them
            // keeps each shared key counted once, so this pass only reaches compareValues with
            // firstValue null.
            if (firstValue != null) {
                continue;
            }

            compareValues(key, firstValue, secondValue);
        }

    }

    /**
     * Checks three cases in order: missing in first, missing in second, then unequal values. Each
     * case adds exactly one to differenceCount and returns, and equal values produce no count and
     * no output. Newlines in each value are first replaced with table strings, so both the
     * equality test and the printed text use the replaced values.
     */
    private void compareValues(String key, String firstValue, String secondValue) {
        // See if either is null.  If so, check to see if we should report that difference
        if (firstValue != null) {
            firstValue = firstValue.replaceAll("\n", decodedStrings[2]);
        }
        if (secondValue != null) {
            secondValue = secondValue.replaceAll("\n", decodedStrings[5]);
        }

        // Example: a key present only in the second file with reportMissingInFirst false moves
        // differenceCount from 3 to 4 and prints nothing.
        if (firstValue == null) {
            differenceCount++;
            if (!reportMissingInFirst) {
                return;
            }

            if (showValues) {
                System.out.println(decodedStrings[0] + key + "" + secondValue);
            } else {
                System.out.println(decodedStrings[6] + key);
            }
            return;
        }

        if (secondValue == null) {
            differenceCount++;
            if (!reportMissingInSecond) {
                return;
            }

            if (showValues) {
                System.out.println(decodedStrings[7] + key + "" + firstValue);
            } else {
                System.out.println(decodedStrings[9] + key);
            }
            return;
        }

        // Both values are non-null here. String.equals is case-sensitive, so values that differ
        // only in letter case count as a difference.
        if (!firstValue.equals(secondValue)) {
            differenceCount++;
            if (!reportDifferentValues) {
                return;
            }

            if (showValues) {
                System.out.println(decodedStrings[4] + key);
                System.out.println(decodedStrings[1] + firstValue + "");
                System.out.println(decodedStrings[8] + secondValue + "");
            } else {
                System.out.println(decodedStrings[3] + key);
            }
            return;
        }
    }

    /**
     * Six arguments give both paths and all four flags. Three give the paths and showValues, with
     * the rest true. Two give the paths, with every flag true. None uses the default constructor.
     * Any other count, such as 1, 4 or 5, returns without output. Boolean.valueOf yields true only
     * for the text true in any letter case, so a flag such as yes means false.
     */
    public static void main(String args[]) {
        PropertiesCompare pc = null;
        if ((args != null) && (args.length == 6)) {
            pc = new PropertiesCompare(args[0],
                    args[1],
                    Boolean.valueOf(args[2]).booleanValue(),
                    Boolean.valueOf(args[3]).booleanValue(),
                    Boolean.valueOf(args[4]).booleanValue(),
                    Boolean.valueOf(args[5]).booleanValue());
        } else if ((args != null) && (args.length == 3)) {
            pc = new PropertiesCompare(args[0], args[1], Boolean.valueOf(args[2]).booleanValue(), true, true, true);
        } else if ((args != null) && (args.length == 2)) {
            pc = new PropertiesCompare(args[0], args[1], true, true, true, true);
        } else if ((args == null) || (args.length <= 0)) {
            pc = new PropertiesCompare();
        } else {
            return;
        }
        pc.performCompare();
    }

    /**
     * Only a one-character input is altered; every other input comes back as the unchanged array
     * from toCharArray.
     */
    private static char[] encodeChars(String szValue) {
        char[] aValues = szValue.toCharArray();

        if (aValues.length == 1) {
            aValues[0] ^= 0x6a;
        }

        return aValues;
    }

    /**
     * XORs each character in place with a mask picked by index modulo 5; for example index 7 gives
     * 7 % 5 = 2 and uses the third mask. It then returns the interned string, and the passed array
     * is modified.
     */
    private static String decodeString(char[] aValues) {
        for (int i = 0, n = aValues.length; i < n; ++i) {
            int cMask;

            switch (i % 5) {
            case 0:
                cMask = 0x40;
                break;
            case 1:
                cMask = 0x1c;
                break;
            case 2:
                cMask = 0x02;
                break;
            case 3:
                cMask = 0x03;
                break;
            default:
                cMask = 0x6a;
                break;
            }

            aValues[i] ^= cMask;
        }

        return (new String(aValues)).intern();
    }

    /**
     * Filled during class initialization; the constructor and methods read entries by fixed index
     * for messages and default paths.
     */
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
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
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
