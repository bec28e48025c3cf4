package com.valtarex.lib.util;

import com.valtarex.lib.debug.Trace;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reads the header of a firmware upgrade file.
 */
public class RPC1kHeader {

    public static final String RPC1K_FAMILY_CODE = xorToString(toKeyedChars(
              ""
    ));

    private String version;
    private String country;
    private String language;
    private Date createDateTime;
    private int productFamilyCode;
    private int productOEMCode;
    private int flashFileType;
    private int lastIndex;
    private String productModel;
    private String signature;
    private boolean signatureOK;
    private String signatureMsg;

    private static final String[] strings ;

    static {
        String[] init = new String[16];
        init[0] = xorToString(toKeyedChars(
            ""
        ));
        init[1] = xorToString(toKeyedChars(
            ""
        ));
        init[2] = xorToString(toKeyedChars(
            ""
        ));
        init[3] = xorToString(toKeyedChars(
            ""
        ));
        init[4] = xorToString(toKeyedChars(
            ""
        ));
        init[5] = xorToString(toKeyedChars(
            ""
        ));
        init[6] = xorToString(toKeyedChars(
            ""
        ));
        init[7] = xorToString(toKeyedChars(
            ""
        ));
        init[8] = xorToString(toKeyedChars(
            ""
        ));
        init[9] = xorToString(toKeyedChars(
            ""
        ));
        init[10] = xorToString(toKeyedChars(
            ""
        ));
        init[11] = xorToString(toKeyedChars(
            ""
        ));
        init[12] = xorToString(toKeyedChars(
            ""
        ));
        init[13] = xorToString(toKeyedChars(
            ""
        ));
        init[14] = xorToString(toKeyedChars(
            ""
        ));
        init[15] = xorToString(toKeyedChars(
            ""
        ));
        strings = init;
    }

    /**
     * @param inp- stream
     */
    public RPC1kHeader(InputStream inp) {
        // initial values
        version = strings[9];
        country = strings[10];
        language = strings[3];
        createDateTime = new Date(); // NOW
        productFamilyCode = Integer.parseInt(strings[11]);
        productOEMCode = 0;
        flashFileType = 3;
        lastIndex = 0;
        productModel = "";
        signature = "";
        signatureOK = false;
        signatureMsg = "";
        BufferedReader reader = null;
        String line;
        boolean foundHeader = false;
        boolean foundEndHeader = false;
        // each exit path reports a failing close under its own tag
        String closeErrorTag = strings[7];

        try {
            reader = new BufferedReader(new InputStreamReader(inp));
            while ((line = reader.readLine()) != null) {
                if (foundEndHeader) {
                    // the header fields follow the line after the header marker
                    parseHeader(line, reader);
                    break;
                }
                if (foundHeader) {
                    foundEndHeader = true;
                }
                if (line.startsWith(strings[6])) {
                    foundHeader = true;
                }
            }
            closeErrorTag = strings[8];
        } catch (FileNotFoundException ex) {
            Trace.logError(strings[13], ex.getMessage());
            closeErrorTag = strings[4];
        } catch (IOException ex) {
            Trace.logError(strings[12], ex.getMessage());
            closeErrorTag = strings[5];
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ex) {
                    Trace.logError(closeErrorTag, ex.getMessage());
                }
            }
        }
    }

    /**
     * Process firmware header to obtain field values
     * @param preReadLine First line, already read by caller
     * @param reader stream to read from
     */
    private void parseHeader(String preReadLine, BufferedReader reader) {
        String headerText = preReadLine;
        String line;
        try {
            // make sure we consume all of the available header data
            while (headerText.length() < 300) {
                line = reader.readLine();
                if (line == null) {
                    break;
                } else {
                    headerText = headerText.concat(line);
                }
            }
        } catch (Exception ex) {
            Logger.getLogger(RPC1kHeader.class.getName()).log(Level.SEVERE, null, ex);
        }
        try {
            // use substrings so we will return null instead of an exception
            version = substringOrNull(headerText, 21, 28);
            productModel = parseField(headerText, 41);
            signature = parseField(headerText, lastIndex);
            signatureOK = strings[15].equals(signature);
            if (!signatureOK) {
                signatureMsg = strings[14];
            }
        } catch (Exception ex) {
            throw ex;
        }
    }

    /**
     * @param line- header string
     * @param startIndex- initial index
     * @param endIndex, final index
     * @return line of the header or null
     */
    private String substringOrNull(String line, int startIndex, int endIndex) {
        if (line == null || endIndex <= startIndex || line.length() < endIndex) {
            return null;
        } else {
            return line.substring(startIndex, endIndex);
        }
    }

    /**
     * Reads a field terminated by one or more zero characters and remembers
     * where the next field starts.
     * @param line- header string
     * @param startIndex- initial index
     * @return a field value
     */
    private String parseField(String line, int startIndex) {
        int nullCount = 0;
        int length = 0;
        boolean endSeen = false;
        String value = "";
        try {
            for (int i = startIndex; i < line.length(); i++) {
                byte charByte = ((byte) line.charAt(i));
                length++;
                if (charByte == 0) {
                    endSeen = true;
                    nullCount++;
                } else if (endSeen) {
                    // this char starts the next field
                    length--;
                    break;
                }
            }
            value = substringOrNull(line, startIndex, startIndex + length - nullCount);
            lastIndex = startIndex + length;
        } catch (Exception ex) {
            Trace.logError(strings[2], strings[0]);
            Trace.logError(strings[1], ex.getMessage());
        }
        return value;
    }

    /**
     * @return the version
     */
    public String getVersion() {
        return version;
    }

    /**
     * @return the country
     */
    public String getCountry() {
        return country;
    }

    /**
     * @return the language
     */
    public String getLanguage() {
        return language;
    }

    /**
     * @return the createDateTime
     */
    public Date getCreateDateTime() {
        return createDateTime;
    }

    /**
     * @return the productFamilyCode
     */
    public int getProductFamilyCode() {
        return productFamilyCode;
    }

    /**
     * @return the productOEMCode
     */
    public int getProductOEMCode() {
        return productOEMCode;
    }

    /**
     * @return the flashFileType
     */
    public int getFlashFileType() {
        return flashFileType;
    }

    /**
     * @return the signatureOK
     */
    public boolean isSignatureOK() {
        return signatureOK;
    }

    /**
     * @return the signatureMsg
     */
    public String getSignatureMsg() {
        return signatureMsg;
    }

    /**
     *
     * @param s the string to obfuscate
     * @return the string obfuscated
     */
    private static char[] toKeyedChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1)
            chars[0] = (char) (chars[0] ^ '\027');

        return chars;
    }

    /**
     *
     * @param chars the array to be de-obfuscated
     * @return the string de-obfuscated
     */
    private static String xorToString(char[] chars) {
        for (int i = 0, j = chars.length; i < j; i++)
            chars[i] = (char) (chars[i] ^ (char) ((i % 5 == 0) ? '\121' : ((i % 5 == 1) ? '\014' : ((i % 5 == 2) ? '\145' : ((i % 5 == 3) ? '\175' : '\027'))))) ;

        return new String(chars).intern();
    }
}
//RPC1KHeader
