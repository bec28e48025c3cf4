package com.valtarex.protocols.snmp;

/**
 * Opens MibObjectName's private constructors to the package.
 */
final class MibObjectNameToken
{
    private MibObjectNameToken()
    {
    }
}
