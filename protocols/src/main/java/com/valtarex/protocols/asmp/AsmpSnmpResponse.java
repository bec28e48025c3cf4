package com.valtarex.protocols.asmp;

import com.valtarex.protocols.snmp.SnmpResponse;
import com.valtarex.protocols.snmp.VarBindList;

/**
 * The outcome of an SNMP operation over an ASMP session; the error status may
 * also be one of AsmpErrorStatus.
 */
public class AsmpSnmpResponse
extends SnmpResponse
{
    AsmpSnmpResponse(VarBindList varBindList, int errorStatus, int errorIndex)
    {
        super(varBindList, errorStatus, errorIndex);
    }
}
