// Stand-in for the Mibble MIB parser API (net.percederberg.mibble) that MibbleLoader calls,
// over jsmiparser (org.jsmiparser:jsmiparser-api), which does the parsing.
package net.percederberg.mibble;

/** A type definition (a textual convention, a SEQUENCE, an application type). */
public class MibTypeSymbol extends MibSymbol {

    public MibTypeSymbol(Mib mib, String name) {
        super(mib, name);
    }
}
