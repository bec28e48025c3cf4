package com.valtarex.protocols.adsap2;

import com.valtarex.lib.exceptions.ExceptionRequestFailed;

import java.util.Vector;

/**
 * The ADSAP2 Preauthorize Reply message (command 131), carrying the status in field 1.
 */
public class Adsap2PreauthorizeReply extends Adsap2StatusReply
{
    protected Adsap2PreauthorizeReply(Vector vMessageFields)
    {
        super(131, vMessageFields);
    }

    public static Adsap2PreauthorizeReply createPreauthorizeReply(int status) throws ExceptionRequestFailed
    {
        return new Adsap2PreauthorizeReply(statusFields(status));
    }
}
