// Stand-in for the Mibble MIB parser API (net.percederberg.mibble) that MibbleLoader calls,
// over jsmiparser (org.jsmiparser:jsmiparser-api), which does the parsing.
package net.percederberg.mibble.type;

import net.percederberg.mibble.MibType;
import net.percederberg.mibble.MibTypeSymbol;
import net.percederberg.mibble.MibValueSymbol;

/** An integer type, its enumerated values and its constraint. */
public class IntegerType extends MibType {

    private final MibValueSymbol[] symbols;
    private final Constraint constraint;

    public IntegerType(MibTypeSymbol referenceSymbol, MibValueSymbol[] symbols, Constraint constraint) {
        super(referenceSymbol);
        this.symbols = symbols;
        this.constraint = constraint;
    }

    /** @return the named numbers, empty if none */
    public MibValueSymbol[] getAllSymbols() {
        return symbols;
    }

    /** @return the constraint, or null */
    public Constraint getConstraint() {
        return constraint;
    }
}
