/*
 * Runs a receive thread for one ASMP session that reads framed messages from a DataInputStream and
 * hands them to consumers through a BlockingQueue. Each performTask call reads one frame and
 * checks its start byte, header, length and terminator. It then queues an AsmpRequest built from
 * the body, command ID and sequence, and receiveRequest removes requests from the same queue on
 * the consuming side. A read failure reports the lost connection to the session and usually stops
 * the thread, after which isConnected returns false.
 */
package com.valtarex.protocols.asmp;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionInvalidArgument;
import com.valtarex.lib.exceptions.ExceptionNoValue;
import com.valtarex.lib.util.BlockingQueue;
import com.valtarex.lib.util.ThreadContinuous;
import com.valtarex.protocols.snmp.AsnOctetString;

import java.io.DataInputStream;
import java.util.ResourceBundle;

public class ThreadAsmpRx extends ThreadContinuous
{
  public final static long MSGLOOP_SLEEP_TIME = 5;

  private int sequence = 0;
  /**
   * Shared between this thread, which adds decoded requests, and callers of receiveRequest, which
   * remove them.
   */
  private BlockingQueue queue = new BlockingQueue();
  private DataInputStream input = null;
  
  private boolean connected = false;
  private ThreadAsmpSession session = null;

  static ResourceBundle messageBundle =
    ResourceBundle.getBundle( decodeString(encodedChars("")) );
  
  private static final String[] strings = {
    decodeString(encodedChars("")), //0
    decodeString(encodedChars("")), //1
    decodeString(encodedChars("")), //2
    decodeString(encodedChars("")), //3
    decodeString(encodedChars("")), //4
    decodeString(encodedChars("")), //5
    decodeString(encodedChars("")), //6
    decodeString(encodedChars("")), //7
    decodeString(encodedChars("")), //8
    decodeString(encodedChars("")), //9
    decodeString(encodedChars("")), //10
    decodeString(encodedChars("")), //11
    decodeString(encodedChars("")), //12
    decodeString(encodedChars("")), //13
    decodeString(encodedChars("")), //14
    decodeString(encodedChars("")), //15
    decodeString(encodedChars("")), //16
    decodeString(encodedChars("")), //17
    decodeString(encodedChars("")), //18
    decodeString(encodedChars("")), //19
    decodeString(encodedChars("")), //20
    decodeString(encodedChars("")), //21
    decodeString(encodedChars("")), //22
    decodeString(encodedChars("")), //23
    decodeString(encodedChars("")), //24
    decodeString(encodedChars("")), //25
    decodeString(encodedChars("")), //26
    decodeString(encodedChars("")), //27
    decodeString(encodedChars("")), //28
    decodeString(encodedChars("")), //29
    decodeString(encodedChars("")), //30
    decodeString(encodedChars("")), //31
    decodeString(encodedChars("")), //32
    decodeString(encodedChars("")), //33
    decodeString(encodedChars("")), //34
    decodeString(encodedChars("")), //35
    decodeString(encodedChars("")), //36
    decodeString(encodedChars("")), //37
    decodeString(encodedChars("")), //38
    decodeString(encodedChars("")), //39
    decodeString(encodedChars("")), //40
    decodeString(encodedChars("")), //41
    decodeString(encodedChars("")), //42
    decodeString(encodedChars("")), //43
    decodeString(encodedChars("")), //44
    decodeString(encodedChars("")) //45
  };

  /**
   * The thread name joins a fixed prefix with the session's target address. connected starts true,
   * so the reader counts as live before its first read.
   */
  ThreadAsmpRx(ThreadAsmpSession session, DataInputStream input)
  {
    super(MSGLOOP_SLEEP_TIME);
    Trace.logFine(strings[1], strings[3]);
    setName(strings[2] + session.getTargetAddress().toString() + ""); //$NON-NLS-1$
    this.input = input;
    this.session = session;
    this.connected = true;
  }

  /**
   * Waits for a request to become available in the BlockingQueue
   * <code>queue</code>, then fetches it.
   * 
   * @return The received AsmpRequest object
   * @throws ExceptionNoValue
   */
  AsmpRequest receiveRequest() throws ExceptionNoValue
  {
    try
    {
      // The wait limit of 1000 goes to the queue. An ExceptionInvalidArgument from it is logged
      // and turned into ExceptionNoValue, the only checked exception this method declares.
      return (AsmpRequest) queue.remove(1000L);
    }
    catch(ExceptionInvalidArgument e)
    {
      Trace.logError(strings[0], e.getMessage(), e);
      throw new ExceptionNoValue();
    }
  }

