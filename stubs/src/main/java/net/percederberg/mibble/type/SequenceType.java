// Stand-in for the Mibble MIB parser API (net.percederberg.mibble) that MibbleLoader calls,
// over jsmiparser (org.jsmiparser:jsmiparser-api), which does the parsing.
package net.percederberg.mibble.type;

import net.percederberg.mibble.MibType;
import net.percederberg.mibble.MibTypeSymbol;

/** A SEQUENCE type (a table row). */
public class SequenceType extends MibType {

    public SequenceType(MibTypeSymbol referenceSymbol) {
        super(referenceSymbol);
    }
}
