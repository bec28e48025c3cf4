package com.valtarex.protocols.adsap2;

import com.valtarex.lib.exceptions.ExceptionRequestFailed;

import java.util.Vector;

/**
 * The ADSAP2 Authorize Reply message (command 132), carrying the status in field 1.
 */
public class Adsap2AuthorizeReply extends Adsap2StatusReply
{
    protected Adsap2AuthorizeReply(Vector vMessageFields)
    {
        super(132, vMessageFields);
    }

    public static Adsap2AuthorizeReply createAuthorizeReply(int status) throws ExceptionRequestFailed
    {
        return new Adsap2AuthorizeReply(statusFields(status));
    }
}
