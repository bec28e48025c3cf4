package com.valtarex.protocols.snmp;

/** The SNMP version an SnmpPeer speaks. */
public enum SnmpPeer$enumSNMPversion
{
    v1, v2c, v3
}
