package com.valtarex.protocols.app;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Copies the bytes of the server back to the proxy's client until either side
 * ends, then closes the client.
 */
class ServerToClientRelay extends Thread
{
	private final IPv6ProxyClient client;

	ServerToClientRelay(IPv6ProxyClient client)
	{
		this.client = client;
	}

	public void run()
	{
		byte[] buffer = new byte[4096];
		try
		{
			OutputStream out = client.clientSocket.getOutputStream();
			for (int n; (n = client.fromServer.read(buffer)) != -1; )
			{
				out.write(buffer, 0, n);
				out.flush();
			}
		}
		catch (IOException e)
		{
			// either side has ended
		}
		IPv6ProxyClient.closeClient(client);
	}
}
