/*
 * Supplies AbstractMibAccess with SNMP transport by passing each get, getNext and set request,
 * together with the peer given at construction, to SnmpHelper and returning its response. A static
 * initializer starts ThreadSnmpService once, when the class loads.
 */
package com.valtarex.protocols.snmp;

import com.valtarex.lib.debug.Trace;

import java.net.SocketException;

public class SnmpMibAccess extends AbstractMibAccess
{
	static
	{
		try
		{
			// Runs before any instance exists; a SocketException is logged and swallowed, so class
			// loading still succeeds.
			ThreadSnmpService.startup();
		}
		catch (SocketException ex)
		{
			Trace.logError(decodeString(toXorChars("")), decodeString(toXorChars("")), ex);
		}
	}

	/**
	 * The same peer is passed to every request made through this instance.
	 */
	private SnmpPeer peer;

	public SnmpMibAccess(SnmpPeer peer)
	{
		this.peer = peer;
	}

	@Override
	protected SnmpResponse get(VarBindList bindList)
	{
		return SnmpHelper.get(bindList, peer);
	}

	@Override
	protected SnmpResponse getNext(VarBindList bindList)
	{
		return SnmpHelper.getNext(bindList, peer);
	}

	@Override
	protected SnmpResponse set(VarBindList bindList)
	{
		return SnmpHelper.set(bindList, peer);
	}

	static private char[] toXorChars(String s)
	{
    	char[] chars = s.toCharArray();
    	if (chars.length == 1) chars[0] ^= 100;
    	return chars;
    }

    /**
     * XORs each character in place with the key for its position modulo 5 (72, 20, 33, 7, 100) and
     * interns the result.
     */
    static private String decodeString(char[] s)
    {
    	for (int i = 0, n = s.length; i < n; i++)
		{
	    	switch (i % 5)
	    	{
	    		case 0: s[i] ^= 72;  break;
	    		case 1: s[i] ^= 20;  break;
	    		case 2: s[i] ^= 33;  break;
	    		case 3: s[i] ^= 7;  break;
	    		default: s[i] ^= 100;  break; 
	    	}
    	}

    	return (new String(s)).intern();
    }
}
