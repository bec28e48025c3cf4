package com.valtarex.lib.util;

import java.util.Base64;

public class StringUtilities {

    private StringUtilities() {
    }

    /**
     * Encodes the bytes as Base64 on one line, with no line breaks.
     */
    public static String encodeAsBase64(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }
}
