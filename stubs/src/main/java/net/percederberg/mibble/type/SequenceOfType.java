// Stand-in for the Mibble MIB parser API (net.percederberg.mibble) that MibbleLoader calls,
// over jsmiparser (org.jsmiparser:jsmiparser-api), which does the parsing.
package net.percederberg.mibble.type;

import net.percederberg.mibble.MibType;
import net.percederberg.mibble.MibTypeSymbol;

/** A SEQUENCE OF type (a table); jsmiparser gives it no constraint. */
public class SequenceOfType extends MibType {

    private final Constraint constraint;

    public SequenceOfType(MibTypeSymbol referenceSymbol, Constraint constraint) {
        super(referenceSymbol);
        this.constraint = constraint;
    }

    /** @return the constraint, or null */
    public Constraint getConstraint() {
        return constraint;
    }
}
