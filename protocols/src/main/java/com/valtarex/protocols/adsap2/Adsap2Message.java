/*
 * Builds, serializes and parses the messages of a framed binary request/reply protocol, where each
 * message is a command id plus an ordered list of MessageField records. readMessage checks a
 * frame's start byte, magic text, length and end byte, splits the body into fields and passes them
 * to createMessage, which picks the subclass for the command id. toByteArray writes the same
 * layout back, using getRecordLength for the length word. The typed getters find a field by id,
 * convert it through MessageField, and log and throw ExceptionRequestFailed when the field is
 * missing or cannot be converted. All log texts and the magic text come from the static table s,
 * which the static block fills when the class loads.
 */
package com.valtarex.protocols.adsap2;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionNotSupported;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Base message type: subclasses are only made through the protected constructor, and readMessage
 * reaches them through createMessage.
 */
public class Adsap2Message implements InterfaceAdsap2 {

   private int m_commandId = 0;
   /**
    * Fields in wire order, read and written in this order. The constructor never leaves this null,
    * so later methods skip null checks.
    */
   private Vector m_fields = null;
   /**
    * Global mutable flag shared by all threads. In this class its only effect is to add one extra
    * info log entry after readMessage parses a non-empty body.
    */
   public static boolean breakAfterFirst = false;
   /**
    * Texts indexed by position, used for log entries and, at indexes 2 and 34, for the frame magic
    * written and expected.
    */
   private static final String[] s = new String[79];

   /**
    * A null list is replaced by an empty Vector, so a message with no fields serializes with
    * length 0 and no terminator byte.
    */
   protected Adsap2Message(int commandId, Vector fields) {
      m_commandId = commandId;
      m_fields = fields;
      if (m_fields == null)
         m_fields = new Vector();
   }

   public int getCommandId() {
      return m_commandId;
   }

   /**
    * Length of the body between the length word and the final byte 13, matching what toByteArray
    * writes after getRecordLength.
    */
   public int getRecordLength() {
      int recordLength = 0;
      Enumeration fieldEnumeration = m_fields.elements();
      while (fieldEnumeration.hasMoreElements()) {
         MessageField field = (MessageField) fieldEnumeration.nextElement();
         // Each field costs 1 id byte, 2 length bytes and its data. For example, fields with 4 and
         // 10 data bytes give 7 + 13 = 20.
         recordLength += 1 + 2 + field.getFieldData().length;
      }
      // Adds the 255 terminator byte, so the example gives 21. Each field adds at least 3, so this
      // runs exactly when toByteArray writes that byte.
      if (recordLength != 0)
         recordLength += 1;
      return recordLength;
   }

   public boolean isFieldAvailable(int fieldId) {
      Enumeration fieldEnumeration = m_fields.elements();
      while (fieldEnumeration.hasMoreElements()) {
         MessageField field = (MessageField) fieldEnumeration.nextElement();
         if (field.getFieldId() == fieldId)
            return true;
      }
      return false;
   }

   public int getNumberOfFields() {
      return m_fields.size();
   }

   /**
    * Linear scan that returns the first field with the id. With duplicate ids, all getters see
    * only the earliest one, and null means no field has that id.
    */
   private MessageField findField(int fieldId) {
      Enumeration fieldEnumeration = m_fields.elements();
      while (fieldEnumeration.hasMoreElements()) {
         MessageField field = (MessageField) fieldEnumeration.nextElement();
         if (field.getFieldId() == fieldId)
            return field;
      }
      return null;
   }

   /**
    * Same two-step pattern as the other getters: a missing field and a field MessageField cannot
    * turn into the type each log an error and throw ExceptionRequestFailed, so callers never get
    * null.
    */
   public int getFieldDataShort(int fieldId) throws ExceptionRequestFailed {
      MessageField field = findField(fieldId);
      if (field == null) {
         Trace.logError(s[60], s[58] + fieldId);
         throw new ExceptionRequestFailed();
      }
      Short shortData = field.getShort();
      if (shortData == null) {
         Trace.logError(s[59], s[57]);
         throw new ExceptionRequestFailed();
      }
      return shortData.intValue();
   }

   public long getFieldDataLong(int fieldId) throws ExceptionRequestFailed {
      MessageField field = findField(fieldId);
      if (field == null) {
         Trace.logError(s[78], s[77] + fieldId);
         throw new ExceptionRequestFailed();
      }
      Long longData = field.getLong();
      if (longData == null) {
         Trace.logError(s[76], s[75]);
         throw new ExceptionRequestFailed();
      }
      return longData.longValue();
   }

