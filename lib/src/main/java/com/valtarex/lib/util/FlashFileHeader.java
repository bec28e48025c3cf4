package com.valtarex.lib.util;

import com.valtarex.lib.debug.Trace;

import java.io.IOException;
import java.io.InputStream;
import java.io.StreamCorruptedException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Class to parse Flash File header information
 * File consists of:
 *   FlashFileHeader
 *   A data block holding type/length/value entries with 2-byte type and 2-byte length fields
 */
public class FlashFileHeader
{
    // ***** start stuff to deal with the header block from the .flash file ************************************

    // defines offset/size identifiers from header of file.

    private final int versionOffset;
    private final int versionLength;
    private final int dateOffset;
    private final int dateLength;
    private final int timeOffset;
    private final int timeLength;
    private final int fileTypeOffset;
    private final int fileTypeLength;
    private final int dataOffsetFieldOffset;
    private final int dataOffsetFieldLength;
    private final int dataLengthFieldOffset;
    private final int dataLengthFieldLength;
    private final int maxFieldLength;
    private final int countryOffset;
    private final int countryLength;
    private final int languageOffset;
    private final int languageLength;
    private final int reservedLength1;
    private final int reservedLength2;
    private final int reservedLength3;
    private final int reservedLength4;

    private static final String[] defaultStrings;
    private static final String[] fallbackStrings;

    static {
        String defaultString = xorDecodeString(xorEncodeChars(""));
        defaultStrings = new String [] { defaultString };
        String fallbackString = xorDecodeString(xorEncodeChars(""));
        fallbackStrings = new String [] { fallbackString };
    }

    private final int reservedOffset;

    /**
     * Various defines to remove magic numbers from code.
     */
    private final String emptyString1;
    private final String emptyString2;
    private final String emptyString3;
    private final String emptyString4;
    private final String emptyString5;
    private final String emptyString6;
    private final int oemCodeType;
    private final int productFamilyType;

    // product information

    private String version;
    private String country;
    private String language;
    private Date createDateTime;

    private int productFamilyCode;
    private int productOEMCode;
    private int unusedProductCode;

    // buffer holding the header block, replaced by the data block once it has been read
    private byte headerBuffer[];

    /**
     * Digital signature status and message of the file
     */
    private boolean digitalSignatureOK;
    private String digitalSignatureMsg;

    /**
     * Type of the flash file (1 or 2), based on the file type field of the header
     */
    private int flashFileType;

    /**
     * Offset of the data block
     */
    private int dataOffset;

    /**
     * The length of the data block
     */
    private int dataLength;

    // *** end stuff to deal with the header block from the .flash file ****************************************

