package com.valtarex.lib.util;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionConstructorFailed;

import java.io.InputStream;

/**
 * Drains the output and error streams of a process and logs what it reads.
 *
 */
class ProcessOutputPump extends ThreadContinuous {

    InputStream stdout;
    InputStream stderr;

    private boolean logEnabled = true;

    private static final String[] strings = {
        xorToString(toKeyedChars(
                        ""
        )),
        xorToString(toKeyedChars(
                        ""
        )),
        xorToString(toKeyedChars(
                  ""
        )),
        xorToString(toKeyedChars(
                  ""
        )),
        xorToString(toKeyedChars(
                  ""
        )),
        xorToString(toKeyedChars(
                  ""
        ))
    };

    /**
     * Pumps the streams of the given process
     *
     * @param p - Java Process
     * @param silent - not used
     */
    public ProcessOutputPump(Process p, boolean silent) throws ExceptionConstructorFailed {

        super(5L);

        try {
            stdout = p.getInputStream();
            stderr = p.getErrorStream();
        } catch (Exception ex) {
            throw new ExceptionConstructorFailed();
        }
    }

    @Override
    public void performTask() {
        byte[] buf;

        try {
            if (stdout.available() != 0) {
                buf = new byte[stdout.available()];
                int numRead = stdout.read(buf);
                if (logEnabled) {
                    String message = new String(buf, 0, numRead);
                    Trace.logInfo(strings[3], strings[5] + message);
                }
            }
        } catch (Exception ex) {
        }

        try {
            if (stderr.available() != 0) {
                buf = new byte[stderr.available()];
                int numRead = stderr.read(buf);

                if (logEnabled) {
                    String message = new String(buf, 0, numRead);
                    Trace.logInfo(strings[4], strings[2] + message);
                }
            }
        } catch (Exception ex) {
        }

    }

    @Override
    protected void cleanup() {
        Trace.logInfo(strings[0], strings[1]);
    }

    /**
    * Returns the chars of the given string, xor'ing the only char of a one-char string.
    * @param s the string to obfuscate
    * @return the string obfuscated
    */
    private static char[] toKeyedChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1)
            chars[0] = (char) (chars[0] ^ '\031');

        return chars;
    }

    /**
     * Decodes an array of obfuscated chars by xor'ing each char with a constant key that repeats every five chars.
     * @param chars the array to be de-obfuscated
     * @return the string de-obfuscated
     */
    private static String xorToString(char[] chars) {
        for (int i = 0, j = chars.length; i < j; i++)
            chars[i] = (char) (chars[i] ^ (char) ((i % 5 == 0) ? '>' : ((i % 5 == 1) ? '%' : ((i % 5 == 2) ? 'K' : ((i % 5 == 3) ? '{' : '\031'))))) ;

        return new String(chars).intern();
    }

} //ProcessOutputPump
