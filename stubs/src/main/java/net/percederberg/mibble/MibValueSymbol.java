// Stand-in for the Mibble MIB parser API (net.percederberg.mibble) that MibbleLoader calls,
// over jsmiparser (org.jsmiparser:jsmiparser-api), which does the parsing.
package net.percederberg.mibble;

/**
 * A value definition: an OID value (ObjectIdentifierValue) with its type, or a named number
 * (BigInteger) of an enumeration or bit set.
 */
public class MibValueSymbol extends MibSymbol {

    private final Object value;
    private final MibType type;

    public MibValueSymbol(Mib mib, String name, Object value, MibType type) {
        super(mib, name);
        this.value = value;
        this.type = type;
    }

    public Object getValue() {
        return value;
    }

    /** @return the type, an SnmpObjectType for an OBJECT-TYPE, else null */
    public MibType getType() {
        return type;
    }
}