    public FlashFileHeader(InputStream flashFileInputStream) throws IOException {
        versionOffset = 120; // version    32 bytes
        versionLength = 32;
        dateOffset = 6;   // create date  10 bytes
        dateLength = 10;
        timeOffset = 16;  // create time  10 bytes
        timeLength = 10;
        fileTypeOffset = 56;
        fileTypeLength = 1;
        dataOffsetFieldOffset = 152;
        dataOffsetFieldLength = 4;
        dataLengthFieldOffset = 156;
        dataLengthFieldLength = 4;
        maxFieldLength = 160;
        countryOffset = 59;
        countryLength = 2;
        languageOffset = 61;
        languageLength = 3;
        reservedLength1 = 1;
        reservedLength2 = 2;
        reservedLength3 = 3;
        reservedLength4 = 4;
        reservedOffset = 0;
        emptyString1 = "";
        emptyString2 = "";
        emptyString3 = "";
        emptyString4 = "";
        emptyString5 = "";
        emptyString6 = "";
        oemCodeType = 1;
        productFamilyType = 2;
        productFamilyCode = -1;
        productOEMCode = -1;
        unusedProductCode = -1;
            // the signature is not verified here, so it is never reported valid
            digitalSignatureOK = false;
            digitalSignatureMsg = emptyString1;

            Trace.logInfo(stringTable[0x0024], stringTable[0x000D]);

            // print out how many bytes the stream has available now (not always all of the file)
            int fileSize = flashFileInputStream.available();
            Trace.logInfo(stringTable[0x0013], stringTable[0x0028] + fileSize);

            headerBuffer = new byte[1024];
            // read in the first 1024 bytes into the buffer
            int numBytesRead = flashFileInputStream.readNBytes(headerBuffer, 0, headerBuffer.length);

            // log version

            byte[] versionBuffer = readBytes(versionOffset , versionLength, headerBuffer);
            version = readTrimmedString(versionBuffer);
            Trace.logInfo(stringTable[0x0012], stringTable[0x001A] + version);

            // log country version
            byte[] countryBuffer = readBytes(countryOffset , countryLength, headerBuffer);
            country = readTrimmedString(countryBuffer);
            Trace.logInfo(stringTable[0x0016], stringTable[0x001D] + country);

            // log language version

            byte[] languageBuffer = readBytes(languageOffset , languageLength, headerBuffer);
            language = readTrimmedString(languageBuffer);
            Trace.logInfo(stringTable[0x0017], stringTable[0x0026] + language);

            String dateField = readCString(headerBuffer, dateOffset , dateLength);
            String timeField = readCString(headerBuffer, timeOffset , timeLength);

            String dateString = dateField.trim() + " " + timeField.trim();

            SimpleDateFormat sdf = new SimpleDateFormat(stringTable[0x002A]);
            ParsePosition parsePosition = new ParsePosition(0);

            createDateTime  = sdf.parse(dateString, parsePosition);

            Trace.logInfo(stringTable[0x0031], stringTable[0x002E]);

            // read the data offset field
            byte[] dataOffsetBuffer = readBytes(dataOffsetFieldOffset , dataOffsetFieldLength, headerBuffer);
            dataOffset = readBigEndianInt(dataOffsetBuffer);
            Trace.logInfo(stringTable[0x002B], stringTable[0x0032] + dataOffset);

            // read the data length field
            byte[] dataLengthBuffer = readBytes(dataLengthFieldOffset , dataLengthFieldLength, headerBuffer);
            dataLength = readBigEndianInt(dataLengthBuffer);
            Trace.logInfo(stringTable[0x001C], stringTable[0x001E] + dataLength);

            // the data block must lie within the file
            if ((dataOffset < 0) || (dataLength < 0)) {
                throw new StreamCorruptedException();
            }

            // the start of the data block may already be in the header buffer
            int headerPart = Math.max(0, Math.min(numBytesRead - dataOffset, dataLength));
            byte[] dataBuffer;

            try {
                flashFileInputStream.skipNBytes(dataOffset + headerPart - numBytesRead);
                byte[] restBuffer = flashFileInputStream.readNBytes(dataLength - headerPart);
                int numBytes = headerPart + restBuffer.length;
                Trace.logInfo(stringTable[0x002D], stringTable[0x000B] + numBytes);
                //check to see if the data is before the end of the file
                if (numBytes < dataLength) {
                    throw new StreamCorruptedException();
                }
                dataBuffer = new byte[dataLength];
                System.arraycopy(headerBuffer, Math.min(dataOffset, numBytesRead), dataBuffer, 0, headerPart);
                System.arraycopy(restBuffer, 0, dataBuffer, headerPart, restBuffer.length);
            } catch (Exception exception) {
                Trace.logInfo(stringTable[0x0027], stringTable[0x0018]);
                throw exception;
            }
            dataOffset = 0;

            byte[] fileHeaderBuffer = headerBuffer;
            headerBuffer = dataBuffer;

            int index = 0;
        int type = 0;
        int length = 0;

            while (index + 4 < dataLength) {
                Trace.logInfo(stringTable[0x0009], stringTable[0x001F] + index);
                // get type
                type = ((dataBuffer[index + 0] & 0xFF) << 8) + (dataBuffer[index + 1] & 0xFF);
                Trace.logInfo(stringTable[0x0025], stringTable[0x000C] + type);

                // OEM and product family entries have a fixed value length of 2
                if ((type == oemCodeType) || (type == productFamilyType)) {
                    length = 2;
                } else {
                    // otherwise read the 2-byte length field
                    length = ((dataBuffer[index + 2] & 0xFF) << 0x08) + (dataBuffer[index + 0x03] & 0xFF);
                }

                Trace.logInfo(stringTable[0x000E], stringTable[0x0033] + length);

                // the 2-byte value of OEM and product family entries must lie within the data block
                if (((type == oemCodeType) || (type == productFamilyType)) && (index + 5 >= dataLength)) {
                    throw new StreamCorruptedException();
                }

                // set OEM product code for TLV type 0x0001
                if (type == oemCodeType) {
                    productOEMCode = ((dataBuffer[index + 4] & 0xFF) << 8) + (dataBuffer[index + 5] & 0xFF);
                    Trace.logInfo(stringTable[0x0015], stringTable[0x002C] + productOEMCode);
                }
                // set Product Series code for TLV type 0x0002
                else if (type == productFamilyType) {
                    productFamilyCode = ((dataBuffer[index + 4] & 0xFF) << 8) + (dataBuffer[index + 5] & 0xFF);
                    Trace.logInfo(stringTable[0x002F], stringTable[0x0023] + productFamilyCode);
                    Trace.logInfo(stringTable[0x0019], stringTable[0x000F]);
                }

                // goto next TLV / prepare for potential next loop
                index = index + length + 4;
                Trace.logInfo(stringTable[0x0021], stringTable[0x0010] + index + stringTable[0x0011] + index);
            }

            if ((productOEMCode == -1) || (productFamilyCode == -1)) {
                Trace.logInfo(stringTable[0x0029], stringTable[0x0030] + productOEMCode + stringTable[0x0022] + productFamilyCode);
                throw new StreamCorruptedException();
            }

            // determine the flash file type from the header
            byte[] ffTypeBuffer = readBytes(fileTypeOffset, fileTypeLength, fileHeaderBuffer);
            String fileTypeString = readTrimmedString(ffTypeBuffer);

            System.out.println(stringTable[0x0014] + fileTypeString);

            if ((fileTypeString.equalsIgnoreCase("")) ||
                    (fileTypeString.equalsIgnoreCase("")) ||
                    (fileTypeString.equalsIgnoreCase(""))) {
                flashFileType = 2;
            } else if (
                    (fileTypeString.equalsIgnoreCase("")) ||
                            (fileTypeString.equalsIgnoreCase("")) ||
                            (fileTypeString.equalsIgnoreCase(""))) {
                flashFileType = 1;
            } else {
                Trace.logInfo(stringTable[0x0020], stringTable[0x001B]);
                throw new StreamCorruptedException();
            }


            Trace.logInfo(stringTable[0x000A], stringTable[0x0034] + flashFileType);

        }
    // end routines to deal with the flash file header


