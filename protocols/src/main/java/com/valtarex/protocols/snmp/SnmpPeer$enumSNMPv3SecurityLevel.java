package com.valtarex.protocols.snmp;

/** The SNMPv3 security level of an SnmpPeer. */
public enum SnmpPeer$enumSNMPv3SecurityLevel
{
    noAuthNoPriv, authNoPriv, authPriv
}
