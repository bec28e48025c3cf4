package com.valtarex.protocols.adsap2;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;

import java.security.cert.X509Certificate;
import java.util.Vector;

/**
 * Adsap2PreauthorizeRequest message
 */
public class Adsap2PreauthorizeRequest extends Adsap2Message
{
    private static final String[] strings = {
        decodeString(toCharArray("")),
        decodeString(toCharArray("")),
        decodeString(toCharArray("")),
        decodeString(toCharArray("")),
        decodeString(toCharArray("")),
        decodeString(toCharArray("")),
        decodeString(toCharArray("")),
        decodeString(toCharArray("")),
        decodeString(toCharArray("")),
        decodeString(toCharArray(""))
    };

    /**
     * Constructor. Builds a Adsap2PreauthorizeRequest object from its message fields
     * @param vMessageFields MessageFields vector
     */
    protected Adsap2PreauthorizeRequest(Vector vMessageFields)
    {
        super(3, vMessageFields);
    }

    /**
     * public method to get session x509 certificate
     * @return the session certificate carried by this message
     * @throws ExceptionRequestFailed if the certificate field cannot be read
     */
    public X509Certificate getSessionCertificate() throws ExceptionRequestFailed
    {
        return getFieldDataX509Cert(1);
    }

    /**
     * public method to test if a message is valid
     * @return true if valid, false - otherwise
     */
    @Override
    public boolean isValid()
    {
        if (!isFieldAvailable(1))
        {
            Trace.logError(strings[6], strings[7]);
            return false;
        }
        return true;
    }

    /**
     * public method to check if a reply message is valid
     * @param message the reply message
     * @return true if valid, false - otherwise
     */
    @Override
    public boolean isReplyValid(Adsap2Message message)
    {
        Trace.logInfo(strings[2], strings[4]);
        if (message == null)
        {
            Trace.logError(strings[1], strings[3]);
            return false;
        }
        if (message.getCommandId() != 131)
        {
            Trace.logError(strings[0], strings[5] + message.getCommandId() + "");
            return false;
        }
        return message.isValid();
    }

    /**
     * public static method to create a Adsap2PreauthorizeRequest object
     * @param sessionCertificate a valid session certificate
     * @return Adsap2PreauthorizeRequest object
     * @throws ExceptionRequestFailed if the certificate is null or cannot be stored
     */
    public static Adsap2PreauthorizeRequest createPreauthorizeRequest(X509Certificate sessionCertificate)
        throws ExceptionRequestFailed
    {
        try
        {
            if (sessionCertificate == null)
            {
                Trace.logError(strings[8], strings[9]);
                throw new ExceptionRequestFailed();
            }

            Vector vFields = new Vector();
            vFields.add(MessageField.createMessageFieldX509Cert(1, sessionCertificate));
            return new Adsap2PreauthorizeRequest(vFields);
        }
        catch (ExceptionRequestFailed ex)
        {
            throw ex;
        }
    }

    private static char[] toCharArray(String s)
    {
        char ac[] = s.toCharArray();
        if (ac.length == 1)
            ac[0] ^= 0x42;
        return ac;
    }

    // XORs each character with a repeating five-value key
    private static String decodeString(char ac[])
    {
        int l = ac.length;
        for (int j = 0; j < l; j++)
        {
            char c = ac[j];
            int k = j % 5;
            ac[j] = (char) ((k != 0 ? ((k != 1 ? ((k != 2 ? ((k != 3 ? 66 : 56)) : 88)) : 79)) : 38) ^ c);
        }
        return (new String(ac)).intern();
    }
}
