/*
 * Passes each write to a wrapped target stream and, when Trace reports the stream as logged for
 * the given context, copies the same bytes into a file named from that stream and context. The
 * file is opened once in the constructor. A failure while writing the file is reported through
 * Trace, and the file is then closed and dropped, so later writes go to the target alone. Closing
 * closes the target first and the file second, even when closing the target throws. Labels and
 * messages for Trace come from a static table built when the class loads.
 */
package com.valtarex.lib.debug;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class TraceOutputStream extends java.io.OutputStream
{
    /**
     * Receives each write before the log file does; if the target throws, the exception reaches
     * the caller and that call writes nothing to the log file.
     */
    OutputStream target = null;
    /**
     * Non-null only while the copy file is open; every failure path closes it and sets it to null,
     * and each write and close checks it.
     */
    java.io.FileOutputStream logFile = null;
    String logFileName;
    /**
     * Message texts for the Trace calls, used by index in no particular order, so an index must
     * stay matched to its call site when entries change.
     */
    private static final String[] strings = {
        charsToString(stringToChars("")),
        charsToString(stringToChars("")),
        charsToString(stringToChars("")),
        charsToString(stringToChars("")),
        charsToString(stringToChars("")),
        charsToString(stringToChars("")),
        charsToString(stringToChars("")),
        charsToString(stringToChars("")),
        charsToString(stringToChars("")),
        charsToString(stringToChars("")),
        charsToString(stringToChars("")),
        charsToString(stringToChars("")),
        charsToString(stringToChars("")),
        charsToString(stringToChars("")),
        charsToString(stringToChars("")),
        charsToString(stringToChars("")),
        charsToString(stringToChars("")),
        charsToString(stringToChars("")),
        charsToString(stringToChars("")),
        charsToString(stringToChars("")),
        charsToString(stringToChars("")),
        charsToString(stringToChars("")),
        charsToString(stringToChars("")),
        charsToString(stringToChars("")),
        charsToString(stringToChars("")),
        charsToString(stringToChars("")),
        charsToString(stringToChars("")),
        charsToString(stringToChars("")),
        charsToString(stringToChars("")),
        charsToString(stringToChars("")),
        charsToString(stringToChars(""))
    };
    public TraceOutputStream(String stream, Object context, OutputStream target)
    {
        this.target = target;
        // file logged
        if (Trace.isStreamLogged(stream, context) == true)
        {
            // The file name is the full stream name from Trace plus a fixed suffix taken from the
            // table.
            logFileName = Trace.getFullStreamName(stream, context) + strings[30];
            try
            {
                // FileOutputStream creates or truncates the file; if it throws, logFile stays null
                // and this instance only forwards to target.
                logFile = new java.io.FileOutputStream(logFileName);
                Trace.logInfo(strings[28], strings[26] + logFileName);
            }
            catch (java.io.IOException ex)
            {
                Trace.logError(strings[27], strings[29] + logFileName, ex);
            }
        }
    }
    @Override
    public void flush() throws IOException
    {
        target.flush();
    }
    @Override
    public void close() throws java.io.IOException
    {
        // If closing the target throws anything, the log file is still closed and the same
        // Throwable is rethrown, so the file handle is not left open.
        try
        {
            target.close();
        }
        catch (java.lang.Throwable error)
        {
            if (logFile != null)
            {
                try
                {
                    logFile.close();
                    logFile = null;
                    Trace.logInfo(strings[12], strings[8] + logFileName);
                }
                catch (java.io.IOException ex)
                {
                    Trace.logError(strings[11], strings[13] + logFileName, ex);
                }
            }
            throw error;
        }
        // On the normal path the log file is closed after the target, and a failure here is only
        // logged, never thrown to the caller.
        if (logFile != null)
        {
            try
            {
                logFile.close();
                logFile = null;
                Trace.logInfo(strings[9], strings[7] + logFileName);
            }
            catch (java.io.IOException ex)
            {
                Trace.logError(strings[6], strings[10] + logFileName, ex);
            }
        }
    }
    @Override
    public void write(int c) throws IOException
    {
        target.write(c);
        if (logFile != null)
        {
            try
            {
                logFile.write(c);
            }
            catch (java.io.IOException ex)
            {
                // A failed copy never reaches the caller; after logging it, the file is closed and
                // dropped so the target keeps receiving data.
                Trace.logError(strings[18], strings[19] + logFileName, ex);
                // close the log file
                try
                {
                    logFile.close();
                    logFile = null;
                    Trace.logInfo(strings[17], strings[14] + logFileName);
                }
                catch (java.io.IOException eex)
                {
                    Trace.logError(strings[16], strings[15] + logFileName, eex);
                }
            }
        }
    }
    @Override
    public void write(byte[] b) throws java.io.IOException
    {
        target.write(b);
        if (logFile != null)
        {
            try
            {
                logFile.write(b);
            }
            catch (java.io.IOException ex)
            {
                Trace.logError(strings[24], strings[21] + logFileName, ex);
                // close the log file
                try
                {
                    logFile.close();
                    logFile = null;
                    Trace.logInfo(strings[25], strings[20] + logFileName);
                }
                catch (java.io.IOException eex)
                {
                    Trace.logError(strings[23], strings[22] + logFileName, eex);
                }
            }
        }
    }
    @Override
    public void write(byte[] b, int off, int len) throws java.io.IOException
    {
        // Example: off 2 and len 3 write b[2], b[3] and b[4] to the target, then the same three
        // bytes to the log file.
        target.write(b, off, len);
        if (logFile != null)
        {
            try
            {
                logFile.write(b, off, len);
            }
            catch (java.io.IOException ex)
            {
                Trace.logError(strings[0], strings[3] + logFileName, ex);
                // close the log file
                try
                {
                    logFile.close();
                    logFile = null;
                    Trace.logInfo(strings[2], strings[4] + logFileName);
                }
                catch (java.io.IOException eex)
                {
                    Trace.logError(strings[5], strings[1] + logFileName, eex);
                }
            }
        }
    }
   /**
    * Only a one-character input has that character XORed with a fixed value; longer or empty input
    * comes back as its unchanged char array.
    */
   private static char[] stringToChars( String source )
   {
      char[] ch   = source.toCharArray();
      if (ch.length == 1)  ch[0] = (char)( ch[0]^105 );
      return ch;
   }

   private static String charsToString( char[] chars )
   {
      // Each char is XORed in place with a value picked by its index modulo 5, and the result is
      // interned so equal entries share one String.
      for (int i=0, len=chars.length; i<len; i++)
      {
         chars[i] = (char)( chars[i]^( ( i%5==0)?81:( ( i%5==1)?58:( ( i%5==2)?18:( ( i%5==3)?103:105 ) ) ) ) );
      }
      return (new String( chars )).intern();
   }
}