    // start routines to return header information

        /**
         * Method to retrieve the firmware version information
         * @return Firmware version
         * @throws java.io.IOException
         */
        public String getVersion() throws IOException
        {
            return version;
        }

        /**
         * Method to retrieve the country information
         * @return Country
         * @throws java.io.IOException
         */
        public String getCountry() throws IOException
        {
            return country;
        }

        /**
         * Method to retrieve the language version
         * @return Language version
         * @throws java.io.IOException
         */
        public String getLanguage() throws IOException
        {
            return language;
        }

        /**
         * Method to retrieve the date and time of creation of the flash file
         * @return creation date and time
         * @throws java.io.IOException
         */
        public Date getCreateDateTime() throws IOException
        {
            return createDateTime;
        }

        // product information

        /**
         * Method to retrieve the Product Family Code as read from the TLV field in the header information
         * @return  productFamilyCode
         * @throws java.io.IOException
         */
        public int getProductFamilyCode() throws IOException
        {
            return productFamilyCode;
        }

        /**
         * Method to retrieve the OEM Code as read from the TLV field in the header information
         * @return  productOEMCode
         * @throws java.io.IOException
         */
        public int getProductOEMCode() throws IOException
        {
            return productOEMCode;
        }

        /**
         * Type of the flash file (1 or 2), based on the file type field of the header
         *
         * @return  Flash file type value
         * @throws java.io.IOException
         */
        public int getFlashFileType() throws IOException
        {
            return flashFileType;
        }

        /**
         * boolean variable indicating whether the digital signature is okay
         * @return true if signature is okay, false otherwise
         * @throws java.io.IOException
         */
        public boolean isDigitalSignatureOK() throws IOException
        {
            return digitalSignatureOK;
        }

        /**
         * The Digital signature message
         * @return  the digital signature message
         * @throws java.io.IOException
         */
        public String getDigitalSignatureMsg() throws IOException
        {
            return digitalSignatureMsg;
        }

    /**
     * Reads a C-Style string (null terminated) from a buffer of data
     *
     * @param buffer the array of bytes to be searched for the String
     * @param position where to start in the array
     * @param length maximum length of string (for when there is no C-Style null character found)
     * @return the String read
     * @throws IOException IOException
     */
    private String readCString(byte[] buffer, int position, int length) throws IOException
    {
        int index = 0;

        // scan to see if there is a null terminator within the buffer
        for (int counter = 0; (counter < length) && (buffer[position + counter] != 0); counter++) {
            index++;
        }

        Trace.logInfo(stringTable[0x0006], stringTable[0x0007] + new String (buffer, position, index));
        return new String(buffer, position, index, stringTable[0x0008]);

    }

