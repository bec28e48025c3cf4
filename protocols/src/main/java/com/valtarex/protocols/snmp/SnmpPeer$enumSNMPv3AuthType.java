package com.valtarex.protocols.snmp;

/** The SNMPv3 authentication protocol of an SnmpPeer. */
public enum SnmpPeer$enumSNMPv3AuthType
{
    MD5, SHA
}
