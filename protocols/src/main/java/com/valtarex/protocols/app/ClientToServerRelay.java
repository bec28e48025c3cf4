package com.valtarex.protocols.app;

import java.io.IOException;
import java.io.InputStream;

/**
 * Copies the bytes of the proxy's client to the server until either side
 * ends, then closes the client.
 */
class ClientToServerRelay extends Thread
{
	private final IPv6ProxyClient client;

	ClientToServerRelay(IPv6ProxyClient client)
	{
		this.client = client;
	}

	public void run()
	{
		byte[] buffer = new byte[4096];
		try
		{
			InputStream in = client.clientSocket.getInputStream();
			for (int n; (n = in.read(buffer)) != -1; )
			{
				client.toServer.write(buffer, 0, n);
				client.toServer.flush();
			}
		}
		catch (IOException e)
		{
			// either side has ended
		}
		IPv6ProxyClient.closeClient(client);
	}
}