    /**
     * Reads an array of bytes from a buffer of data
     *
     * @param position where to start in the array
     * @param length number of bytes to copy
     * @param buffer the array of bytes to be read from
     * @return the bytes read
     * @throws IOException IOException
     */
    private byte[] readBytes(int position, int length, byte[] buffer) throws IOException
    {
        Trace.logInfo(stringTable[0x0005], stringTable[0x0004] + length + stringTable[0x0002] + position);
        // buffer overrun check
        if (length > maxFieldLength) {
            Trace.logInfo(stringTable[0x0003], stringTable[0x0001]);
            throw new StreamCorruptedException();
        }

        byte[] data = new byte[length];
        // we are assuming here buffer overruns have already been checked
        System.arraycopy(buffer, position, data, 0, length);

        return data;
    }

    /**
     * Reads bytes from array, converts them to String and removes surrounding whitespace
     * @param buffer Buffer to read bytes from
     * @return The String that has been read
     * @throws IOException
     */
    private String readTrimmedString(byte[] buffer) throws IOException
    {
        String string = new String(buffer, stringTable[0x0000]);

        return string.trim();
    }

    /**
     * Reads the first four bytes of an array as a big-endian integer
     *
     * @param buffer the bytes to be read
     * @return 32 bit integer
     * @throws IOException IOException
     */
    private int readBigEndianInt(byte[] buffer) throws IOException
    {
        return ((buffer[0] & 0xFF) << 24) + ((buffer[1] & 0xFF) << 16) + ((buffer[2] & 0xFF) << 8) + (buffer[3] & 0xFF);
    }

    private static char[] xorEncodeChars(String string) {
        char[] chars = string.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x02;
        }
        return chars;
    }

    private static String xorDecodeString(char[] chars) {
        for (int index = 0, len = chars.length; index < len; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 43;
                    break;
                case 1:
                    key = 112;
                    break;
                case 2:
                    key = 113;
                    break;
                case 3:
                    key = 14;
                    break;
                default:
                    key = 2;
                    break;
            }
            chars[index] ^= key;
        }
        return new String(chars).intern();
    }

    private static final String[] stringTable = {
        xorDecodeString(xorEncodeChars("")),
        xorDecodeString(xorEncodeChars("")),
        xorDecodeString(xorEncodeChars("")),
        xorDecodeString(xorEncodeChars("")),
        xorDecodeString(xorEncodeChars("")),
        xorDecodeString(xorEncodeChars("")),
        xorDecodeString(xorEncodeChars("")),
        xorDecodeString(xorEncodeChars("")),
        xorDecodeString(xorEncodeChars("")),
        xorDecodeString(xorEncodeChars("")),
        xorDecodeString(xorEncodeChars("")),
        xorDecodeString(xorEncodeChars("")),
        xorDecodeString(xorEncodeChars("")),
        xorDecodeString(xorEncodeChars("")),
        xorDecodeString(xorEncodeChars("")),
        xorDecodeString(xorEncodeChars("")),
        xorDecodeString(xorEncodeChars("")),
        xorDecodeString(xorEncodeChars("")),
        xorDecodeString(xorEncodeChars("")),
        xorDecodeString(xorEncodeChars("")),
        xorDecodeString(xorEncodeChars("")),
        xorDecodeString(xorEncodeChars("")),
        xorDecodeString(xorEncodeChars("")),
        xorDecodeString(xorEncodeChars("")),
        xorDecodeString(xorEncodeChars("")),
        xorDecodeString(xorEncodeChars("")),
        xorDecodeString(xorEncodeChars("")),
        xorDecodeString(xorEncodeChars("")),
        xorDecodeString(xorEncodeChars("")),
        xorDecodeString(xorEncodeChars("")),
        xorDecodeString(xorEncodeChars("")),
        xorDecodeString(xorEncodeChars("")),
        xorDecodeString(xorEncodeChars("")),
        xorDecodeString(xorEncodeChars("")),
        xorDecodeString(xorEncodeChars("")),
        xorDecodeString(xorEncodeChars("")),
        xorDecodeString(xorEncodeChars("")),
        xorDecodeString(xorEncodeChars("")),
        xorDecodeString(xorEncodeChars("")),
        xorDecodeString(xorEncodeChars("")),
        xorDecodeString(xorEncodeChars("")),
        xorDecodeString(xorEncodeChars("")),
        xorDecodeString(xorEncodeChars("")),
        xorDecodeString(xorEncodeChars("")),
        xorDecodeString(xorEncodeChars("")),
        xorDecodeString(xorEncodeChars("")),
        xorDecodeString(xorEncodeChars("")),
        xorDecodeString(xorEncodeChars("")),
        xorDecodeString(xorEncodeChars("")),
        xorDecodeString(xorEncodeChars("")),
        xorDecodeString(xorEncodeChars("")),
        xorDecodeString(xorEncodeChars("")),
        xorDecodeString(xorEncodeChars("")),
};

}
