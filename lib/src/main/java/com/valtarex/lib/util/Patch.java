/*
 * Repacks a Swing dialog while it is briefly made resizable, then puts back the dialog's own
 * resizable setting. Any exception is only logged through Trace, using two messages from a static
 * table. decodeString builds each entry at class load by XOR-ing every character with a mask
 * chosen by its index modulo 5.
 */
package com.valtarex.lib.util;

import com.valtarex.lib.debug.Trace;

import javax.swing.JDialog;

public class Patch {

    public void fixNonResizableDlg(JDialog jDialog) {
        try {
            boolean resizable = jDialog.isResizable();

            // pack runs while the dialog is resizable, and the saved flag is restored afterwards,
            // so a fixed-size dialog stays fixed-size after repacking.
            jDialog.setResizable(true);
            jDialog.pack();
            jDialog.setResizable(resizable);
        }
        catch (Exception e) {
            Trace.logInfo(decodedStrings[0], decodedStrings[1]);
        }
    }

    private static char[] encodeChars(String szValue) {
        char[] aValues = szValue.toCharArray();

        if (aValues.length == 1) {
            aValues[0] ^= 0x7f;
        }

        return aValues;
    }

    private static String decodeString(char[] aValues) {
        for (int i = 0, n = aValues.length; i < n; ++i) {
            int cMask;

            switch (i % 5) {
            case 0:
                cMask = 0x19;
                break;
            case 1:
                cMask = 0x15;
                break;
            case 2:
                cMask = 0x6c;
                break;
            case 3:
                cMask = 0x14;
                break;
            default:
                cMask = 0x7f;
                break;
            }

            aValues[i] ^= cMask;
        }

        return (new String(aValues)).intern();
    }

    private static final String[] decodedStrings = {
        decodeString(encodeChars("")),
        decodeString(encodeChars(""))
    };
}
