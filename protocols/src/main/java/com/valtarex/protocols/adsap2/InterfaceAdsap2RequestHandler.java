package com.valtarex.protocols.adsap2;

import com.valtarex.lib.exceptions.ExceptionNotSupported;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;

import java.security.cert.X509Certificate;

/**
 * Answers the requests that an Adsap2Server receives.
 */
public interface InterfaceAdsap2RequestHandler
{
    /** @return the certificates trusted for a client connecting from serverId (its address) */
    X509Certificate[] getCertificates(String serverId);

    /** Called once the server has stopped. */
    void serverStopped();

    /** @return the reply to requestMessage, received from serverId */
    Adsap2Message handleRequest(String serverId, Adsap2Message requestMessage)
        throws ExceptionRequestFailed, ExceptionNotSupported;
}
