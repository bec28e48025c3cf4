/*
 * Builds one GET request from the command line, with one variable binding per OID argument and a
 * null value in each, and sends it to the host through ThreadSnmpService. It then prints each
 * returned binding as "oid = value". The service runs only for this one request and is shut down
 * before the reply is read. A nonzero error status ends the program with exit code 1, and bad
 * usage ends it with 2.
 */
package com.valtarex.examples;

import com.valtarex.protocols.snmp.AsnNull;
import com.valtarex.protocols.snmp.AsnObjectIdentifier;
import com.valtarex.protocols.snmp.SnmpRequest;
import com.valtarex.protocols.snmp.ThreadSnmpService;
import com.valtarex.protocols.snmp.VarBind;
import com.valtarex.protocols.snmp.VarBindList;

import java.net.InetAddress;
import java.util.Arrays;

/**
 * GETs the OIDs given after the host from its SNMP agent (UDP port 161) and prints each value with its OID.
 * Usage: SnmpGetExample host oid... (community "public", or the system property snmp.community)
 */
public class SnmpGetExample
{
    public static void main(String[] args) throws Exception
    {
        if (args.length < 2)
        {
            System.err.println("usage: SnmpGetExample host oid...");
            System.exit(2);
        }
        VarBindList request = new VarBindList();
        for (int i = 1; i < args.length; i++)
        {
            // Strips one leading dot and splits on dots, so ".1.3.6.1.2.1.1.1.0" gives the arcs
            // 1,3,6,1,2,1,1,1,0; an arc that is not a number throws NumberFormatException.
            int[] arcs = Arrays.stream(args[i].replaceFirst("^\\.", "").split("\\.")).mapToInt(Integer::parseInt).toArray();
            request.addVarBind(new VarBind(new AsnObjectIdentifier(arcs), new AsnNull()));
        }
        SnmpRequest get = new SnmpRequest(request, InetAddress.getByName(args[0]),
                System.getProperty("snmp.community", "public"), 0xA0, 2000, 2);

        ThreadSnmpService.startup();
        try
        {
            ThreadSnmpService.getInstance().request(get);
        }
        finally
        {
            // Sits in finally so the service is shut down even when the request throws.
            ThreadSnmpService.shutdown();
        }
        if (get.getErrorStatus() != 0)
        {
            System.err.println("error status " + get.getErrorStatus() + ", index " + get.getErrorIndex());
            System.exit(1);
        }
        VarBindList response = get.getVarBindList();
        for (int i = 0; i < response.size(); i++)
        {
            VarBind varBind = response.varbindAt(i);
            System.out.println(varBind.getOidName().getStringValue() + " = " + varBind.getStringValue());
        }
    }
}
