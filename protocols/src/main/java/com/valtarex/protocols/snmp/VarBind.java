package com.valtarex.protocols.snmp;

import com.valtarex.lib.exceptions.ExceptionNoValue;

/**
 * An OID and its value.
 */
public class VarBind
{
    private AsnObjectIdentifier oid;
    private AsnObject value;

    public VarBind(AsnObjectIdentifier oid, AsnObject value)
    {
        this.oid = oid;
        this.value = value;
    }

    /** @throws ExceptionNoValue if the varbind has no OID */
    public AsnObjectIdentifier getOidName() throws ExceptionNoValue
    {
        if (oid == null)
        {
            throw new ExceptionNoValue();
        }
        return oid;
    }

    public AsnObject getAsnObject()
    {
        return value;
    }

    /**
     * @return the name of the deepest MIB node with a symbolic name on the OID, followed by the remaining arcs;
     *         the plain OID if no such node is known
     */
    public String getName()
    {
        int[] arcs = oid == null ? null : oid.getOidValue();
        if (arcs == null)
        {
            return "";
        }
        MibNode node = MibNode.getRoot();
        String name = null;
        int named = 0;
        for (int i = 0; i < arcs.length && (node = node.getChild(arcs[i])) != null; i++)
        {
            if (!node.getName().equals(Integer.toString(arcs[i])))
            {
                name = node.getName();
                named = i + 1;
            }
        }
        StringBuilder sb = new StringBuilder(name == null ? "" : name);
        for (int i = named; i < arcs.length; i++)
        {
            sb.append(sb.length() == 0 ? "" : ".").append(arcs[i]);
        }
        return sb.toString();
    }

    /** @return the tag of the value */
    public int getSyntax()
    {
        return value.getTag();
    }

    public String getStringValue()
    {
        return value.getStringValue();
    }
}