   /**
    * Widens the Byte returned by MessageField, so the result keeps its sign.
    */
   public int getFieldDataByte(int fieldId) throws ExceptionRequestFailed {
      MessageField field = findField(fieldId);
      if (field == null) {
         Trace.logError(s[65], s[68] + fieldId);
         throw new ExceptionRequestFailed();
      }
      Byte byteData = field.getByte();
      if (byteData == null) {
         Trace.logError(s[66], s[67]);
         throw new ExceptionRequestFailed();
      }
      return byteData.intValue();
   }

   public String getFieldDataUTF(int fieldId) throws ExceptionRequestFailed {
      MessageField field = findField(fieldId);
      if (field == null) {
         Trace.logError(s[71], s[73] + fieldId);
         throw new ExceptionRequestFailed();
      }
      String string = field.getUTF();
      if (string == null) {
         Trace.logError(s[74], s[72]);
         throw new ExceptionRequestFailed();
      }
      return string;
   }

   public X509Certificate getFieldDataX509Cert(int fieldId) throws ExceptionRequestFailed {
      MessageField field = findField(fieldId);
      if (field == null) {
         Trace.logError(s[63], s[62] + fieldId);
         throw new ExceptionRequestFailed();
      }
      X509Certificate x509Cert = field.getX509Cert();
      if (x509Cert == null) {
         Trace.logError(s[64], s[61]);
         throw new ExceptionRequestFailed();
      }
      return x509Cert;
   }

   public PublicKey getFieldDataPublicKey(int fieldId) throws ExceptionRequestFailed {
      MessageField field = findField(fieldId);
      if (field == null) {
         Trace.logError(s[51], s[52] + fieldId);
         throw new ExceptionRequestFailed();
      }
      PublicKey rsaPublicKey = field.getRSAPublicKey();
      if (rsaPublicKey == null) {
         Trace.logError(s[50], s[49]);
         throw new ExceptionRequestFailed();
      }
      return rsaPublicKey;
   }

   public PrivateKey getFieldDataPrivateKey(int fieldId) throws ExceptionRequestFailed {
      MessageField field = findField(fieldId);
      if (field == null) {
         Trace.logError(s[56], s[53] + fieldId);
         throw new ExceptionRequestFailed();
      }
      PrivateKey privateKey = field.getPrivateKey();
      if (privateKey == null) {
         Trace.logError(s[55], s[54]);
         throw new ExceptionRequestFailed();
      }
      return privateKey;
   }

   /**
    * The base version logs and rejects every reply.
    */
   public boolean isReplyValid(Adsap2Message replyMessage) {
      Trace.logInfo(s[46], s[45]);
      return false;
   }

   /**
    * The base version logs and accepts every message.
    */
   public boolean isValid() {
      Trace.logInfo(s[47], s[48]);
      return true;
   }

   /**
    * Returns null instead of throwing if any write fails.
    */
   public byte[] toByteArray() {
      ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
      DataOutputStream dataOutputStream = new DataOutputStream(byteStream);

      try {
         // Start byte that readMessage requires first.
         dataOutputStream.writeByte(1);
         dataOutputStream.writeBytes(s[2]);
         // Only the low 8 bits are written, and readMessage reads this byte unsigned, so only ids
         // 0 to 255 come back unchanged.
         dataOutputStream.writeByte(getCommandId());
         // The 4-byte length word that readMessage limits to 0 through 8192.
         dataOutputStream.writeInt(getRecordLength());
         Enumeration fieldEnumeration = m_fields.elements();
         while (fieldEnumeration.hasMoreElements()) {
            MessageField field = (MessageField) fieldEnumeration.nextElement();
            dataOutputStream.writeByte(field.getFieldId());
            // A 16-bit length. readMessage reads it back unsigned, so field data longer than 65535
            // bytes would not parse back to the same field.
            dataOutputStream.writeShort(field.getFieldData().length);
            dataOutputStream.write(field.getFieldData());
         }
         // Written only when there are fields, matching the extra 1 in getRecordLength.
         if (m_fields.size() > 0)
            dataOutputStream.writeByte(255);
         // End byte that readMessage checks after reading the body.
         dataOutputStream.writeByte(13);
      } catch (IOException e) {
         Trace.logError(s[0], s[1], e);
         return null;
      }

      return byteStream.toByteArray();
   }

   /**
    * Maps a command id to its message class. Ids 1 to 4 build requests and 129 to 132 build
    * replies. Any other id is logged and refused with ExceptionNotSupported.
    */
   private static Adsap2Message createMessage(int commandId, Vector fields) throws ExceptionNotSupported {

      switch (commandId) {
      case 1:
         return new Adsap2SetCertificatesRequest(fields);
      case 2:
         return new Adsap2ClearCertificatesRequest(fields);
      case 3:
         return new Adsap2PreauthorizeRequest(fields);
      case 4:
         return new Adsap2AuthorizeRequest(fields);

      // Both ids share one reply class, which keeps the id it was given.
      case 129:
      case 130:
         return new Adsap2StatusReply(commandId, fields);

      case 131:
         return new Adsap2PreauthorizeReply(fields);
      case 132:
         return new Adsap2AuthorizeReply(fields);
      }

      Trace.logError(s[70], s[69] + commandId);
      throw new ExceptionNotSupported();
   }

