package com.valtarex.protocols.snmp;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * A node of the tree of MIB objects by OID, with what the loaded MIBs say about it.
 * Type codes: 1 integer, 2 real, 3 octets or bits, 4 sequence, 5 sequence of, 6 and 7 text, 8 IP address,
 * 9 MAC address, 255 other. Status codes: 1 optional, 2 mandatory, 3 current, 4 deprecated, 5 obsolete.
 */
public class MibNode
{
    private static final MibNode root = new MibNode(null, 0);

    private final MibNode parent;
    private final int id;
    private final AsnObjectIdentifier oid;
    private final Map<Integer, MibNode> children = new TreeMap<Integer, MibNode>();
    private String name;
    private final Set<String> mibs = new LinkedHashSet<String>();
    private boolean readable;
    private boolean writable;
    private String description;
    private int status;
    private int type;
    private String typeSymbol;
    private final List<MibNode> index = new ArrayList<MibNode>();
    private final Map<String, String> symbols = new LinkedHashMap<String, String>();
    private final List<MibConstraint> constraints = new ArrayList<MibConstraint>();

    private MibNode(MibNode parent, int id)
    {
        this.parent = parent;
        this.id = id;
        if (parent == null)
        {
            oid = new AsnObjectIdentifier();
            name = "";
        }
        else
        {
            int[] parentArcs = parent.oid.getOidValue() == null ? new int[0] : parent.oid.getOidValue();
            int[] arcs = new int[parentArcs.length + 1];
            System.arraycopy(parentArcs, 0, arcs, 0, parentArcs.length);
            arcs[parentArcs.length] = id;
            oid = new AsnObjectIdentifier(arcs);
            name = Integer.toString(id);
        }
    }

    /** @return the root of the tree, which has no OID arcs */
    public static MibNode getRoot()
    {
        return root;
    }

    /** @return the node of the OID, created with its ancestors if not yet in the tree */
    public static MibNode getNode(AsnObjectIdentifier oid)
    {
        MibNode node = root;
        synchronized (root)
        {
            for (int arc : oid.getOidValue())
            {
                MibNode child = node.children.get(arc);
                if (child == null)
                {
                    child = new MibNode(node, arc);
                    node.children.put(arc, child);
                }
                node = child;
            }
        }
        return node;
    }

    public MibNode getChild(int id)
    {
        synchronized (root)
        {
            return children.get(id);
        }
    }

    /** @return the children, ordered by id */
    public Collection<MibNode> getChildren()
    {
        synchronized (root)
        {
            return new ArrayList<MibNode>(children.values());
        }
    }

    /**
     * A number names the child of that id; any other name is looked up below this node, nearest first.
     *
     * @return the node or null
     */
    public MibNode findDescendent(String name)
    {
        if (name.matches("\\d{1,9}"))
        {
            return getChild(Integer.parseInt(name));
        }
        Deque<MibNode> queue = new ArrayDeque<MibNode>(getChildren());
        while (!queue.isEmpty())
        {
            MibNode node = queue.removeFirst();
            if (name.equals(node.getName()))
            {
                return node;
            }
            queue.addAll(node.getChildren());
        }
        return null;
    }

    public AsnObjectIdentifier getOid()
    {
        return oid;
    }

    public int getId()
    {
        return id;
    }

    /** @return the symbolic name, or the id while no MIB names the node */
    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    /** @return the names from the top of the tree down to this node, separated by '.' */
    public String getFullName()
    {
        return parent == null || parent == root ? name : parent.getFullName() + "." + name;
    }

    /** @return the names of the MIBs that define this node */
    public Set<String> getMibs()
    {
        return mibs;
    }

    /** Records a MIB that defines this node, if the filter (a regular expression, empty for all) matches its name. */
    public void addMib(String mibName, String filter)
    {
        if (filter.length() == 0 || mibName.matches(filter))
        {
            mibs.add(mibName);
        }
    }

    public boolean isReadable()
    {
        return readable;
    }

    public void setReadable(boolean readable)
    {
        this.readable = readable;
    }

    public boolean isWritable()
    {
        return writable;
    }

    public void setWritable(boolean writable)
    {
        this.writable = writable;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public int getStatus()
    {
        return status;
    }

    public void setStatus(int status)
    {
        this.status = status;
    }

    public int getType()
    {
        return type;
    }

    public void setType(int type)
    {
        this.type = type;
    }

    /** @return the name of the type the syntax refers to (e.g. a textual convention), or null */
    public String getTypeSymbol()
    {
        return typeSymbol;
    }

    public void setTypeSymbol(String typeSymbol)
    {
        this.typeSymbol = typeSymbol;
    }

    /** @return the index objects of a table row */
    public List<MibNode> getIndex()
    {
        return index;
    }

    public void addIndex(MibNode indexNode)
    {
        index.add(indexNode);
    }

    /** @return the enumerated values (or bit names): symbol to number as a string */
    public Map<String, String> getSymbols()
    {
        return symbols;
    }

    public void addEnumValue(String symbol, String value)
    {
        symbols.put(symbol, value);
    }

    public List<MibConstraint> getConstraints()
    {
        return constraints;
    }

    public void addConstraint(MibConstraint constraint)
    {
        constraints.add(constraint);
    }
}
