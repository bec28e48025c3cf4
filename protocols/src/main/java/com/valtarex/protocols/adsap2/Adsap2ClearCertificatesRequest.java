/*
 * Defines the Clear Certificates request with command id 2, which is valid only when it carries no
 * fields. isReplyValid accepts a reply only if it is non-null, has command id 130 and passes its
 * own isValid. Log texts are decoded at class load with the same XOR scheme as the handler class,
 * but with different keys.
 */
package com.valtarex.protocols.adsap2;

import com.valtarex.lib.debug.Trace;

import java.util.Vector;

/**
 * The ADSAP2 Clear Certificates Request message.
 * This message carries no fields. 
 */
 
public class Adsap2ClearCertificatesRequest extends Adsap2Message 
{
	// strings
	private static final String[] xorChars =
	{
        xorDecode(xorToChars("")),
        xorDecode(xorToChars("")),
        xorDecode(xorToChars("")),
        xorDecode(xorToChars("")),
        xorDecode(xorToChars("")),
        xorDecode(xorToChars("")),
        xorDecode(xorToChars("")),
        xorDecode(xorToChars("")),
    };
    
	protected Adsap2ClearCertificatesRequest()
	{
		super(2, null);
	}

	/**
	 * This constructor accepts a field vector, but isValid rejects the message if that vector
	 * yields any fields.
	 */
	protected Adsap2ClearCertificatesRequest(Vector myFields)
	{
		super(2, myFields);
	}

	@Override
	public boolean isValid()
	{		
		// A single field is enough to fail validation.
		if (getNumberOfFields() > 0)
		{
			Trace.logError(xorChars[7], xorChars[6]);
			return false;
		}
		return true;
	}

	@Override
	public boolean isReplyValid(Adsap2Message replyMessage)
	{
		Trace.logInfo(xorChars[1], xorChars[4]);

		if (replyMessage == null)
		{
			Trace.logError(xorChars[3], xorChars[0]);
			return false;
		}
		// A reply with the wrong id is logged with that id and rejected before its own isValid is
		// called.
		if (replyMessage.getCommandId() != 130)
		{
			Trace.logError(xorChars[5], xorChars[2] + replyMessage.getCommandId() + "");
			return false;
		}

		return replyMessage.isValid();
	}

	public static Adsap2ClearCertificatesRequest createClearCertificatesRequest()
	{
		return new Adsap2ClearCertificatesRequest();
	}
	
	private static char[] xorToChars(String s)
    {
        char[] ca = s.toCharArray();
        if (ca.length == 1) {
            // The single-char key here is '\025', not the 0x1c used by the handler class.
            ca[0] ^= '\025';
        }
        return ca;
    }
    
	private static String xorDecode(char[] xa)
    {
	    char[] ca = xa;
        for (int i = 0, l = ca.length; i < l; i++) {
            // The cycle of five keys differs from the handler class, so both files' tables decode
            // only with their own helpers.
            ca[i] ^= 
	                  (char)(
                          (i % 5) == 0 ? '\177' : (i % 5) == 1 ? 'r' :
                          (i % 5) == 2 ? '\021' : (i % 5) == 3 ? 'r' : 
                          '\025');
        }
        return new String(ca).intern();
    }

}
