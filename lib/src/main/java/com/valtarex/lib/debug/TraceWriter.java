/*
 * Wraps a target Writer and, when Trace reports the stream as logged for the given context, copies
 * every character written into a file whose name Trace builds from that stream and context. Each
 * write overload sends the data to the target first and then, while the file is open, to the file.
 * A failure on the file side is logged through Trace and ends copying for the rest of this
 * writer's life, because the file is closed and its field set to null. Closing handles the target
 * before the file and closes the file even when the target throws. Every text handed to Trace is
 * taken by index from a static table built at class load.
 */
package com.valtarex.lib.debug;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

public class TraceWriter extends Writer
{
    /**
     * All output goes here first; exceptions from it propagate to the caller, and the copy for
     * that call is then skipped.
     */
    Writer target = null;
    /**
     * Open copy file, or null when the stream is not logged, the file could not be created, or a
     * write or close on it already failed.
     */
    FileWriter logFile = null;
    /**
     * Null when the stream is not logged; it is only appended to Trace messages.
     */
    String logFileName;
    /**
     * Texts for the Trace calls, referenced by index; indices are scattered across methods, so
     * inserting or removing an entry shifts every later call site.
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
    public TraceWriter( String stream, Object context, Writer target )
    {
        this.target = target;
        // file logged
        if ( Trace.isStreamLogged( stream, context ) == true )
        {
            // The name is the full stream name returned by Trace with a fixed suffix from the
            // table appended.
            logFileName = Trace.getFullStreamName( stream, context ) + strings[14];
            try
            {
                // FileWriter creates or truncates the file and encodes with the platform default
                // charset, so the copy's bytes can differ from what the target produces.
                logFile = new FileWriter( logFileName );
                Trace.logInfo( strings[18], strings[15] + logFileName );
            }
            catch (java.io.IOException ex)
            {
                Trace.logError( strings[16], strings[17] + logFileName, ex );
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
        // If the target's close throws, the log file is closed before the same Throwable is
        // rethrown, so a failing target never leaves the copy file open.
        try
        {
            target.close();
        }
        catch (java.lang.Throwable e)
        {
            if (logFile != null)
            {
                try
                {
                    logFile.close();
                    logFile = null;
                    Trace.logInfo(strings[8], strings[13] + logFileName);
                }
                catch (java.io.IOException ex)
                {
                    Trace.logError(strings[10], strings[7] + logFileName, ex);
                }
            }
            throw e;
        }
        // Normal path: the file is closed after the target, and an IOException here is logged
        // rather than thrown.
        if (logFile != null)
        {
            try
            {
                logFile.close();
                logFile = null;
                Trace.logInfo(strings[11], strings[12] + logFileName);
            }
            catch (java.io.IOException ex)
            {
                Trace.logError(strings[6], strings[9] + logFileName, ex);
            }
        }
    }
    @Override
    public void write(int c) throws IOException
    {
        // The int is written as a single character; the target sees it before the copy does.
        target.write(c);
        if (logFile != null)
        {
            try
            {
                logFile.write(c);
            }
            catch (java.io.IOException ex)
            {
                // The copy failure is swallowed; the file is closed and nulled so later writes
                // skip it, and a second failure while closing is logged as well.
                Trace.logError(strings[28], strings[25] + logFileName, ex);
                // close the log file
                try
                {
                    logFile.close();
                    logFile = null;
                    Trace.logInfo(strings[27], strings[29] + logFileName);
                }
                catch (java.io.IOException eex)
                {
                    Trace.logError(strings[26], strings[30] + logFileName, eex);
                }
            }
        }
    }
    @Override
    public void write(char[] b) throws java.io.IOException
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
                Trace.logError(strings[3], strings[4] + logFileName, ex);
                // close the log file
                try
                {
                    logFile.close();
                    logFile = null;
                    Trace.logInfo(strings[5], strings[1] + logFileName);
                }
                catch (java.io.IOException eex)
                {
                    Trace.logError(strings[2], strings[0] + logFileName, eex);
                }
            }
        }
    }
    @Override
    public void write(char[] b, int off, int len) throws java.io.IOException
    {
        // Example: off 1 and len 4 on a char array write elements 1 to 4 to the target and then
        // the same four chars to the file.
        target.write(b, off, len);
        if (logFile != null)
        {
            try
            {
                logFile.write(b, off, len);
            }
            catch (java.io.IOException ex)
            {
                Trace.logError(strings[24], strings[19] + logFileName, ex);
                // close the log file
                try
                {
                    logFile.close();
                    logFile = null;
                    Trace.logInfo(strings[20], strings[21] + logFileName);
                }
                catch (java.io.IOException eex)
                {
                    Trace.logError(strings[23], strings[22] + logFileName, eex);
                }
            }
        }
    }
    @Override
    public void write(String s) throws java.io.IOException
    {
        // Whole-string writes follow the same order; a string rejected by the target is never
        // copied.
        target.write(s);
        if (logFile != null)
        {
            try
            {
                logFile.write(s);
            }
            catch (java.io.IOException ex)
            {
                Trace.logError(strings[31], strings[35] + logFileName, ex);
                // close the log file
                try
                {
                    logFile.close();
                    logFile = null;
                    Trace.logInfo(strings[33], strings[34] + logFileName);
                }
                catch (java.io.IOException eex)
                {
                    Trace.logError(strings[32], strings[36] + logFileName, eex);
                }
            }
        }
    }
    @Override
    public void write(String s, int off, int len) throws java.io.IOException
    {
        // Example: for "abcdef" with off 2 and len 3, "cde" goes to the target and then to the
        // file.
        target.write(s, off, len);
        if (logFile != null)
        {
            try
            {
                logFile.write(s, off, len);
            }
            catch (java.io.IOException ex)
            {
                Trace.logError(strings[41], strings[42] + logFileName, ex);
                // close the log file
                try
                {
                    logFile.close();
                    logFile = null;
                    Trace.logError(strings[40], strings[38] + logFileName);
                }
                catch (java.io.IOException eex)
                {
                    Trace.logError(strings[39], strings[37] + logFileName, eex);
                }
            }
        }
    }
   /**
    * Only a one-character input has that character XORed with a fixed value; any other length
    * passes through as its char array unchanged.
    */
   private static char[] stringToChars( String source )
   {
      char[] ch   = source.toCharArray();
      if (ch.length == 1)  ch[0] = (char)( ch[0]^108 );
      return ch;
   }

   private static String charsToString( char[] chars )
   {
      // Each char is XORed in place with a value chosen by its index modulo 5; the array comes
      // fresh from toCharArray, and the resulting String is interned.
      for (int i=0, len=chars.length; i<len; i++)
      {
         chars[i] = (char)( chars[i]^( ( i%5==0)?6:( ( i%5==1)?105:( ( i%5==2)?76:( ( i%5==3)?95:108 ) ) ) ) );
      }
      return (new String( chars )).intern();
   }
}
