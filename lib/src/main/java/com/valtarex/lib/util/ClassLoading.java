/*
 * Loads a class by name using two loaders in turn. It first calls Class.forName with the loader
 * that defined ClassLoading, then falls back to the current thread's context class loader. Each
 * failed attempt is logged at info level with text from strings, and ClassNotFoundException is
 * thrown only when both fail.
 */
package com.valtarex.lib.util;

import com.valtarex.lib.debug.Trace;

public class ClassLoading {
    /**
     * Five log texts decoded once at class load.
     */
    private static final String[] strings;
    static {
        String[] array = new String[5];
        String strTemp2 = "";
        strTemp2 = "";
        array[0] = decodeString(decodeChars(strTemp2));
        strTemp2 = "";
        array[1] = decodeString(decodeChars(strTemp2));
        strTemp2 = "";
        array[2] = decodeString(decodeChars(strTemp2));
        strTemp2 = "";
        array[3] = decodeString(decodeChars(strTemp2));
        strTemp2 = "";
        array[4] = decodeString(decodeChars(strTemp2));
        strings = array;
    }


    /**
     * Returns the class from the first loader that succeeds; the caller must handle
     * ClassNotFoundException when neither finds it.
     */
    public static Class forName( String className ) throws ClassNotFoundException {
        Class c = null;
        try {
            // Any Exception here, including NullPointerException for a null name, is only logged.
            // Errors such as ExceptionInInitializerError are not Exception subclasses and
            // propagate straight out.
            c = Class.forName(className);
        }
        catch( Exception e ) {
            Trace.logInfo( strings[3],
                              strings[1] + className +
                              strings[4] );
        }
        if( c == null ) {
            try {
                // The fallback initializes the class. A null context loader makes Class.forName
                // use the bootstrap loader.
                c = Class.forName( className, true, Thread.currentThread().getContextClassLoader() );
            }
            catch( Exception e ) {
                Trace.logInfo( strings[2],
                                  strings[0] + className );
                // The new exception carries only the class name; the cause from the second attempt
                // is not attached.
                throw new ClassNotFoundException( className );
            }
        }

        return c;
    }

    /**
     * Yields the literal as chars, XORing a lone character with 0x6E first.
     */
    private static char[] decodeChars( String strInput ) {
        char[] chrTemp = strInput.toCharArray();

        if( chrTemp.length == 1 ) // single-character input gets an extra XOR
            chrTemp[0] ^= 0x6E;

        return chrTemp;
    }



    /**
     * XORs in place with keys cycling every five positions, for example index 6 with 0x05; the
     * result is interned.
     */
    private static String decodeString( char[] chrTemp ) {
        for(int i=0, n=chrTemp.length; i<n; i++) {
            switch( i % 0x05 ) {
                case 0x00:
                    chrTemp[i] = (char)( chrTemp[i] ^ 0x7B );
                    break;
                case 0x01:
                    chrTemp[i] = (char)( chrTemp[i] ^ 0x05 );
                    break;
                case 0x02:
                    chrTemp[i] = (char)( chrTemp[i] ^ 0x64 );
                    break;
                case 0x03:
                    chrTemp[i] = (char)( chrTemp[i] ^ 0x03 );
                    break;
                default:
                    chrTemp[i] = (char)( chrTemp[i] ^ 0x6E );
                    break;
            }  // end switch( i % 0x05 )
        }  // end for( int i=0, n=chrTemp.length; i<n; i++ )

        return new String(chrTemp).intern();
    }
}  // end public class ClassLoading
