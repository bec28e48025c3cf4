// Stand-in for the Mibble MIB parser API (net.percederberg.mibble) that MibbleLoader calls,
// over jsmiparser (org.jsmiparser:jsmiparser-api), which does the parsing.
package net.percederberg.mibble.type;

import net.percederberg.mibble.MibType;
import net.percederberg.mibble.MibTypeSymbol;

/** An OCTET STRING type (also IpAddress and Opaque). */
public class StringType extends MibType {

    private final Constraint constraint;

    public StringType(MibTypeSymbol referenceSymbol, Constraint constraint) {
        super(referenceSymbol);
        this.constraint = constraint;
    }

    /** @return the constraint, or null */
    public Constraint getConstraint() {
        return constraint;
    }
}
