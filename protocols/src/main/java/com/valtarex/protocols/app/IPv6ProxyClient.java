/*
 * Relays one accepted client connection to a fixed host and port on its own thread. The
 * constructor stores the accepted socket and the target. run() opens the outbound socket, wraps
 * its streams, starts a ClientToServerRelay and a ServerToClientRelay, each given this instance,
 * and then returns. The sockets, streams and stopped flag are package-visible instance fields.
 * stopClient() and the static closeClient() both close the sockets, and the log texts come from
 * the strings table built when the class loads.
 */
package com.valtarex.protocols.app;

import com.valtarex.lib.debug.Trace;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;

public class IPv6ProxyClient extends Thread
{
	
	Socket clientSocket = null;
	Socket serverSocket = null;
	DataInputStream fromServer = null;
	DataOutputStream toServer = null;
	/**
	 * This is the default target port, and the constructor always replaces it.
	 */
	int port=4122;
	boolean stopped=false;
	
	String host = "";
	
	
	public IPv6ProxyClient(String remoteHost,Socket socket, int port)
	{
		Trace.logInfo(strings[0], strings[1]+remoteHost+strings[3]+socket+strings[2]+port);
		host = remoteHost;
		this.clientSocket = socket;
		this.port = port;
	}
	
	private void closeSockets()
	{
		try
		{
			clientSocket.close ();
			// serverSocket stays null if run() never ran or failed to connect, hence the check.
			if (serverSocket != null) serverSocket.close ();
	    }
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	
	public void stopClient()
	{
		closeSockets();
		// stopped is set only after the sockets have been closed.
		stopped = true;
	}
	
	public void run()
	{
		try
		{
	      Trace.logInfo(strings[5], strings[4] + host + strings[6] + port);
	      // If the connection fails, the exception is printed to stderr and neither relay is
	      // started.
	      serverSocket = new Socket(host, port);
	      fromServer = new DataInputStream (serverSocket.getInputStream ());
	      toServer = new DataOutputStream (serverSocket.getOutputStream ());

	      // Both relays start only after fromServer and toServer exist, because each relay is
	      // handed this instance.
	      new ClientToServerRelay(this).start ();
	      new ServerToClientRelay(this).start ();
			
		}
		catch (UnknownHostException e)
		{
			System.err.println(e);
		}
		catch (IOException e)
		{
			System.err.println(e);
		}
	  
		
	}
	
	static void closeClient(IPv6ProxyClient client)
	{
		client.closeSockets();
	}
	
    private static final String[] strings =
    {
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars(""))
    };
//***********************************************************************************
//	Decode an encoded string and return a string interned in
//  the string table.
//***********************************************************************************
		private static char[] toXorChars(String str)
		{
		char xorChars[] = str.toCharArray();
		if (xorChars.length != 1)
		{
		    return xorChars;
		}
		else
		{
		    // Same scheme as the other classes, with keys 10, 94, 125, 18, and 18 for index 4.
		    int key = 18;
	
		    xorChars[0] = (char) (xorChars[0] ^ key);
		    return xorChars;
		}
		}
		
		private static String xorDecode(char[] buf)
		{
		for (int i = 0, length = buf.length; i < length; i++)
		{
		    int key = 18;
	
		    switch (i % 5)
		    {
			case 0:
			    key = 10;
			    break;
			case 1:
			    key = 94;
			    break;
			case 2:
			    key = 125;
			    break;
			case 3:
			    key = 18;
			    break;
		    }
		    buf[i] = (char) (buf[i] ^ key);
		}
		return new String(buf).intern();
		}
}
