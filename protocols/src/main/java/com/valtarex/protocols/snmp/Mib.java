package com.valtarex.protocols.snmp;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The MIBs loaded so far, by the names MibNode.addMib records.
 */
public class Mib
{
    /** @return each MIB name, sorted, with the nodes (MibNode) that MIB defines, in OID order */
    public static Map<String, List<MibNode>> getAllMibs()
    {
        Map<String, List<MibNode>> mibs = new TreeMap<String, List<MibNode>>();
        collect(MibNode.getRoot(), mibs);
        return mibs;
    }

    private static void collect(MibNode node, Map<String, List<MibNode>> mibs)
    {
        for (String mibName : node.getMibs())
        {
            mibs.computeIfAbsent(mibName, k -> new ArrayList<MibNode>()).add(node);
        }
        for (MibNode child : node.getChildren())
        {
            collect(child, mibs);
        }
    }

    /**
     * Prints each loaded MIB with its number of nodes to System.out.
     *
     * @param verbose also print each node's OID and name
     */
    public static void dumpLoadedMibs(boolean verbose)
    {
        for (Map.Entry<String, List<MibNode>> mib : getAllMibs().entrySet())
        {
            System.out.println(mib.getKey() + ": " + mib.getValue().size() + " nodes");
            for (int i = 0; verbose && i < mib.getValue().size(); i++)
            {
                MibNode node = mib.getValue().get(i);
                System.out.println("  " + node.getOid().getStringValue() + " " + node.getName());
            }
        }
    }
}
