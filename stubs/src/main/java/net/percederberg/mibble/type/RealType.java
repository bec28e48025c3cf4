// Stand-in for the Mibble MIB parser API (net.percederberg.mibble) that MibbleLoader calls,
// over jsmiparser (org.jsmiparser:jsmiparser-api), which does the parsing.
package net.percederberg.mibble.type;

import net.percederberg.mibble.MibType;
import net.percederberg.mibble.MibTypeSymbol;

/** A REAL type; SMI has none, so jsmiparser never yields one. */
public class RealType extends MibType {

    public RealType(MibTypeSymbol referenceSymbol) {
        super(referenceSymbol);
    }
}
