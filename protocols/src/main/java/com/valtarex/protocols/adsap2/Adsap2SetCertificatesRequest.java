/*
 * Builds and checks the message that installs a certificate pair and a private key.
 * createSetCertificatesRequest packs the three values into fields 1 to 3, and the getters decode
 * them again on the receiving side. isValid requires all three fields, and isReplyValid accepts
 * only a command 129 reply that itself carries its status field.
 */
package com.valtarex.protocols.adsap2;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Vector;

/**
 * The ADSAP2 Set Certificates Request message (command 1):
 * field 1 own certificate, field 2 root certificate, field 3 private key.
 * Answered by an Adsap2StatusReply (command 129).
 */
public class Adsap2SetCertificatesRequest extends Adsap2Message
{
    private static final String NAME = "Adsap2SetCertificatesRequest";

    protected Adsap2SetCertificatesRequest(Vector vMessageFields)
    {
        super(1, vMessageFields);
    }

    public X509Certificate getOwnCertificate() throws ExceptionRequestFailed
    {
        return getFieldDataX509Cert(1);
    }

    public X509Certificate getRootCertificate() throws ExceptionRequestFailed
    {
        return getFieldDataX509Cert(2);
    }

    public PrivateKey getPrivateKey() throws ExceptionRequestFailed
    {
        return getFieldDataPrivateKey(3);
    }

    @Override
    public boolean isValid()
    {
        // All three fields are needed, so any one of them missing makes the whole request invalid.
        if (!isFieldAvailable(1) || !isFieldAvailable(2) || !isFieldAvailable(3))
        {
            Trace.logError(NAME, "missing field");
            return false;
        }
        return true;
    }

    @Override
    public boolean isReplyValid(Adsap2Message message)
    {
        // A null reply, or one with any other command id such as 130, is refused before its fields
        // are looked at. A 129 reply is then checked by its own isValid, which for
        // Adsap2StatusReply means field 1 is present.
        if (message == null || message.getCommandId() != 129)
        {
            Trace.logError(NAME, "unexpected reply");
            return false;
        }
        return message.isValid();
    }

    public static Adsap2SetCertificatesRequest createSetCertificatesRequest(
        X509Certificate ownCertificate, X509Certificate rootCertificate, PrivateKey privateKey)
        throws ExceptionRequestFailed
    {
        // Nulls are refused here, so a request with a missing field is never built.
        if (ownCertificate == null || rootCertificate == null || privateKey == null)
        {
            Trace.logError(NAME, "null argument");
            throw new ExceptionRequestFailed();
        }
        Vector vFields = new Vector();
        vFields.add(MessageField.createMessageFieldX509Cert(1, ownCertificate));
        vFields.add(MessageField.createMessageFieldX509Cert(2, rootCertificate));
        vFields.add(MessageField.createMessageFieldPrivateKey(3, privateKey));
        return new Adsap2SetCertificatesRequest(vFields);
    }
}
