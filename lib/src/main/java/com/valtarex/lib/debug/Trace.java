package com.valtarex.lib.debug;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class Trace
{
    /**
     * Holds destination information
     */
    private static TraceDestination destination = new TraceDestination();

    /**
     * Hold message format information
     */
    private static TraceFormat format = new TraceFormat();

    /**
     * Holds log levels information
     */
    private static TraceLevel level = new TraceLevel();

    /**
     * Holds filter information
     */
    private static TraceFilter filter = new TraceFilter();

    /**
     * Stream used as console output for the trace messages
     */
    private static PrintWriter consoleWriter = null;

    /**
     * Stream used as file output for the trace messages
     */
    private static PrintWriter fileWriter = null;

    /**
     * Date format object used to include a date in the trace message
     */
    private static SimpleDateFormat dateFormat = null;

    /**
     * Time format object used to include a time in the trace message
     */
    private static SimpleDateFormat timeFormat = null;

    /**
     * Ready to use regular expression pattern used to select logged streams
     */
    private static Pattern filterPattern = null;

    /**
     * Date format object used to build full stream names
     */
    private static SimpleDateFormat fileNameFormat = new SimpleDateFormat(decode(encode("")));
    
    /**
     * Number of bytes in one unit of fileSizeLimit
     */
    private static int fileSizeUnit = 1000000;

    /**
     * File size limit. The unit of measure for this number is fileSizeUnit.
     */
    private static int fileSizeLimit = 0;

    private static int maxFileIndex = 0;

    private static int fileIndex = 0;

    private static String logFilePrefix = decode(encode(""));

    private static File currentFile = null;

    public static boolean enabled;

    private static final String strings[] = 
        {decode(encode("")), decode(encode("")), decode(encode("")),
         decode(encode("")), decode(encode("")), decode(encode("")),
         decode(encode("")), decode(encode("")), decode(encode("")),
         decode(encode("")), decode(encode("")), decode(encode("")), 
         decode(encode("")), decode(encode("")), decode(encode("")), 
         decode(encode("")), decode(encode("")), decode(encode("")),
         decode(encode("")), decode(encode("")), decode(encode("")), 
         decode(encode("")), decode(encode("")), decode(encode("")), 
         decode(encode("")), decode(encode("")), decode(encode("")),
         decode(encode("")), decode(encode("")), decode(encode("")), 
         decode(encode("")),
         decode(encode("")), decode(encode("")),
         decode(encode("")), decode(encode("")),
         decode(encode("")), decode(encode("")),
         decode(encode("")), decode(encode("")),
         decode(encode("")),
         decode(encode("")), decode(encode("")),
         decode(encode("")), decode(encode("")),
         decode(encode("")), decode(encode("")),
         decode(encode("")), decode(encode("")), 
         decode(encode("")), decode(encode("")),
         decode(encode("")),
         decode(encode("")),
         decode(encode("")), decode(encode("")),
         decode(encode("")), decode(encode("")),
         decode(encode("")), decode(encode("")),
         decode(encode("")), decode(encode("")),
         decode(encode("")), decode(encode("")), decode(encode("")),
         decode(encode("")), decode(encode("")),
         decode(encode("")),
         decode(encode("")), decode(encode("")),
         decode(encode("")), decode(encode("")),
         decode(encode("")), decode(encode("")), decode(encode("")),
         decode(encode("")), decode(encode("")),
         decode(encode("")), decode(encode("")), 
         decode(encode("")), decode(encode("")),
         decode(encode("")), decode(encode("")),
         decode(encode("")), decode(encode("")),
         decode(encode("")), decode(encode("")),
         decode(encode("")), decode(encode("")),
         decode(encode("")), decode(encode(""))
        };

    /**
     * Start the trace with the given properties.  If the properties argument
     * is null, a default properties file is loaded.
     *
     * @param configProperties 
     * The Properties object that contains the information about the trace format and destination.
     */
    public static void startLogging(String logFilename, Properties configProperties)
    {
        try
        {
            Boolean logToConsole;
            boolean filterEnabled;
            boolean filterExclusive;
            String s;

            stopLogging();

            if(configProperties == null)
            {
                try (FileInputStream fs = new FileInputStream(new File(strings[38])))
                {
                    configProperties = new Properties();
                    configProperties.load(fs);
                }
                catch(Exception e)
                {
                    //do nothing
                    return;
                }
            }

            // Obtain the trace properties
            // Write to console
            logToConsole = new Boolean(configProperties.getProperty(strings[53], strings[55]).trim());
            destination.enableConsoleOutput(logToConsole);

            // Write to file.
            Boolean logToFile = new Boolean(configProperties.getProperty(strings[61], strings[79]).trim());

            // Append or overwrite the current file.
            Boolean append = new Boolean(configProperties.getProperty(strings[40], strings[41]).trim());

            destination.enableFileOutput(logToFile, append);

            // Enable log levels
            Boolean infoEnabled = new Boolean(configProperties.getProperty(strings[75], strings[71]).trim());
            level.enableInfo(infoEnabled);

            Boolean fineEnabled = new Boolean(configProperties.getProperty(strings[80], strings[16]).trim());
            level.enableFine(fineEnabled);

            Boolean errorEnabled = new Boolean(configProperties.getProperty(strings[56], strings[76]).trim());
            level.enableError(errorEnabled);

            Boolean stackEnabled = new Boolean(configProperties.getProperty(strings[47], strings[33]).trim());
            level.enableStackTrace(stackEnabled);

            s = configProperties.getProperty(strings[43], "").trim();
            if (s == null || s.length() == 0)
            {
                s = "";
            }
            fileSizeLimit = Integer.valueOf(s).intValue();

            s = configProperties.getProperty(strings[66], "").trim();
            if (s == null || s.length() == 0)
            {
                s = "";
            }
            maxFileIndex = Integer.valueOf(s).intValue();

            Boolean assertEnabled = new Boolean(configProperties.getProperty(strings[63], strings[54]).trim());
            com.valtarex.lib.debug.Assert.setEnabled(assertEnabled);

            // Format
            String fieldsFormat = configProperties.getProperty(strings[69], strings[51]).trim();
            // Context width
            String cwStr = configProperties.getProperty(strings[42], "").trim();
            try
            {
                format.setContextWidth(Integer.parseInt(cwStr));
            }
            catch(Exception ex)
            {
            }
            if (fieldsFormat.indexOf(strings[72]) != -1)
            {
                format.enableDate(true);
            }
            else
            {
                format.enableDate(false);
            }
            if (fieldsFormat.indexOf(strings[62]) != -1)
            {
                format.enableTime(true);
            }
            else
            {
                format.enableTime(false);
            }
            if (fieldsFormat.indexOf(strings[59]) != -1)
            {
                format.enableThread(true);
            }
            else
            {
                format.enableThread(false);
            }
            if (fieldsFormat.indexOf(strings[30]) != -1)
            {
                format.enableContext(true);
            }
            else
            {
                format.enableContext(false);
            }

            // Filter
            filterEnabled = false;
            filterExclusive = false;
            String fmode = configProperties.getProperty(strings[48], strings[25]).trim();
            if(fmode.equalsIgnoreCase(strings[21]))
            {
                filterEnabled = true;
                filterExclusive = false;
            }
            if(!filterEnabled && fmode.equalsIgnoreCase(strings[73]))
            {
                filterEnabled = true;
                filterExclusive = true;
            }

            filter.enableFilter(filterEnabled, filterExclusive);
            s = configProperties.getProperty(strings[17], "").trim();
            filter.setContextFilter(s);

            s = configProperties.getProperty(strings[26], "").trim();
            filter.setMessageFilter(s);

            // Generate a valid regular expression pattern
            s = configProperties.getProperty(strings[68]);
            if (s != null)
            {
                try
                {
                    filterPattern = Pattern.compile(s);
                }
                catch (PatternSyntaxException e)
                {
                    logMessage(strings[49] + e);
                }
            }

            // Create the file and console writers
            if(consoleWriter == null && logToConsole.booleanValue() == true)
            {
                OutputStreamWriter outstream = new OutputStreamWriter(System.out);
                BufferedWriter br = new BufferedWriter(outstream);
                consoleWriter = new PrintWriter(br, true);
            }

            if(fileWriter == null && logToFile.booleanValue() == true)
            {
                try
                {
                    currentFile = new File(logFilename);
                    FileOutputStream fos = new FileOutputStream(currentFile, append.booleanValue());
                    BufferedOutputStream bos = new BufferedOutputStream(fos);
                    fileIndex = 0;
                    fileWriter = new PrintWriter(bos, true);
                }
                catch(Exception e)
                {
                    // do nothing
                    fileWriter = null;
                }
            }

            if(dateFormat == null)
            {
                dateFormat = new SimpleDateFormat(strings[58], Locale.getDefault());
            }

            if(timeFormat == null)
            {
                timeFormat = new SimpleDateFormat(strings[44], Locale.getDefault());
            }

            // Record some basic information
            logMessage(strings[77]);
            Date d = new Date();
            logMessage(strings[11] + dateFormat.format(d));
            logMessage(strings[35]);
            logMessage(strings[22]);
            logMessage(strings[37]);
            logMessage(strings[46] + System.getProperties().getProperty(strings[74]));
            logMessage(strings[67] + System.getProperties().getProperty(strings[50]));
            logMessage(strings[57] + System.getProperties().getProperty(strings[23]));
            logMessage(strings[18] + System.getProperties().getProperty(strings[52]));
            logMessage(strings[28] + System.getProperties().getProperty(strings[29]));
            logMessage("");
            logMessage(strings[20]);
            logMessage(strings[78]);
            logMessage(strings[65] + logToConsole.toString());
            logMessage(strings[60] + logToFile.toString());
            logMessage(strings[10] + append.toString());
            logMessage(strings[12] + infoEnabled.toString());
            logMessage(strings[32] + fineEnabled.toString());
            logMessage(strings[34] + errorEnabled.toString());
            logMessage(strings[27] + stackEnabled.toString());
            logMessage(strings[64] + fileSizeLimit);
            logMessage(strings[39] + maxFileIndex);
            logMessage(strings[31] + filter.isEnabled());
            if(filter.isEnabled())
            {
                String fModeStr;
                fModeStr = filter.isFilterExclusive() ? strings[19] : strings[45];
                logMessage(strings[81] + fModeStr);
                logMessage(strings[24] + filter.getContextFilter());
                logMessage(strings[14] + filter.getMessageFilter());
            }

            logMessage(strings[13] + (filterPattern == null ? "" : filterPattern.pattern()));
            logMessage(strings[15]);
            logMessage(strings[36]);
            logMessage(strings[70]);
        }
        catch(Exception e)
        {
            // report the failure and leave no half-configured trace behind
            e.printStackTrace();
            stopLogging();
        }
    }

    public static void startLogging(Properties configProperties)
    {
        startLogging(logFilePrefix + strings[86], configProperties);
    }
    
    public static String getFullStreamName(String name, Object addr)
    {
        return getStreamName(name, addr) + fileNameFormat.format(new Date());
    }
    
    private static String getStreamName(String name, Object addr)
    {
        if(addr == null)
        {
            return name;
        }
        else if(addr instanceof Socket)
        {
            Socket socket = (Socket)addr;
            return name + "" + socket.getLocalAddress().getHostAddress() + "" + socket.getLocalPort() + 
                "" + socket.getInetAddress().getHostAddress() + "" + socket.getPort();
        }
        else
        {
            return name + "" + addr; 
        }
    }
    
    public static boolean isStreamLogged(String stream, Object addr)
    {
        
        if(!isTraceEnabled())
        {
            return false;
        }

        // If the stream name is filtered out, it is not logged.
        if( isFiltered(stream, "") )
        {
            return false;
        }

        if(filterPattern == null || (!filterPattern.matcher(getStreamName(stream, addr)).matches()))
        {
            return false;
        }
        
        return true;
    }
    
    /**
     * Stop the tracing and release all the resources used by the trace.
     */
    public static void stopLogging()
    {
        try {
        logMessage(strings[83]);
        Date d = new Date();
        logMessage(strings[84] + dateFormat.format(d));
        logMessage(strings[82]);
        logMessage("");

        if(fileWriter != null)
        {
            fileWriter.close();
            fileWriter = null;
        }
        if(consoleWriter != null)
        {
            consoleWriter = null;
        }
        destination.enableConsoleOutput(false);
        destination.enableFileOutput(false, false);
        } catch(Exception ex) {}
        destination.enableConsoleOutput(false);
        destination.enableFileOutput(false, false);
    }

    private static void writeLog(String objectName, String text,
                                 boolean isError, Throwable t)
    {
        try
        {
            if(!destination.isEnabled()) return;

            // If none of the log levels is set, then exit now.
            if(!level.isInfoEnabled() && !level.isFineEnabled() && !level.isErrorEnabled()) return;

            if(objectName == null || text == null) return;

            Date d = new Date();
            StringBuffer message = new StringBuffer();

            // Add the date. It is formatted with the SimpleDateFormat object.
            if(format.isDateEnabled())
            {
                synchronized(dateFormat) { message.append(dateFormat.format(d)); }
                message.append(" ");
            }

            // Add the time. It is formatted with the SimpleDateFormat object.
            if(format.isTimeEnabled())
            {
                synchronized(timeFormat) { message.append(timeFormat.format(d)); }
                message.append(" ");
            }

            // Add the thread information.
            if(format.isThreadEnabled())
            {
                message.append(Thread.currentThread().getName());
                message.append(" ");
            }

            // Add the name of the object that generated the trace message.
            if(format.isContextEnabled())
            {
                // Truncate or pad the context to the configured width.
                int contextWidth = format.getContextWidth();
                if(contextWidth > 5)
                {
                    if(objectName.length() > contextWidth)
                    {
                        String shortObjectName = objectName.substring(0, contextWidth - 2);
                        objectName  = shortObjectName + strings[2];
                    }
                    while(objectName.length() < contextWidth)
                    {
                        objectName += " ";
                    }
                }
                message.append("");
                message.append(objectName);
                message.append(strings[6]);
            }

            // For an error, only the message. An optional stack trace may be
            // displayed according to the settings.
            String error = "";
            if(isError)
            {
                message.append(strings[0]);
                message.append(escapeMessage(text.toUpperCase()));
                message.append(strings[3]);

                // Add an exception or a stack trace to the error message if needed
                if(level.isStackTraceEnabled())
                {
                    StringWriter sw = new StringWriter();
                    PrintWriter pw = new PrintWriter(sw);
                    if(t == null)
                    {
                        t = new Throwable();
                    }
                    t.printStackTrace(pw);
                    error = strings[9] + sw.toString() + strings[4];
                }
            }
            else
            {
                message.append(strings[7]);
                message.append(escapeMessage(text));
            }

            // Is the console output enabled?
            if(consoleWriter != null && destination.isConsoleOutputEnabled())
            {
                consoleWriter.println(message.toString());
                if(error.length() > 0)
                {
                    consoleWriter.println(error);
                }
            }

            // Is the file output enabled?
            if(fileWriter == null || !destination.isFileOutputEnabled())
            {
                return;
            }

            if(fileSizeLimit != 0) {            	
            	synchronized(Trace.class) {
		            // Create a new file if the current is full,
		            // leaving a margin of 100 bytes.
		            if(currentFile.length() >= fileSizeLimit*fileSizeUnit - 100)
		            {
		                close();
		                ++fileIndex;
		                try
		                {
		                    if(fileIndex == maxFileIndex)
		                    {
		                        currentFile = new File(logFilePrefix + strings[8]);
		                        fileIndex = 0;
		                    }
		                    else
		                    {
		                        currentFile = new File(logFilePrefix + fileIndex + strings[5]);
		                    }
		
		                    new RandomAccessFile(currentFile, strings[1]).close();
		                    
		                    //overwrite trace if exists
		                    FileOutputStream fos = new FileOutputStream(currentFile, false);
		                    BufferedOutputStream bos = new BufferedOutputStream(fos, 10);
		                    fileWriter = new PrintWriter(bos, true);
		                } catch(IOException ex)
		                {
		                    ex.printStackTrace();
		                    fileWriter = null;
		                    return;
		                }
		            }
	            }
            }
            synchronized(Trace.class)
            {
                fileWriter.println(message.toString());
                if(error.length() > 0)
                {
                    fileWriter.println(error);
                }
            }
        }

        // Prevent any exception from halting the application
        catch(Exception e)
        {
            // Do nothing
        }
    }

    public static void close()
    {
        fileWriter.flush();
        fileWriter.close();
    }

    /**
     * FOR LOG LEVEL 1: INFO
     * The Info method is called at the highest level of the trace.
     *
     * @param objectName
     * The name of the object that makes the call to the trace method. This
     * parameter is useful to idenfify the class from which the call to the 
     * trace method was made.
     * 
     * @param text
     * The text message.
     */
    public static void logInfo(String objectName, String text)
    {
        try
        {
            if(!destination.isEnabled()) return;
            if(!level.isInfoEnabled()) return;
            if(isFiltered(objectName, text)) return;
            writeLog(objectName, text, false, null);
        } 
        catch(PatternSyntaxException e)
        {
            throw e;
        }
    }

    /**
     * FOR LOG LEVEL 2: FINE
     * The Fine method is called at second highest level of the trace.
     *
     * @param objectName
     * The name of the object that makes the call to the trace method. This
     * parameter is useful to idenfify the class from which the call to the 
     * trace method was made.
     * 
     * @param text
     * The text message to include in the trace file. 
     */
    public static void logFine(String objectName, String text)
    {
        try
        {
            if(!destination.isEnabled()) return;
            if(!level.isFineEnabled()) return;
            if(isFiltered(objectName, text)) return;
            writeLog(objectName, text, false, null);
        } 
        catch(PatternSyntaxException e)
        {
            throw e;
        }
    }

    /**
     * FOR LOG LEVEL 3: ERROR
     * The Error method is called at lowest level of the trace. This method 
     * should be called ONLY to report an error that was caught.
     *
     * @param objectName
     * The name of the object that makes the call to the trace method. This
     * parameter is useful to idenfify the class from which the call to the 
     * trace method was made.
     * 
     * @param text
     * The text message to include in the trace file. 
     * 
     * @param tx 
     * Throwable object used to report the error. The stack trace or the
     * exception is automaticly included in the trace file if necessary. An
     * empty throwable is created if null is passed as an argument.
     */
    public static void logError(String objectName, String text, Throwable tx)
    {
        try
        {
            if(!destination.isEnabled()) return;
            if(!level.isErrorEnabled()) return;
            if(isFiltered(objectName, text)) return;
            writeLog(objectName, text, true, tx);
        } 
        catch(PatternSyntaxException e)
        {
            throw e;
        }
    }
    
    /**
     * FOR LOG LEVEL 3: ERROR
     * The Error method is called at lowest level of the trace. This method 
     * should be called ONLY to report an error that was caught.
     *
     * @param objectName
     * The name of the object that makes the call to the trace method. This
     * parameter is useful to idenfify the class from which the call to the 
     * trace method was made.
     * 
     * @param text
     * The text message to include in the trace file. 
     */
    public static void logError(String objectName, String text)
    {
        logError(objectName, text, null);
    }

    private static void logMessage(String messageText)
    {
        writeLog("", messageText, false, null);
    }

    /**
     * Determines whether a message is suppressed by the current filter settings.
     *
     * @param objectName
     * The context for the message.
     *
     * @param messageText
     * The text of the message.
     *
     * <PRE>
     * <B>Returns</B> true if the message is filtered out.
     * </PRE>
     */
    private static boolean isFiltered(String objectName, String messageText)
    {
        // If the filter isn't enabled, exit since there is nothing to do.
        if(!filter.isEnabled()) return false;

        String obj = filter.getContextFilter().trim().toUpperCase();
        String txt = filter.getMessageFilter().trim().toUpperCase();
        boolean exclude = filter.isFilterExclusive();
        boolean filterObject = false, filterText = false;

        if(obj.length() > 0 && objectName.trim().toUpperCase().indexOf(obj) != -1)
        {
            filterObject = true;
        }
        if(txt.length() > 0 && messageText.trim().toUpperCase().indexOf(txt) != -1)
        {
            filterText = true;
        }

        if(exclude)
        {
            if(obj.length() > 0 && txt.length() > 0)
            {
                if(objectName.trim().toUpperCase().indexOf(obj) != -1)
                {
                    if(messageText.trim().toUpperCase().indexOf(txt) != -1)
                    {
                        return true;
                    }
                    return false;
                }
                return false;
            }
            if(obj.length() > 0 && objectName.trim().toUpperCase().indexOf(obj) != -1)
            {
                return true;
            }
            if(txt.length() > 0 && messageText.trim().toUpperCase().indexOf(txt) != -1)
            {
                return true;
            }
            return false;
        }

        if(obj.length() > 0 && txt.length() > 0)
        {
            if(objectName.trim().toUpperCase().indexOf(obj) != -1)
            {
                if(messageText.trim().toUpperCase().indexOf(txt) != -1)
                {
                    return false;
                }
                return true;
            }
            return true;
        }
        if(obj.length() > 0 && objectName.trim().toUpperCase().indexOf(obj) != -1)
        {
            return false;
        }
        if(txt.length() > 0 && messageText.trim().toUpperCase().indexOf(txt) != -1)
        {
            return false;
        }
        // With no context or message filter set, nothing is filtered.
        return obj.length() > 0 || txt.length() > 0;
    }

    private static String escapeMessage(String s)
    {
        StringBuffer strbuff = new StringBuffer();
        for(int i = 0; i < s.length(); i++)
        {
            int c = s.charAt(i);
            if(c < 32 || c >= 127)
            {
                String hex = Integer.toHexString(c);
                if(hex.length() == 1)
                {
                    hex = "" + hex;
                }
                strbuff.append(strings[85] + hex.toUpperCase() + "");
            }
            else
            {
                strbuff.append(s.charAt(i));
            }
        }

        return strbuff.toString();
    }

    public static boolean isTraceEnabled()
    {
        return destination.isEnabled() && level.isInfoEnabled();
    }

    private static char [] encode(String v) 
    {
        char [] value = v.toCharArray();
        if(value.length == 1) {
            value[0] = (char) (value[0] ^ '+');
        }

        return value;
    }

    private static String decode(char [] v) 
    {
        char [] key = { 'S', '2', 'c', 'k', '+' };

        for(int i=0; i < v.length; i++) {
            v[i] = (char) (v[i] ^ key[i%key.length]);
        }

        return new String(v).intern();
    }
}
