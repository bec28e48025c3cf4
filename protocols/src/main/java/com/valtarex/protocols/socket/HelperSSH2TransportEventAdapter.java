/*
 * Accepts or rejects an SSH2 server's host key during key exchange based only on the key's type.
 * kexAuthenticateHost records the key from the server's signature and returns true only when it is
 * an RSA public key. The recorded key stays available through getPublicKey afterwards.
 */
package com.valtarex.protocols.socket;

import com.valtarex.lib.debug.Trace;
import com.mindbright.ssh2.SSH2Signature;
import com.mindbright.ssh2.SSH2Transport;
import com.mindbright.ssh2.SSH2TransportEventAdapter;

import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;

public class HelperSSH2TransportEventAdapter extends SSH2TransportEventAdapter
{
	/**
	 * Null until kexAuthenticateHost first reads a key; overwritten whenever a later call reads
	 * one.
	 */
	PublicKey publicKey;
	private static final String[] lookupStrings =
	{
		decryptString(decodeChars("")),
		decryptString(decodeChars("")),
		decryptString(decodeChars("")),
		decryptString(decodeChars("")),
		decryptString(decodeChars("")),
		decryptString(decodeChars("")),
		decryptString(decodeChars("")),
		decryptString(decodeChars(""))
	};

	public boolean kexAuthenticateHost(SSH2Transport transport,
		SSH2Signature signature)
	{
		Trace.logFine(lookupStrings[5], lookupStrings[6]);
		try
		{
			// If reading the key throws, the host is rejected and the field keeps its earlier
			// value.
			publicKey = signature.getPublicKey();
		}

		catch (Exception e)
		{
			Trace.logError(lookupStrings[1], lookupStrings[2], e);

			return(false);
		}

		// Only RSA host keys are accepted.
		try
		{
			// Any non-RSA key is rejected, and so is a null key, since instanceof is false for
			// null.
			if (publicKey instanceof RSAPublicKey)
			{
				Trace.logFine(lookupStrings[0], lookupStrings[4]);
				return(true);
			}
			else
			{
				Trace.logFine(lookupStrings[3], lookupStrings[7]);

				return(false);
			}
	
		}

		catch (Exception e)
		{
			throw(e);
		}
	}

	/**
	 * Returns the key from the latest successful read, whether or not it was accepted.
	 */
	public PublicKey getPublicKey()
	{
		return publicKey;
	}

	private static char[] decodeChars(String encrypted)
	{
		char[] a = encrypted.toCharArray();

		if (a.length == 1)
		{
			a[0] ^= 125;
		}
		
		return a;
	}

	/**
	 * XORs each character in place with a value chosen by its position modulo 5, then returns the
	 * interned string.
	 */
	private static String decryptString(char[] encrypted)
	{
		int n;
		int l = encrypted.length;

		for (int i = 0; i < l; i++)
		{
			switch (i % 5)
			{
			case 0:
				n = 55 - 6;
				break;

			case 1:
				n = 37 - 13;
				break;

			case 2:
				n = 58 + 5;
				break;

			case 3:
				n = 64 + 18;
				break;

			default:
				n = 122 + 3;
				break;
			}

			encrypted[i] = (char)(encrypted[i] ^ n);
		}

		return(new String(encrypted).intern());
	}
}
