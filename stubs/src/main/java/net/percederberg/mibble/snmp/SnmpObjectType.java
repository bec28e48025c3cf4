// Stand-in for the Mibble MIB parser API (net.percederberg.mibble) that MibbleLoader calls,
// over jsmiparser (org.jsmiparser:jsmiparser-api), which does the parsing.
package net.percederberg.mibble.snmp;

import java.util.List;

import net.percederberg.mibble.MibType;

/** The OBJECT-TYPE macro type of an SNMP object. */
public class SnmpObjectType extends MibType {

    private final SnmpAccess access;
    private final SnmpStatus status;
    private final String description;
    private final List<Object> index;
    private final MibType syntax;

    public SnmpObjectType(SnmpAccess access, SnmpStatus status, String description, List<Object> index, MibType syntax) {
        super(null);
        this.access = access;
        this.status = status;
        this.description = description;
        this.index = index;
        this.syntax = syntax;
    }

    public SnmpAccess getAccess() {
        return access;
    }

    public SnmpStatus getStatus() {
        return status;
    }

    public String getDescription() {
        return description;
    }

    /** @return the INDEX of a table row, as the OID values of its columns; empty for other objects */
    public List<Object> getIndex() {
        return index;
    }

    public MibType getSyntax() {
        return syntax;
    }
}
