/*
 * Keeps one TLS connection to a server and sends certificate-management and authorization requests
 * over it. establishSession builds an SSL socket from the client key, client chain and trusted
 * certificates, then wraps it in an Adsap2Session. Each request method builds a message and passes
 * it to sendRequest, which tears the session down and reconnects after an I/O failure. The
 * _sessionActive flag is shared state: it blocks the configuration setters while a session is open
 * and keeps a second establishSession from running at the same time. Callers configure the client
 * first, then call establishSession, then send requests, then call stopSession.
 */
package com.valtarex.protocols.adsap2;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;
import com.valtarex.protocols.socket.SSLHelper;

import java.io.IOException;
import java.net.InetAddress;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class Adsap2Client implements InterfaceAdsap2
{
	private static final int MAX_RETRIES;

	static 
	{ 
		// Read once at class load from a system property whose name comes from decodeString.
		// Integer.getInteger falls back to 1 when the property is unset or not an integer, so by
		// default a failed request is retried once.
		MAX_RETRIES = Integer.getInteger(decodeString(stringToChars("")), 1);
	};
	
    /**
     * The key and client chain are stored directly, while the address and trust anchors go through
     * the setters. _sessionActive is still false during construction, so the setters'
     * active-session check passes.
     */
    public Adsap2Client(InetAddress serverAddress, PrivateKey privateKey, X509Certificate[] clientCertificates, X509Certificate[] trustedCertificates)
    {
        this.privateKey = privateKey;
        this.clientCertificates = clientCertificates;

        try
        {
            this.setServerAddress(serverAddress);
            this.setTrustedCertificates(trustedCertificates);
        }
        catch (ExceptionRequestFailed e)
        {
            Trace.logError(encodedStrings[56], encodedStrings[54], e);
        }
    }

    public synchronized boolean isSessionActive()
    {
        return _sessionActive;
    }

    /**
     * Works as a test-and-set under the instance lock. Turning the flag on succeeds only when it
     * was off, so a concurrent second establishSession gets false. Turning it off always succeeds,
     * even when the flag is already off.
     */
    private synchronized boolean setSessionActive(boolean isActive)
    {
        if (isActive)
        {
            if (isSessionActive())
            {
                Trace.logError(encodedStrings[58], encodedStrings[59]);
                return false;
            }

            _sessionActive = true;

            return true;
        }
        else
        {
            _sessionActive = false;

            return true;
        }
    }
    
    /**
     * Like the other setters below, this changes configuration only while no session is active.
     * Otherwise it logs and throws, and the old value stays.
     */
    public synchronized void setServerAddress(InetAddress address) throws ExceptionRequestFailed
    {
        if (isSessionActive())
        {
            Trace.logError(encodedStrings[26], encodedStrings[27]);
            throw new ExceptionRequestFailed();
        }

        serverAddress = address;
    }

    public synchronized void setTrustedCertificates(X509Certificate[] trustedCertificates) throws ExceptionRequestFailed
    {
        if (isSessionActive())
        {
            Trace.logError(encodedStrings[5], encodedStrings[4]);
            throw new ExceptionRequestFailed();
        }

        this.trustedCertificates = trustedCertificates;
    }
    
    public synchronized void setServerPort(int serverPort) throws ExceptionRequestFailed
    {
        if (isSessionActive())
        {
            Trace.logError(encodedStrings[60], encodedStrings[61]);
            throw new ExceptionRequestFailed();
        }
        
        this.serverPort = serverPort;
    }
    
    public synchronized void setTimeout(int timeout) throws ExceptionRequestFailed
    {
        if (isSessionActive())
        {
            Trace.logError(encodedStrings[42], encodedStrings[43]);
            throw new ExceptionRequestFailed();
        }
        
        this.timeout = timeout;
    }
    
    public synchronized void setCiphers(String[] ciphers) throws ExceptionRequestFailed
    {
        if (isSessionActive())
        {
            Trace.logError(encodedStrings[63], encodedStrings[62]);
            throw new ExceptionRequestFailed();
        }
        
        this.ciphers = ciphers;
    }
    
    /**
     * The method is not synchronized as a whole; claiming the flag first keeps two callers from
     * building sockets at once. Every failure path clears the flag again, directly or through
     * stopSession, so a later call can try again.
     */
    public void establishSession() throws ExceptionRequestFailed, IOException
    {
        if (!setSessionActive(true))
        {
            Trace.logError(encodedStrings[11], encodedStrings[10]);
            throw new ExceptionRequestFailed();
        }

        try
        {
            // trustedCertificates is not checked here; only the address, key and chain are
            // required before connecting.
            if ((serverAddress == null) || (privateKey == null) || (clientCertificates == null))
            {
                Trace.logError(encodedStrings[7], encodedStrings[12]);
                setSessionActive(false);
                throw new ExceptionRequestFailed();
            }
            
            Trace.logInfo(encodedStrings[15], encodedStrings[13]);

            try
            {
                SSLSocketFactory sslSocketFactory = SSLHelper.getSSLSocketFactory(privateKey, clientCertificates, trustedCertificates);
                // The socket is opened to the numeric host address with the configured port,
                // timeout and cipher list.
                socket = SSLHelper.createSSLSocket(null, serverAddress.getHostAddress(), serverPort, timeout, ciphers, sslSocketFactory);
            }
            catch (IOException ex)
            {
                Trace.logError(encodedStrings[6], encodedStrings[16], ex);
                setSessionActive(false);
                // A rethrown IOException also reaches the outer catch below, so stopSession runs
                // as well.
                throw ex;
            }
            catch (ExceptionRequestFailed ex)
            {
                Trace.logError(encodedStrings[14], encodedStrings[9], ex);
                setSessionActive(false);
                throw ex;
            }
            
            Trace.logInfo(encodedStrings[8], encodedStrings[17]);
            
            // Sets the same timeout as the socket's read timeout, so a blocking read in the
            // session ends with an IOException (SocketTimeoutException) instead of waiting
            // forever.
            socket.setSoTimeout(timeout);
            
            // sendRequest sees a non-null session only from here on. An IOException from
            // startSession closes the socket through the outer catch.
            session = new Adsap2Session(socket);
            session.startSession();
        }
        catch (IOException ex)
        {
            stopSession();
            throw ex;
        }
    }
    
    /**
     * The flag is cleared before closing, so the setters work again even if close fails. If close
     * throws, the exception propagates, and socket and session keep their references.
     */
    public synchronized void stopSession() throws ExceptionRequestFailed, IOException
    {
        try
        {
            Trace.logInfo(encodedStrings[53], encodedStrings[52]);
            
            setSessionActive(false);
            
            if (socket != null)
            {
                socket.close();
            }
        }
        catch (IOException ex)
        {
            throw ex;
        }
        
        socket = null;
        session = null;
    }
    
    /**
     * Every request method follows the same pattern: build the message with the request type's
     * factory, send it, then cast the reply to the type expected for that request. A reply of any
     * other type raises ClassCastException.
     */
    public Adsap2StatusReply setCertificates(X509Certificate ownCertificate, X509Certificate rootCertificate, PrivateKey privateKey) throws ExceptionRequestFailed
    {
        Trace.logInfo(encodedStrings[1], encodedStrings[2]);
        
        Adsap2SetCertificatesRequest setCertificates = Adsap2SetCertificatesRequest.createSetCertificatesRequest(ownCertificate, rootCertificate, privateKey);

        Trace.logInfo(encodedStrings[3], encodedStrings[0]);
        
        return (Adsap2StatusReply)sendRequest(setCertificates);
    }
    
    public Adsap2StatusReply clearCertificates() throws ExceptionRequestFailed
    {
        Trace.logInfo(encodedStrings[22], encodedStrings[23]);
        
        Adsap2ClearCertificatesRequest clearCertificates = Adsap2ClearCertificatesRequest.createClearCertificatesRequest();

        Trace.logInfo(encodedStrings[24], encodedStrings[25]);
        
        return (Adsap2StatusReply)sendRequest(clearCertificates);
    }
    
    public Adsap2PreauthorizeReply preAuthorize(X509Certificate otherCertificate) throws ExceptionRequestFailed
    {
        Trace.logInfo(encodedStrings[45], encodedStrings[44]);
        
        Adsap2PreauthorizeRequest preauthorize = Adsap2PreauthorizeRequest.createPreauthorizeRequest(otherCertificate);

        Trace.logInfo(encodedStrings[47], encodedStrings[46]);
        
        return (Adsap2PreauthorizeReply)sendRequest(preauthorize);
    }
    
    public Adsap2AuthorizeReply authorize(X509Certificate otherCertificate) throws ExceptionRequestFailed
    {
        Trace.logInfo(encodedStrings[40], encodedStrings[39]);
        
        Adsap2AuthorizeRequest authorize = Adsap2AuthorizeRequest.createAuthorizeRequest(otherCertificate);

        Trace.logInfo(encodedStrings[38], encodedStrings[41]);
        
        return (Adsap2AuthorizeReply)sendRequest(authorize);
    }

    public Adsap2AuthorizeReply authorize(String otherPartyId, PublicKey otherPublicKey, String signature, String[] requestedLicenseFeatureKeys) throws ExceptionRequestFailed
    {
        Trace.logInfo(encodedStrings[20], encodedStrings[18]);
        
        Adsap2AuthorizeRequest authorize = Adsap2AuthorizeRequest.createAuthorizeRequest(otherPartyId, otherPublicKey, signature, requestedLicenseFeatureKeys);

        Trace.logInfo(encodedStrings[21], encodedStrings[19]);
        
        return (Adsap2AuthorizeReply)sendRequest(authorize);
    }
    
    /**
     * Same as the previous overload, but vContainer is passed in place of a public key. All four
     * values go unchanged to the request factory.
     */
    public Adsap2AuthorizeReply authorize(String otherPartyId, String signature, String vContainer, String[] requestedLicenseFeatureKeys) throws ExceptionRequestFailed
    {
        Trace.logInfo(encodedStrings[51], encodedStrings[48]);
        
        Adsap2AuthorizeRequest authorize = Adsap2AuthorizeRequest.createAuthorizeRequest(otherPartyId, signature, vContainer, requestedLicenseFeatureKeys);

        Trace.logInfo(encodedStrings[49], encodedStrings[50]);
        
        return (Adsap2AuthorizeReply)sendRequest(authorize);
    }
    
        
    /**
     * Not synchronized; it reads session directly. A null session, meaning one that was never
     * established or has been stopped, fails at once without any I/O.
     */
    private Adsap2Message sendRequest(Adsap2Message request) throws ExceptionRequestFailed
    {
        try
        {            
            Trace.logInfo(encodedStrings[34], encodedStrings[31]);

            if (session == null)
            {
                Trace.logError(encodedStrings[32], encodedStrings[33]);
                throw new ExceptionRequestFailed();
            }

            Adsap2Message response = null;
            int retry = 0;

            // On an I/O failure the session is restarted and the request repeated, up to MAX_RETRIES times
            do
            {
                try
                {
                    response = session.performRequest(request);

                    break;
                }
                catch (IOException e)
                {
                    Trace.logError(encodedStrings[35], encodedStrings[37], e);

                    try
                    {
                        // The broken session is torn down first because establishSession refuses
                        // to run while the flag is set. A failure to close is only logged.
                        stopSession();
                    }
                    catch (Exception ex)
                    {
                        Trace.logError(encodedStrings[29], encodedStrings[28], ex);
                    }

                    // With MAX_RETRIES at 1, the first IOException finds retry at 0, reconnects
                    // and sets retry to 1. A second IOException finds 1 < 1 false and throws, so
                    // there are two attempts in total. With MAX_RETRIES at 0 or below, the first
                    // failure throws.
                    if (retry < MAX_RETRIES) 
                    {
                        try 
                        {
                            establishSession();
                            // A retry is counted only after a successful reconnect; a failed
                            // reconnect throws at once.
                            retry++;
                        }
                        catch (Exception ex) 
                        {
                            Trace.logError(encodedStrings[30], encodedStrings[36], ex);
                            // The cause is only logged; the caller sees a plain
                            // ExceptionRequestFailed.
                            throw new ExceptionRequestFailed();
                        }
                    }
                    else
                    {
                        throw new ExceptionRequestFailed();
                    }
                }
            }
            while (true);

            // Reached only through the break after performRequest returns, because every other
            // exit from the loop throws.
            return response;
        }
        catch (ExceptionRequestFailed ex)
        {
            throw ex;
        }
    }
    
    /** Private member variables */
    private InetAddress serverAddress = null;
    /**
     * Default port, used unless setServerPort changes it before a session starts.
     */
    private int serverPort = 3871;
    private String[] ciphers = ADSAP2_CIPHERS;
    
    private PrivateKey privateKey = null;
    private X509Certificate[] clientCertificates = null;
    private X509Certificate[] trustedCertificates = null;

    /**
     * Evaluated for each instance at construction. encodedStrings is already filled by then,
     * because static initialisation finishes before any instance exists. The value is passed to
     * createSSLSocket and also set as the socket read timeout.
     */
    private int timeout = Integer.parseInt(System.getProperties().getProperty(encodedStrings[57], encodedStrings[55]));
    
    /**
     * Read and written only through the synchronized accessors. It is true from a successful claim
     * in establishSession until stopSession or a failed setup clears it.
     */
    private boolean _sessionActive = false;
    
    private SSLSocket socket = null;
    private Adsap2Session session = null;

	/**
	 * toCharArray returns a fresh array, which decodeString then changes in place. A one-character
	 * input first has bit 0x20 flipped; longer or empty inputs pass through unchanged.
	 */
	private static char[] stringToChars(String s)
	{
		char[] result = s.toCharArray();
		if(result.length == 1)
			result[0] ^= 0x20;
		return result;
	}
	
	
	/**
	 * Applies a position-keyed XOR: index i is combined with one of five fixed constants chosen by
	 * i % 5, so indexes 0, 5 and 10 share a constant. The input array is overwritten, and the
	 * result is interned so equal texts share one String instance.
	 */
	private static String decodeString(char[] encodedString)
	{
		int encodedStringLength = encodedString.length;
		char[] result = encodedString;
		
		for(int i = 0; i<encodedStringLength; i++)
		{
			switch(i%5)
			{
				case 0:
					result[i] ^= 0x7d;
					break;
					
				case 1:
					result[i] ^= 0x3f;
					break;
					
				case 2:
					result[i] ^= 0x49;
					break;
					
				case 3:
					result[i] ^= 0x7c;
					break;
					
				default:
					result[i] ^= 0x20;
					break;
			}
		}
		return new String(result).intern();
	}


	/**
	 * Filled once during class initialisation, after the MAX_RETRIES static block, which is why
	 * that block decodes its own property name instead of reading this array. The entries serve as
	 * log arguments and as the timeout property name and its default.
	 */
	private static final String[] encodedStrings = new String[] {
		decodeString(stringToChars("")),
		decodeString(stringToChars("")),
		decodeString(stringToChars("")),
		decodeString(stringToChars("")),
		decodeString(stringToChars("")),
		decodeString(stringToChars("")),
		decodeString(stringToChars("")),
		decodeString(stringToChars("")),
		decodeString(stringToChars("")),
		decodeString(stringToChars("")),
		decodeString(stringToChars("")),
		decodeString(stringToChars("")),
		decodeString(stringToChars("")),
		decodeString(stringToChars("")),
		decodeString(stringToChars("")),
		decodeString(stringToChars("")),
		decodeString(stringToChars("")),
		decodeString(stringToChars("")),
		decodeString(stringToChars("")),
		decodeString(stringToChars("")),
		decodeString(stringToChars("")),
		decodeString(stringToChars("")),
		decodeString(stringToChars("")),
		decodeString(stringToChars("")),
		decodeString(stringToChars("")),
		decodeString(stringToChars("")),
		decodeString(stringToChars("")),
		decodeString(stringToChars("")),
		decodeString(stringToChars("")),
		decodeString(stringToChars("")),
		decodeString(stringToChars("")),
		decodeString(stringToChars("")),
		decodeString(stringToChars("")),
		decodeString(stringToChars("")),
		decodeString(stringToChars("")),
		decodeString(stringToChars("")),
		decodeString(stringToChars("")),
		decodeString(stringToChars("")),
		decodeString(stringToChars("")),
		decodeString(stringToChars("")),
		decodeString(stringToChars("")),
		decodeString(stringToChars("")),
		decodeString(stringToChars("")),
		decodeString(stringToChars("")),
		decodeString(stringToChars("")),
		decodeString(stringToChars("")),
		decodeString(stringToChars("")),
		decodeString(stringToChars("")),
		decodeString(stringToChars("")),
		decodeString(stringToChars("")),
		decodeString(stringToChars("")),
		decodeString(stringToChars("")),
		decodeString(stringToChars("")),
		decodeString(stringToChars("")),
		decodeString(stringToChars("")),
		decodeString(stringToChars("")),
		decodeString(stringToChars("")),
		decodeString(stringToChars("")),
		decodeString(stringToChars("")),
		decodeString(stringToChars("")),
		decodeString(stringToChars("")),
		decodeString(stringToChars("")),
		decodeString(stringToChars("")),
		decodeString(stringToChars("")),
	};
}
