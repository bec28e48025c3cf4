/*
 * Checks an incoming ADSAP2 request and sends it by command id to one of four protected handlers,
 * each returning a fixed reply by default. handleRequest rejects a null or invalid message with
 * ExceptionRequestFailed. For ids 0x01 to 0x04 it casts the message to the matching request type
 * and returns that handler's reply. Any other id raises ExceptionNotSupported. Log texts come from
 * a static table that xorToChars and xorDecode build when the class loads.
 */
package com.valtarex.protocols.adsap2;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionNotSupported;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;

import java.security.cert.X509Certificate;

public abstract class AbstractAdsap2RequestHandler
	implements InterfaceAdsap2RequestHandler 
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

	public AbstractAdsap2RequestHandler() {}
	
	@Override
	public X509Certificate[] getCertificates(String serverId)
	{
		// By default no certificates are returned for any server id.
		return null;
	}
	
	@Override
	public void serverStopped()
    {
        Trace.logInfo(xorChars[1], xorChars[0]);
    }

	
	@Override
	public Adsap2Message handleRequest(String serverId, Adsap2Message requestMessage)
		throws ExceptionRequestFailed, ExceptionNotSupported
	{
		Adsap2Message replyMessage = null;

		// validate
		if (requestMessage == null)
		{
			Trace.logError(xorChars[2], xorChars[5]);
			throw new ExceptionRequestFailed();
		}
		// Validation runs before dispatch, so the handlers only receive messages that passed their
		// own isValid check.
		if (!requestMessage.isValid())
		{			
			Trace.logError(xorChars[7], xorChars[3]);
			throw new ExceptionRequestFailed();
		}

		// dispatch
		switch (requestMessage.getCommandId())
		{
			case 0x01:
				replyMessage = handleSetCertificatesRequest(
					serverId, 
					(Adsap2SetCertificatesRequest)requestMessage);
				break;
			case 0x02:
				replyMessage = handleClearCertificatesRequest(
					serverId, 
					(Adsap2ClearCertificatesRequest)requestMessage);
				break;
			case 0x03:
				replyMessage = handlePreAuthorizeRequest(
					serverId, 
					(Adsap2PreauthorizeRequest)requestMessage);
				break;
			case 0x04:
				replyMessage = handleAuthorizeRequest(
					serverId, 
					(Adsap2AuthorizeRequest)requestMessage);
				break;
			default:
				// The unsupported id is appended to the logged text, so id 9 adds "9" to the
				// message.
				Trace.logError(xorChars[6], xorChars[4] + requestMessage.getCommandId() + "");
				throw new ExceptionNotSupported();
		}

		return replyMessage;
	}	
	
	protected Adsap2StatusReply handleSetCertificatesRequest(
		String serverId, 
		Adsap2SetCertificatesRequest certificateRequest)
		throws ExceptionRequestFailed
	{
		// All four default handlers pass the same value 256 to their reply factory; a subclass
		// overrides a handler to produce its own reply.
		return Adsap2StatusReply.createSetCertificatesReply(
			256);
	}

	protected Adsap2StatusReply handleClearCertificatesRequest(
		String serverId, 
		Adsap2ClearCertificatesRequest certificateRequest)
		throws ExceptionRequestFailed
	{
		return Adsap2StatusReply.createClearCertificatesReply(
			256);
	}
	
	protected Adsap2PreauthorizeReply handlePreAuthorizeRequest(
		String serverId, 
		Adsap2PreauthorizeRequest preauthRequest)
		throws ExceptionRequestFailed
	{
		return Adsap2PreauthorizeReply.createPreauthorizeReply(
			256);
	}

	protected Adsap2AuthorizeReply handleAuthorizeRequest(
		String serverId, 
		Adsap2AuthorizeRequest authRequest)
		throws ExceptionRequestFailed
	{
		return Adsap2AuthorizeReply.createAuthorizeReply(
			256);
	}

	/**
	 * Only a one-character input has its single char XORed with 0x1c; longer or empty input is
	 * returned as toCharArray produced it.
	 */
	private static char[] xorToChars(String s)
	{
	    char[] ca = s.toCharArray();
	    if (ca.length == 1) {
	        ca[0] ^= 0x1c;
	    }
	    return ca;
	}
	
	/**
	 * Each char is XORed in place with a key picked by index mod 5 ('B', 'o', 'l', 'U', 0x1c), so
	 * index 7 uses 'l'. The result is interned, so equal texts share one String.
	 */
	private static String xorDecode(char[] xa)
    {
	    char[] ca = xa;
        for (int i = 0, l = ca.length; i < l; i++) {
            ca[i] ^= 
	                  (char)(
                          (i % 5) == 0 ? 'B' : (i % 5) == 1 ? 'o' :
                          (i % 5) == 2 ? 'l' : (i % 5) == 3 ? 'U' : 
                          0x1c);
        }
        return new String(ca).intern();
    }

}
