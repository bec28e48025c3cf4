/*
 * Listens on a local port for a single incoming connection and hands it to an IPv6ProxyClient,
 * which connects onward to the configured host and port. The constructor starts a background
 * thread at once. run() picks the first free port at or above the requested one, binds to it,
 * notifies waiters, then accepts once within the configured timeout. getPort() blocks until the
 * bind has happened or failed and reports -1 on failure, while stop() closes the listener, stops
 * any client and interrupts the thread.
 */
package com.valtarex.protocols.app;

import com.valtarex.lib.debug.Trace;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

public class IPv6ProxyServer implements Runnable
{
	String host = "";
	int port = 0;
	/**
	 * boundPort becomes -1 after any failure in run(), and that value is what ends the wait in
	 * getPort().
	 */
	int boundPort = 0;
	int timeout = 0;
	ServerSocket serverSocket = null;
	IPv6ProxyClient client = null;
	private Thread thread = null;
		
	public IPv6ProxyServer(String strHost, int iServerPort, int iTimeout)
	{
		Trace.logInfo(strings[5], strings[4]+strHost+strings[2]+iServerPort+strings[6]+iTimeout);
		host=strHost;
		port=iServerPort;
		timeout=iTimeout;
		// The thread is named with a logged prefix plus the requested port and starts inside the
		// constructor, so run() can begin before the constructor returns.
		thread = new Thread(this, strings[3] + iServerPort);
		thread.start();
	}
	
	public void run()
	{
		Socket socket = null;
		try
		{
			// For example, if port 5000 is taken and 5001 is free, findFreePort returns 5001 and
			// the listener binds there, while the client below still targets port.
			boundPort = findFreePort(port);
			Trace.logInfo(strings[11], strings[12]+boundPort);
			serverSocket = new ServerSocket(boundPort);
			// If no connection arrives within timeout milliseconds, accept() throws
			// SocketTimeoutException, which is an IOException. A timeout of 0 waits forever.
			serverSocket.setSoTimeout(timeout);
			// wake up callers waiting in getPort()
			synchronized (this)
			{
				// serverSocket is already set at this point, so the wait loop in getPort() exits
				// once it is woken. notifyAll requires holding this object's monitor.
				this.notifyAll();
			}
			try
			{
				socket=serverSocket.accept();
				Trace.logInfo(strings[7], strings[14]+socket.getInetAddress().getHostAddress()+strings[13]+port);
				// The client connects to host on the original port, not on boundPort.
				client = new IPv6ProxyClient(host, socket, port);
				client.start();
			}
			catch (IOException e)
			{
				
				Trace.logError(strings[15], strings[8], e);
				// A failed or timed-out accept sets boundPort to -1, but a caller that has already
				// returned from getPort() keeps the earlier value.
				boundPort=-1;
				if (socket != null) socket.close();
			}
		}
		catch (IOException e)
		{
			Trace.logError(strings[10], strings[9], e);
			boundPort=-1;
			e.printStackTrace();
			// Waiters are notified on this path too, because serverSocket stays null and only
			// boundPort == -1 ends their loop.
			synchronized (this)
			{
				this.notifyAll();
			}
		}
		
	}
	
	public boolean isRunning()
	{
		// Only stop() clears thread, so this stays true after run() ends on its own.
		return (thread != null);
	}
	
	public int getPort()
	{
		synchronized (this)
		{
			try
			{
				while (serverSocket == null && boundPort != -1) this.wait();
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}
		Trace.logInfo(strings[1],strings[0]+boundPort);
		// If the wait is interrupted, the current boundPort is returned, and that can still be 0
		// before run() has picked a port.
		return boundPort;
	}
	
	public void stop()
	{
		try
		{
		    // closing the server socket wakes up a thread blocked in serverSocket.accept()
		    if (serverSocket != null) serverSocket.close();
		}
		catch (IOException e)
	        {
			Trace.logError(strings[17], strings[16], e);
	            e.printStackTrace();
	        }
		    
		if (client != null) client.stopClient();
		    
		// Copying thread to a local before clearing the field makes isRunning() turn false before
		// the interrupt is sent.
		Thread th = thread;
		thread = null;
		if (th != null)
		{
		    th.interrupt();
		}
		
	}
		
	private int findFreePort(int iPort)
	{
		int port = iPort;
		while (true)
		{
			try
			{
				// A port counts as free if a ServerSocket can bind to it and close again. There is
				// no upper bound: each IOException just moves the loop on to the next port.
				ServerSocket sTest = new ServerSocket(port);
				sTest.close();
				return port;
			}
			catch (IOException e)
			{
				port++;
			}
		}
	}
	
	private static final String[] strings =
	{
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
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
			    // Same scheme, with keys 83, 5, 22, 48, and 121 for index 4.
			    int key = 121;
	
			    xorChars[0] = (char) (xorChars[0] ^ key);
			    return xorChars;
			}
		    }
			
		    private static String xorDecode(char[] buf)
		    {
			for (int i = 0, length = buf.length; i < length; i++)
			{
			    int key = 121;
	
			    switch (i % 5)
			    {
				case 0:
				    key = 83;
				    break;
				case 1:
				    key = 5;
				    break;
				case 2:
				    key = 22;
				    break;
				case 3:
				    key = 48;
				    break;
			    }
			    buf[i] = (char) (buf[i] ^ key);
			}
			return new String(buf).intern();
		    }
	
}
