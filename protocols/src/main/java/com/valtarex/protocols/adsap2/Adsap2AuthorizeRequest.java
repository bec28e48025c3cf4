/*
 * Builds and checks the ADSAP2 Authorize Request in one of three forms: a certificate alone, or a
 * party id and signature with either a public key or a vContainer. The last two forms go through
 * one shared builder, which adds the count of feature keys and one UTF field per key. isValid
 * accepts the certificate form outright. For the other forms it requires the id, the signature,
 * one credential, the count and exactly that many consecutive key fields. isReplyValid accepts
 * only a 132 reply that passes its own isValid.
 */
package com.valtarex.protocols.adsap2;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;

import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Vector;

/**
 * The ADSAP2 Authorize Request message (command 4), answered by an Adsap2AuthorizeReply (132).
 * Either field 1 holds the other party's certificate, or the other party is named by
 * field 2 (id), field 4 (signature) and field 3 (public key) or field 5 (vContainer);
 * field 6 then counts the requested license feature keys held in fields 7 and up.
 */
public class Adsap2AuthorizeRequest extends Adsap2Message
{
    private static final String NAME = "Adsap2AuthorizeRequest";
    /**
     * Feature keys use field ids from 7 upward, so key i sits in field 7 + i.
     */
    private static final int FIRST_FEATURE_KEY = 7;

    protected Adsap2AuthorizeRequest(Vector vMessageFields)
    {
        super(4, vMessageFields);
    }

    public X509Certificate getOtherCertificate() throws ExceptionRequestFailed
    {
        return getFieldDataX509Cert(1);
    }

    public String getOtherPartyId() throws ExceptionRequestFailed
    {
        return getFieldDataUTF(2);
    }

    public PublicKey getOtherPublicKey() throws ExceptionRequestFailed
    {
        return getFieldDataPublicKey(3);
    }

    public String getSignature() throws ExceptionRequestFailed
    {
        return getFieldDataUTF(4);
    }

    public String getVContainer() throws ExceptionRequestFailed
    {
        return getFieldDataUTF(5);
    }

    public String[] getRequestedLicenseFeatureKeys() throws ExceptionRequestFailed
    {
        // The array is sized by the count in field 6; with a count of 2 the keys are read from
        // fields 7 and 8.
        String[] keys = new String[getFieldDataShort(6)];
        for (int i = 0; i < keys.length; i++)
        {
            keys[i] = getFieldDataUTF(FIRST_FEATURE_KEY + i);
        }
        return keys;
    }

    @Override
    public boolean isValid()
    {
        // A certificate in field 1 makes the message valid without looking at any other field.
        if (isFieldAvailable(1))
        {
            return true;
        }
        if (isFieldAvailable(2) && isFieldAvailable(4) && (isFieldAvailable(3) || isFieldAvailable(5))
            && isFieldAvailable(6))
        {
            try
            {
                int count = getFieldDataShort(6);
                int i = 0;
                // Counts consecutive key fields from 7 and stops at the first gap; with a count of
                // 3, fields 7, 8 and 9 must all be present.
                while (i < count && isFieldAvailable(FIRST_FEATURE_KEY + i))
                {
                    i++;
                }
                // A count of 0 passes here; a negative count fails, since the loop leaves i at 0.
                if (i == count)
                {
                    return true;
                }
            }
            catch (ExceptionRequestFailed ex)
            {
                // an unreadable count is reported below
            }
        }
        Trace.logError(NAME, "missing field");
        return false;
    }

    @Override
    public boolean isReplyValid(Adsap2Message message)
    {
        if (message == null || message.getCommandId() != 132)
        {
            Trace.logError(NAME, "unexpected reply");
            return false;
        }
        // Only the command id is checked here; the reply checks its own fields.
        return message.isValid();
    }

    public static Adsap2AuthorizeRequest createAuthorizeRequest(X509Certificate otherCertificate)
        throws ExceptionRequestFailed
    {
        if (otherCertificate == null)
        {
            Trace.logError(NAME, "null certificate");
            throw new ExceptionRequestFailed();
        }
        Vector vFields = new Vector();
        vFields.add(MessageField.createMessageFieldX509Cert(1, otherCertificate));
        return new Adsap2AuthorizeRequest(vFields);
    }

    public static Adsap2AuthorizeRequest createAuthorizeRequest(String otherPartyId, PublicKey otherPublicKey,
        String signature, String[] requestedLicenseFeatureKeys) throws ExceptionRequestFailed
    {
        // The public key is checked here because the vContainer overload below passes its value
        // through without a null check.
        if (otherPublicKey == null)
        {
            Trace.logError(NAME, "null public key");
            throw new ExceptionRequestFailed();
        }
        return create(otherPartyId, signature,
            MessageField.createMessageFieldPublicKey(3, otherPublicKey), requestedLicenseFeatureKeys);
    }

    public static Adsap2AuthorizeRequest createAuthorizeRequest(String otherPartyId, String signature,
        String vContainer, String[] requestedLicenseFeatureKeys) throws ExceptionRequestFailed
    {
        return create(otherPartyId, signature,
            MessageField.createMessageFieldUTF(5, vContainer), requestedLicenseFeatureKeys);
    }

    private static Adsap2AuthorizeRequest create(String otherPartyId, String signature, MessageField credential,
        String[] requestedLicenseFeatureKeys) throws ExceptionRequestFailed
    {
        // field ids are one byte: the keys must fit into the ids from FIRST_FEATURE_KEY to 255
        if (requestedLicenseFeatureKeys == null || requestedLicenseFeatureKeys.length > 256 - FIRST_FEATURE_KEY)
        {
            Trace.logError(NAME, "bad feature keys");
            throw new ExceptionRequestFailed();
        }
        // Fields go in the order 2, credential (3 or 5), 4, 6, then 7 and up; isValid finds them
        // by id, so this order does not affect validity.
        Vector vFields = new Vector();
        vFields.add(MessageField.createMessageFieldUTF(2, otherPartyId));
        vFields.add(credential);
        vFields.add(MessageField.createMessageFieldUTF(4, signature));
        vFields.add(MessageField.createMessageFieldShort(6, requestedLicenseFeatureKeys.length));
        for (int i = 0; i < requestedLicenseFeatureKeys.length; i++)
        {
            vFields.add(MessageField.createMessageFieldUTF(FIRST_FEATURE_KEY + i, requestedLicenseFeatureKeys[i]));
        }
        return new Adsap2AuthorizeRequest(vFields);
    }
}
