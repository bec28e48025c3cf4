package com.valtarex.protocols.snmp;

/** The SNMPv3 privacy protocol of an SnmpPeer, with the name it goes by. */
public enum SnmpPeer$enumSNMPv3PrivType
{
    DES("DES"), AES_128("AES128"), AES_192("AES192"), AES_256("AES256");

    private final String value;

    SnmpPeer$enumSNMPv3PrivType(String value)
    {
        this.value = value;
    }

    public String getValue()
    {
        return value;
    }
}
