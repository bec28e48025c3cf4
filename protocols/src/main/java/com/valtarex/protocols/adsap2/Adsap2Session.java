package com.valtarex.protocols.adsap2;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionNotSupported;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.net.ssl.SSLSocket;

/**
 * One ADSAP2 session over an SSL socket: the client side performs requests,
 * the server side processes them.
 */
class Adsap2Session
{
    private static final String NAME = "Adsap2Session";
    private final SSLSocket socket;
    private DataInputStream input;
    private OutputStream output;

    Adsap2Session(SSLSocket socket)
    {
        this.socket = socket;
    }

    /** Completes the SSL handshake and opens the streams. */
    void startSession() throws IOException
    {
        socket.startHandshake();
        input = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        output = socket.getOutputStream();
    }

    private void writeMessage(Adsap2Message message) throws IOException
    {
        output.write(message.toByteArray());
        output.flush();
    }

    /** Sends request and returns its reply; a reply the request does not accept fails. */
    Adsap2Message performRequest(Adsap2Message request) throws ExceptionRequestFailed, IOException
    {
        writeMessage(request);
        Adsap2Message reply = Adsap2Message.readMessage(input);
        if (!request.isReplyValid(reply))
        {
            Trace.logError(NAME, "invalid reply " + reply.getCommandId());
            throw new ExceptionRequestFailed();
        }
        return reply;
    }

    /** Reads one request, has handler answer it for the peer's address and sends the reply. */
    void processRequest(InterfaceAdsap2RequestHandler handler)
        throws ExceptionRequestFailed, ExceptionNotSupported, IOException
    {
        Adsap2Message request = Adsap2Message.readMessage(input);
        writeMessage(handler.handleRequest(socket.getInetAddress().getHostAddress(), request));
    }
}
