package com.valtarex.protocols.snmp;

/**
 * Opens SnmpServiceThread's private constructor to the package.
 */
final class ServiceThreadToken
{
    private ServiceThreadToken()
    {
    }
}