  /**
   * Reads one ASMP message from the input stream and adds it
   * to the queue as an AsmpRequest.
   */
  protected void performTask()
  {
    AsmpRequest request = null;		// The received request
    DataInputStream in = null;		// Raw input stream
    byte[] header;					// Array of 4 bytes to store the header
    byte[] buf;						// Buffer for storing message values
    byte code = 0;
    int commandID = 0;
    int messageLength = 0;			// Length of the message body
    byte terminator = 0x0d;			// The terminator in the message

    try
    {
      Trace.logFine(strings[24], strings[36]);
      in = input;

      // Any other first byte is consumed and dropped without an error log, so a later call starts
      // at the next byte and the reader moves forward until it meets SOH.
      if(in.readByte() != Asmp.SOH)
      {
          return;
      }
      
      Trace.logFine(strings[30], strings[37]);
      
      // read in and verify expected header
      header = new byte[4];
      Trace.logFine(strings[5], strings[14]);
      in.readFully(header, 0, header.length);
      String headerStr = new String( header );
      Trace.logFine(strings[25], strings[6] + headerStr);

      // The comparison ignores case. On a mismatch the four header bytes are already consumed, and
      // the rest of that frame is then scanned for a new SOH.
      if (!headerStr.equalsIgnoreCase(strings[18]))
      {
        Trace.logError(strings[15], strings[12]);
        return;  // header bytes don't match
      }
      else
      {
        Trace.logFine(strings[19], strings[35]);
      }

      // DataInputStream reads big-endian, so the sequence is two bytes in 0 to 65535, the command
      // ID one byte in 0 to 255, and the length a four-byte signed int.
      sequence = in.readUnsignedShort();
      Trace.logFine(strings[28], strings[42] + sequence );

      Trace.logFine(strings[32], strings[16]);
      commandID = in.readUnsignedByte();
      Trace.logFine(strings[21], strings[8] + commandID );

      Trace.logFine(strings[13], strings[9]);
      messageLength = in.readInt();
      
      Trace.logFine(strings[10], strings[40] + messageLength );

      // reject oversized messages
      if (messageLength > Asmp.MAX_SIZE)
      {
        // Only lengths above Asmp.MAX_SIZE are refused here, before the body buffer is allocated.
        Trace.logError(strings[4], strings[41]);
        return;
      }

      Trace.logFine(strings[33], strings[38]);
      
      // read in the entire message
      buf = new byte[messageLength];
      // readFully blocks until the whole body arrives. For a length of 10 the frame is 1 + 4 + 2 +
      // 1 + 4 + 10 + 1 = 23 bytes, counting SOH and terminator.
      in.readFully(buf, 0, buf.length);
      Trace.logFine(strings[27], strings[34]);
      Trace.logFine(strings[39], strings[31]);
      
      // verify last value is the terminator
      code = in.readByte();
      // If the byte after the body is not the carriage return 0x0d, the body is discarded after
      // logging and nothing is queued.
      if (code != terminator)
      {
        Trace.logError(strings[11],
          strings[20] + code );
        return;
      }

      Trace.logFine(strings[22], strings[29]);
      
      // Create an AsmpRequest from the received message and queue it
      request = new AsmpRequest( buf, commandID, sequence );
      
      // The octet string is built only to trace the body as text; the queued request uses buf
      // itself.
      AsnOctetString octetString = new AsnOctetString(buf);
      Trace.logFine(strings[43], strings[17] + octetString.getStringValue());
      queue.add(request);
    }
    // Trace the exceptions for debugging
    catch (Exception e)
    {
      // Every exception, including end of stream, is treated as a lost connection and reported to
      // the session's observer with a localized text from messageBundle.
      Trace.logFine(strings[23], strings[26] + e.getMessage());
      session.notifyObserverConnectionLost(messageBundle.getString(strings[7]));
      // a backward compatible SSL session whose setup is not complete keeps reading
      if (session.isSslConnection()
          && session.isBackwardCompatible()
          && !session.isSessionSetupComplete())
      {
        // Returning here leaves input and connected unchanged and the thread running, so a later
        // call reads again.
        return;
      }

      // stop reading from this connection
      input = null;
      // Clearing the flag and stopping the thread makes isConnected return false from here on.
      this.connected = false;
      stopThread();
    }
  }

  protected void cleanup()
  {
    try
    {
      // Cleanup only traces, and any exception from tracing is ignored so shutdown continues.
      Trace.logFine(strings[44], strings[45]);
    }
    catch(Exception e) { }
  }
  
  /**
   * 
   * @return Returns true while the ThreadAsmpRx is connected. Returns false otherwise. 
   */
  public boolean isConnected()
  {
    return( connected );
  }
  private static char[] encodedChars(String string) {
    char[] chars = string.toCharArray();
    if(chars.length == 1) {
      chars[0] ^= 121;
    }
    return chars;
  }

  private static String decodeString(char[] buf) {
    char[] keys = { 0x41, 0x14, 0x78, 0x17, (char)121 };
    // Same in-place XOR with five repeating keys as the other ASMP classes, followed by interning.
    for(int i = 0, l = buf.length; i < l; ++i) {
      buf[i] ^= keys[i % keys.length];
    }
    return new String(buf).intern();
  }

}
