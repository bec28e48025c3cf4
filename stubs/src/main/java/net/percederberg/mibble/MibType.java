// Stand-in for the Mibble MIB parser API (net.percederberg.mibble) that MibbleLoader calls,
// over jsmiparser (org.jsmiparser:jsmiparser-api), which does the parsing.
package net.percederberg.mibble;

/** A type; this class itself stands for the kinds the type classes do not cover (e.g. OBJECT IDENTIFIER). */
public class MibType {

    private final MibTypeSymbol referenceSymbol;

    public MibType(MibTypeSymbol referenceSymbol) {
        this.referenceSymbol = referenceSymbol;
    }

    /** @return the named type this type is or refines, null for a built-in one */
    public MibTypeSymbol getReferenceSymbol() {
        return referenceSymbol;
    }
}
