package com.valtarex.lib.debug;

import javax.swing.SwingUtilities;

public class Assert {
    protected static boolean m_bIsEnabled=false;
    public static int debugFlags;
    
    public static final String TRACE_CONTEXT = 
        charsToString(stringToChars(""));
    private static final String[] strings = { 
        charsToString(stringToChars("")),
        charsToString(stringToChars("")),
        charsToString(stringToChars(""))
    };

	private static void logFailure(Object obj) {
		Trace.logError(
			strings[1],
			String.valueOf(obj),
			new Throwable());
	}

	/**
	 * Assert no condition described by result
	 * @param result - true if there is no error
	 */
	public static void assertion(boolean result) {
		if (m_bIsEnabled && !result) {
			logFailure(null);
		}
	}

	/**
	 * Assert no condition described by result - display msg in case of failure.
	 * @param result - true if there is no error
	 * @param msgObj is a Object which string representation will be traced.
	 */
	public static void assertion(boolean result, Object msgObj) {
		if (m_bIsEnabled && !result) {
			logFailure(msgObj);
		}
	}

    
    /**
     * Logs a failure when called on the event dispatch thread.
     */
    public static void isNotEventDispatchThread() {
        if (m_bIsEnabled) {
            if (javax.swing.SwingUtilities.isEventDispatchThread() ) {
                logFailure(strings[0]);
            }
        }
    }    

    /**
     * Logs a failure when called outside the event dispatch thread.
     */
    public static void isEventDispatchThread() {
        if (m_bIsEnabled) {
            if (! javax.swing.SwingUtilities.isEventDispatchThread() ) {
                logFailure(strings[2]);
            }
        }
    }
    
	/**
	 * Enable or disable the Assert class
	 * @param bEnable - true to enable class, false to disable 
	 */
	public static void setEnabled(boolean bEnable) {
		Assert.m_bIsEnabled = bEnable;
	}
	
   private static char[] stringToChars( String source )
   {
      char[] ch   = source.toCharArray();
      if (ch.length == 1)  ch[0] = (char)( ch[0]^89 );
      return ch;
   }

   private static String charsToString( char[] chars )
   {
      for (int i=0, len=chars.length; i<len; i++)
      {
         chars[i] = (char)( chars[i]^( ( i%5==0)?25:( ( i%5==1)?16:( ( i%5==2)?126:( ( i%5==3)?96:89 ) ) ) ) );
      }
      return (new String( chars )).intern();
   } 

}
