package com.valtarex.protocols.snmp;

/**
 * Access to the MIB objects of one agent: get, get-next and set of a VarBindList.
 */
public abstract class AbstractMibAccess
{
    public static int controlFlag;
    public static int loopGuard;
    public static int debugFlag;

    protected abstract SnmpResponse get(VarBindList bindList);

    protected abstract SnmpResponse getNext(VarBindList bindList);

    protected abstract SnmpResponse set(VarBindList bindList);
}
