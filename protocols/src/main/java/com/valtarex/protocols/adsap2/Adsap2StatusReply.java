/*
 * Carries one status value as a short in field 1. The factory methods give the same layout command
 * id 129 or 130, and subclasses such as the preauthorize reply (command 131) share statusFields.
 */
package com.valtarex.protocols.adsap2;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;

import java.util.Vector;

/**
 * An ADSAP2 reply that carries the execution status in field 1:
 * command 129 answers Set Certificates, 130 Clear Certificates.
 */
public class Adsap2StatusReply extends Adsap2Message
{
    protected Adsap2StatusReply(int commandId, Vector vMessageFields)
    {
        super(commandId, vMessageFields);
    }

    public int getStatus() throws ExceptionRequestFailed
    {
        return getFieldDataShort(1);
    }

    @Override
    public boolean isValid()
    {
        if (!isFieldAvailable(1))
        {
            // getClass().getName() puts the concrete subclass in the log, for example
            // Adsap2PreauthorizeReply.
            Trace.logError(getClass().getName(), "missing status");
            return false;
        }
        return true;
    }

    /**
     * Returns a new vector holding one field, so each reply gets its own list.
     */
    static Vector statusFields(int status) throws ExceptionRequestFailed
    {
        Vector vFields = new Vector();
        vFields.add(MessageField.createMessageFieldShort(1, status));
        return vFields;
    }

    public static Adsap2StatusReply createSetCertificatesReply(int status) throws ExceptionRequestFailed
    {
        return new Adsap2StatusReply(129, statusFields(status));
    }

    public static Adsap2StatusReply createClearCertificatesReply(int status) throws ExceptionRequestFailed
    {
        return new Adsap2StatusReply(130, statusFields(status));
    }
}
