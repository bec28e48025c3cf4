// Stand-in for the Mibble MIB parser API (net.percederberg.mibble) that MibbleLoader calls,
// over jsmiparser (org.jsmiparser:jsmiparser-api), which does the parsing.
package net.percederberg.mibble.value;

/** One arc of an OID, linked to the arcs above it. */
public class ObjectIdentifierValue {

    private final ObjectIdentifierValue parent;
    private final int value;

    public ObjectIdentifierValue(ObjectIdentifierValue parent, int value) {
        this.parent = parent;
        this.value = value;
    }

    /** @return the arc above, null for the first arc */
    public ObjectIdentifierValue getParent() {
        return parent;
    }

    public int getValue() {
        return value;
    }
}
