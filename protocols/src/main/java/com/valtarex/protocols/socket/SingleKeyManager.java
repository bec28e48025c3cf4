/*
 * Supplies one fixed private key and certificate chain to a TLS handshake, whatever alias or key
 * type is requested. The alias methods return entries from a string table built when the class
 * loads, and the key and chain lookups ignore the alias they are given.
 */
package com.valtarex.protocols.socket;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509KeyManager;

/**
 * An X509KeyManager that always offers one private key and its certificate
 * chain.
 */
class SingleKeyManager extends Object implements X509KeyManager {

    SingleKeyManager(PrivateKey privateKey,
            X509Certificate[] certificates) {
        this.certificateChain = certificates;
        this.privateKey = privateKey;
    }

    /**
     * @see javax.net.ssl.X509KeyManager#getCertificateChain(java.lang.String)
     */
    public X509Certificate[] getCertificateChain(String alias) {
        // A null chain becomes a newly allocated empty array, so callers always receive an array.
        if (certificateChain == null) {
            return new X509Certificate[0];
        }
        return certificateChain;
    }

    /**
     * @see javax.net.ssl.X509KeyManager#getPrivateKey(java.lang.String)
     */
    public PrivateKey getPrivateKey(String alias) {
        // The alias is ignored, and this returns null if the manager was built with a null key.
        return privateKey;
    }

    /**
     * @see javax.net.ssl.X509KeyManager#chooseClientAlias(java.lang.String[],
     *      java.security.Principal[],
     *      java.net.Socket)
     */
    public String chooseClientAlias(String[] keyTypes, Principal[] issuers, Socket socket) {
        // The key types, issuers and socket are not consulted, so the same alias is returned
        // whether or not it suits the requested key type.
        return strings[0];
    }
    
    /**
     * @see javax.net.ssl.X509KeyManager#chooseServerAlias(java.lang.String,
     *      java.security.Principal[],
     *      java.net.Socket)
     */
    public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
        return strings[2];
    }

    /**
     * @see javax.net.ssl.X509KeyManager#getClientAliases(java.lang.String,
     *      java.security.Principal[])
     */
    public String[] getClientAliases(String keyType, Principal[] issuers) {
        // A new one-element array is built on each call.
        return new String[] { strings[1] };
    }

    /**
     * @see javax.net.ssl.X509KeyManager#getServerAliases(java.lang.String,
     *      java.security.Principal[])
     */
    public String[] getServerAliases(String keyType, Principal[] issuers) {
        return new String[] { strings[3] };
    }

    /**
     * Assigned only in the constructor.
     */
    private X509Certificate[] certificateChain;
    private PrivateKey privateKey;
    
	// encoded string table, decoded once when the class is initialised
	private static final String[] strings = {
		xorDecode(toXorChars("")), // this is strings[0]
		xorDecode(toXorChars("")), // this is strings[1]
		xorDecode(toXorChars("")), // this is strings[2]
		xorDecode(toXorChars("")) // this is strings[3]
	};
	
	private static char[] toXorChars(String is)
	{
		char[] arrayOfChar = is.toCharArray();
		// Only a single-character input is XORed with 'p' here, before xorDecode applies its
		// cyclic key as well; longer inputs pass through unchanged.
		if (arrayOfChar.length == 1)
		{
			arrayOfChar[0] = (char) (arrayOfChar[0] ^ 'p');
		}
		return arrayOfChar;
	}

	private static String xorDecode(char[] arrayOfChar)
	{
		for (int i = 0, l = arrayOfChar.length; i < l; ++i)
		{
			// Each character is XORed with the key character at index i modulo the key length, so
			// the five-character key repeats; applying the same XOR twice restores the input.
			arrayOfChar[i] = (char) (arrayOfChar[i] ^ "){\f\u001ap"
					.charAt(i % "){\f\u001ap".length()));
		}
		// intern returns the pooled instance, so equal decoded strings share one object.
		return new String(arrayOfChar).intern();
	}    
}
