/*
 * An ordered list of VarBinds backed by a synchronized Vector; add appends, and index access is
 * bounds-checked.
 */
package com.valtarex.protocols.snmp;

import java.util.Vector;

/**
 * The varbinds of a request or response, in order.
 */
public class VarBindList
{
    private Vector<VarBind> varBinds = new Vector<VarBind>();

    public void addVarBind(VarBind varBind)
    {
        varBinds.add(varBind);
    }

    public VarBind varbindAt(int index) throws ExceptionInvalidIndex
    {
        if (index < 0 || index >= varBinds.size())
        {
            throw new ExceptionInvalidIndex();
        }
        return varBinds.get(index);
    }

    public void removeVarBindAt(int index) throws ExceptionInvalidIndex
    {
        // Checking through varbindAt first makes a bad index throw ExceptionInvalidIndex rather
        // than the Vector's own exception.
        varbindAt(index);
        varBinds.remove(index);
    }

    public int size()
    {
        return varBinds.size();
    }
}