   /**
    * Reads one whole frame from the stream, blocking until it arrives. A stream that ends early
    * makes readFully throw EOFException, which goes up as IOException, and any field check that
    * fails throws ExceptionRequestFailed.
    */
   public static Adsap2Message readMessage(DataInputStream dataInputStream) throws ExceptionRequestFailed, IOException {
      int dataLength = 0;
      byte[] data = null;
      int commandId = 0;
      Vector fields = new Vector();
      DataInputStream fieldDataStream = null;

      Trace.logInfo(s[18], s[26]);
      try {
         Trace.logInfo(s[14], s[43]);
         byte marker = dataInputStream.readByte();

         if (marker != 1) {
            Trace.logError(s[39], s[20] + marker);
            throw new ExceptionRequestFailed();
         }

         Trace.logInfo(s[17], s[35]);
         // The magic text is read as exactly 6 bytes and turned into a String with the platform
         // default charset before the case-insensitive compare.
         data = new byte[6];
         dataInputStream.readFully(data, 0, 6);
         String magic = new String(data);

         Trace.logInfo(s[10], s[6] + magic);
         if (!magic.equalsIgnoreCase(s[34])) {
            Trace.logError(s[31], s[16]);
            throw new ExceptionRequestFailed();
         }

         Trace.logInfo(s[36], s[12]);
         // Read unsigned, so the id passed to createMessage is always 0 to 255.
         commandId = dataInputStream.readUnsignedByte();
         Trace.logInfo(s[23], s[27] + commandId);

         Trace.logInfo(s[13], s[40]);
         dataLength = dataInputStream.readInt();
         Trace.logInfo(s[29], s[5] + dataLength);
         // Negative or oversized lengths are refused before the buffer is allocated, so a bad
         // length word cannot force a huge array.
         if (dataLength < 0 || dataLength > 8192) {
            Trace.logError(s[15], s[42]);
            throw new ExceptionRequestFailed();
         }

         Trace.logInfo(s[44], s[25]);
         data = new byte[dataLength];
         // The whole body is read before the end byte is checked, so a frame is only parsed after
         // it fully arrives.
         dataInputStream.readFully(data, 0, dataLength);

         Trace.logInfo(s[9], s[7]);
         Trace.logInfo(s[37], s[28]);
         marker = dataInputStream.readByte();
         if (marker != 13) {
            Trace.logError(s[32], s[30] + marker);
            throw new ExceptionRequestFailed();
         }

         Trace.logInfo(s[4], s[19]);
         if (dataLength > 0) {
            Trace.logInfo(s[24], s[33]);
            fieldDataStream = new DataInputStream(new ByteArrayInputStream(data));
            // Loops while more than one byte is left, which stops before the single trailing byte.
            // With the 21-byte example body, the fields take 7 and then 13 bytes, leaving 1, and
            // the loop ends. That last byte is not checked. A field whose length runs past the
            // body throws EOFException.
            while (fieldDataStream.available() > 1) {
               int fieldId = fieldDataStream.readUnsignedByte();
               int fieldLength = fieldDataStream.readUnsignedShort();
               Trace.logInfo(s[41], s[21] + fieldId + s[11] + fieldLength);
               byte[] fieldData = new byte[fieldLength];
               fieldDataStream.readFully(fieldData, 0, fieldLength);
               fields.add(new MessageField(fieldId, fieldData));
            }
            if (breakAfterFirst)
               Trace.logInfo(s[8], s[22]);
         } else {
            Trace.logInfo(s[8], s[22]);
         }

         // An unknown command id is turned into ExceptionRequestFailed by the catch below, so
         // callers see one failure type.
         return createMessage(commandId, fields);
      } catch (ExceptionNotSupported e) {
         Trace.logError(s[3], s[38], e);
         throw new ExceptionRequestFailed();
      }
   }



static {
   // Runs when the class loads, before any method can read s, and fills each entry by passing a
   // literal through toCharArray and then decodeString.
   s[0] = decodeString(toCharArray(""));
   s[1] = decodeString(toCharArray(""));
   s[2] = decodeString(toCharArray(""));
   s[3] = decodeString(toCharArray(""));
   s[4] = decodeString(toCharArray(""));
   s[5] = decodeString(toCharArray(""));
   s[6] = decodeString(toCharArray(""));
   s[7] = decodeString(toCharArray(""));
   s[8] = decodeString(toCharArray(""));
   s[9] = decodeString(toCharArray(""));
   s[10] = decodeString(toCharArray(""));
   s[11] = decodeString(toCharArray(""));
   s[12] = decodeString(toCharArray(""));
   s[13] = decodeString(toCharArray(""));
   s[14] = decodeString(toCharArray(""));
   s[15] = decodeString(toCharArray(""));
   s[16] = decodeString(toCharArray(""));
   s[17] = decodeString(toCharArray(""));
   s[18] = decodeString(toCharArray(""));
   s[19] = decodeString(toCharArray(""));
   s[20] = decodeString(toCharArray(""));
   s[21] = decodeString(toCharArray(""));
   s[22] = decodeString(toCharArray(""));
   s[23] = decodeString(toCharArray(""));
   s[24] = decodeString(toCharArray(""));
   s[25] = decodeString(toCharArray(""));
   s[26] = decodeString(toCharArray(""));
   s[27] = decodeString(toCharArray(""));
   s[28] = decodeString(toCharArray(""));
   s[29] = decodeString(toCharArray(""));
   s[30] = decodeString(toCharArray(""));
   s[31] = decodeString(toCharArray(""));
   s[32] = decodeString(toCharArray(""));
   s[33] = decodeString(toCharArray(""));
   s[34] = decodeString(toCharArray(""));
   s[35] = decodeString(toCharArray(""));
   s[36] = decodeString(toCharArray(""));
   s[37] = decodeString(toCharArray(""));
   s[38] = decodeString(toCharArray(""));
   s[39] = decodeString(toCharArray(""));
   s[40] = decodeString(toCharArray(""));
   s[41] = decodeString(toCharArray(""));
   s[42] = decodeString(toCharArray(""));
   s[43] = decodeString(toCharArray(""));
   s[44] = decodeString(toCharArray(""));
   s[45] = decodeString(toCharArray(""));
   s[46] = decodeString(toCharArray(""));
   s[47] = decodeString(toCharArray(""));
   s[48] = decodeString(toCharArray(""));
   s[49] = decodeString(toCharArray(""));
   s[50] = decodeString(toCharArray(""));
   s[51] = decodeString(toCharArray(""));
   s[52] = decodeString(toCharArray(""));
   s[53] = decodeString(toCharArray(""));
   s[54] = decodeString(toCharArray(""));
   s[55] = decodeString(toCharArray(""));
   s[56] = decodeString(toCharArray(""));
   s[57] = decodeString(toCharArray(""));
   s[58] = decodeString(toCharArray(""));
   s[59] = decodeString(toCharArray(""));
   s[60] = decodeString(toCharArray(""));
   s[61] = decodeString(toCharArray(""));
   s[62] = decodeString(toCharArray(""));
   s[63] = decodeString(toCharArray(""));
   s[64] = decodeString(toCharArray(""));
   s[65] = decodeString(toCharArray(""));
   s[66] = decodeString(toCharArray(""));
   s[67] = decodeString(toCharArray(""));
   s[68] = decodeString(toCharArray(""));
   s[69] = decodeString(toCharArray(""));
   s[70] = decodeString(toCharArray(""));
   s[71] = decodeString(toCharArray(""));
   s[72] = decodeString(toCharArray(""));
   s[73] = decodeString(toCharArray(""));
   s[74] = decodeString(toCharArray(""));
   s[75] = decodeString(toCharArray(""));
   s[76] = decodeString(toCharArray(""));
   s[77] = decodeString(toCharArray(""));
   s[78] = decodeString(toCharArray(""));
}

/**
 * Only a one-character input changes: its character is XORed with 0x7F. Longer inputs come back as
 * plain character arrays.
 */
private static char[] toCharArray(String s)
{
   char[] rc = s.toCharArray();
   if (rc.length == 1) {
      rc[0] = (char)(rc[0]^0x7F);
   }
   return rc;
}

/**
 * Changes the array in place and builds the String from it, so the caller's array is overwritten.
 */
private static String decodeString(char[] s)
{
   for (int i = 0, len = s.length; i < len; ++i) {
      int v = 0;
      // The XOR value repeats every 5 characters, chosen by index modulo 5. For example,
      // characters 0 and 5 use 0x6E, and 4 and 9 use 0x7F.
      switch (i % 5) {
         case 0: v = 0x6E; break;
         case 1: v = 0x61; break;
         case 2: v = 0x08; break;
         case 3: v = 0x51; break;
         default: v = 0x7F; break;
      }
      s[i] = (char)(s[i] ^ v);
   }
   // Interning lets equal results share one String instance.
   return new String(s).intern();
}
}
