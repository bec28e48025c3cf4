package com.valtarex.protocols.snmp;

/**
 * Class that supports entering a MIB object name as a hybrid of symbolic name and OID notation, i.e, symbolic names and numeric OIDs intermixed. Any manager accepting names of MIB objects from users should use this class to parse the names.
 * <p>
 * Instance names that have no associated nodes in the MibNode tree are parsed as numbers and associated with the parent node.
 */
class MibObjectName implements Comparable {
    /** The node resulting from parsing or null */
    private MibNode node;

    /** The OID resulting from node or null */
    private AsnObjectIdentifier oid;

    /** true if the trimmed name of the object ends with the wildcard marker, meaning include all descendents, including yourself */
    private boolean wildcard;

    /** The mib object name as inputted by user */
    private String text;

    /** @return wildcard */
    boolean isWildcard() {
        return wildcard;
    }

    /** @return node */
    MibNode getNode() {
        return node;
    }

    /** @return oid */
    AsnObjectIdentifier getOid() {
        return oid;
    }

    /** @return text */
    String getName() {
        return text;
    }

    /**
     * Create a MibObjectName from a hybrid OID/string name and a node from which to start looking for symbolic names in.
     * 
     * @param startingNode
     *            The node to star looking for names at
     * @param name
     *            The name to lookup
     */
    MibObjectName(MibNode startingNode, String name) throws ExceptionUnknownMibName {
        parse(startingNode, startingNode.getOid(), name);
    }

    /**
     * Create a MibObjectName from a hybrid OID/string name.
     * 
     * @param nameOid
     *            self-explanatory
     * @param name
     *            The name to look up. This is used for error reporting right now.
     */
    MibObjectName(AsnObjectIdentifier nameOid, String name) throws ExceptionUnknownMibName {
        parse(null, nameOid, name);
    }

    /**
     * Compares two MibObjectName. It compares the oid of both objects, using oid componentwise comparison. An object whose oid has the other object's oid as prefix is larger.
     * 
     * @param otherObjectName
     *            the other MibObjectName to compare this object with
     */
    public int compareTo(Object otherObjectName) {
        int[] oidValue = this.oid.getOidValue();
        int[] objectNameOidValue = ((MibObjectName) otherObjectName).getOid().getOidValue();
        int difference = 0;
        for (int i = 0; i < oidValue.length && i < objectNameOidValue.length; i++) {
            difference = oidValue[i] - objectNameOidValue[i];
            if (difference != 0) {
                return difference;
            }
        }
        return oidValue.length - objectNameOidValue.length;
    }

    public boolean equals(Object otherObjectName) {
        return (this.compareTo(otherObjectName) == 0);
    }

    /**
     * @param startingNode
     *            the node to start looking for symbolic names at, or null
     * @param startingOid
     *            the OID of the starting point, used for error reporting
     * @param name
     *            the name to parse
     */
    private void parse(MibNode startingNode, AsnObjectIdentifier startingOid, String name) throws ExceptionUnknownMibName {
        int[] subids = null;
        int j = 0;
        text = name;
        name = name.trim();
        wildcard = name.endsWith(encodedStrings[0]);

        String localName = name;

        // check whether variable name starts with a symbolic name and if yes assign to node
        if (startingNode != null) {
            int startingIndex = name.indexOf('[');
            if (startingIndex != -1) {
                name = name.substring(0, startingIndex);
            }
            node = startingNode.findDescendent(name);
        }

        if (text.indexOf('[') == -1) {
            // append the terminator if no index follows the variable name
            localName += encodedStrings[1];
        } 
        String[] tokens = localName.split(encodedStrings[2]);
        MibNode nodeReturned;
        for (int i = 0; i < tokens.length; i++) {
            // ignore empty tokens
            if (tokens[i].length() != 0) {
                nodeReturned = null;
                if (startingNode != null) {
                    nodeReturned = startingNode.findDescendent(tokens[i]);
                }
                if (nodeReturned == null) {
                    // not a symbolic name: set up the array of subids from the current node's oid, or the given oid, on first use
                    if (subids == null) {
                        int[] nodeOid = (startingNode != null ? startingNode.getOid() : startingOid).getOidValue();
                        if (nodeOid == null) {
                            nodeOid = new int[] {};
                        }
                        subids = new int[nodeOid.length + (tokens.length - i)];
                        System.arraycopy(nodeOid, 0, subids, 0, nodeOid.length);
                        j = nodeOid.length;
                    }
                    // copy integer value of subid to oid
                    try {
                        subids[j++] = Integer.parseInt(tokens[i]);
                    } catch (NumberFormatException e) {
                        String _node = "", _oid = "";
                        if (startingNode != null) {
                            if (startingNode != MibNode.getRoot()) {
                                _node = startingNode.getFullName() + "";
                            }
                        } else if (startingOid != null) {
                            _oid = startingOid.getStringValue() + "";
                        }
                        throw new ExceptionUnknownMibName(_node + _oid + name);
                    }
                }
                // remember the location for next search in tree (null after a numeric subid)
                startingNode = nodeReturned;
            }
        }
        if (startingNode != null) {
            oid = startingNode.getOid();
        } else {
            // shrink the array of subids to the number of subids actually parsed
            if (j != subids.length) {
                int[] newsubids = new int[j];
                System.arraycopy(subids, 0, newsubids, 0, j);
                subids = newsubids;
            }
            oid = new AsnObjectIdentifier(subids);
        }
    }

