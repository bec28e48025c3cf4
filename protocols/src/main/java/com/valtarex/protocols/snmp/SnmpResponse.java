package com.valtarex.protocols.snmp;

/**
 * The outcome of an SNMP operation: the varbinds, the error status and the error index.
 */
public class SnmpResponse
{
    private VarBindList varBindList;
    private int errorStatus;
    private int errorIndex;

    public SnmpResponse(VarBindList varBindList, int errorStatus, int errorIndex)
    {
        this.varBindList = varBindList;
        this.errorStatus = errorStatus;
        this.errorIndex = errorIndex;
    }

    public VarBindList getVarBindList()
    {
        return varBindList;
    }

    public int getErrorStatus()
    {
        return errorStatus;
    }

    public int getErrorIndex()
    {
        return errorIndex;
    }
}