    /**
     * Return rhe index part of a full OID that contains this object as prefix. If the full OID does not refer to a descendent of this object, then null is returned.
     * 
     * @param fullOid
     *            The full OID that includes this object as prefix.
     * @returns The index part of the fullOid.
     */
    String getSuffix(AsnObjectIdentifier fullOid) {
        int[] ourChildIds = oid.getOidValue();
        int[] filterChildIds = fullOid.getOidValue();

        if (filterChildIds.length < ourChildIds.length) {
            return null;
        }

        // check if the vb name is really a descendent of us, by matching array ids, which is more efficient
        // than using string matching
        for (int i = 0; i < ourChildIds.length; i++) {
            if (ourChildIds[i] != filterChildIds[i]) {
                return null;
            }
        }

        // Return an empty string if it is just us exactly
        if (ourChildIds.length == filterChildIds.length) {
            return "";
        }

        // start to build up the index string
        StringBuffer sbIndex = new StringBuffer();

        // build up half done indexes and lookup remaining names indicated in filter children
        MibNode mibNode = getNode();
        boolean halffin = false;
        if (mibNode == null) {
            halffin = true;
            sbIndex.append('[');
        }

        for (int i = ourChildIds.length; i < filterChildIds.length; i++) {
            int childId = filterChildIds[i];
            MibNode childNode = null;

            if (mibNode != null) {
                childNode = mibNode.getChild(childId);
                if (childNode == null) {
                    halffin = true; // switch to finished
                    if (i != ourChildIds.length) {
                        sbIndex.setLength(sbIndex.length() - 1);
                    }
                    sbIndex.append('[');
                }
            }

            if (childNode != null) {
                sbIndex.append(childNode.getName());
            } else {
                sbIndex.append("" + childId);
            }
            if (i < filterChildIds.length - 1) {
                sbIndex.append('.');
            }
            mibNode = childNode;
        }

        if (halffin) {
            sbIndex.append(']');
        }

        return sbIndex.toString();
    }

    
    private static final String[] encodedStrings = {
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars(""))
    };
    
    private static char[] toXorChars(String s) {
        char[] ca = s.toCharArray();
        if (ca.length == 1) {
            ca[0] ^= 0x47; //71
        }
        return ca;
    }
    
    private static String fromXorChars(char[] ca) {
        char[] ca1 = ca;
        int key = 0;        
        for (int i = 0, j = ca.length; i < j; ++i) {
            key = 0;
            char c = (char)(ca1[i] ^ key); 
            switch (i % 5) {
                case 0:
                    key = 0x74; //116;
                    break;
                case 1:
                    key = 0x5a; //90;
                    break;
                case 2:
                    key = 0x52; //82;
                    break;
                case 3:
                    key = 0x35; //53;
                    break;
                case 4:
                    key = 0x47; //71;
                    break;
            }
            ca1[i] = (char)(c ^ key);         
        }
        return new String(ca1).intern();                
    }

}
