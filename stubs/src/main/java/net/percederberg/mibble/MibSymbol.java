// Stand-in for the Mibble MIB parser API (net.percederberg.mibble) that MibbleLoader calls,
// over jsmiparser (org.jsmiparser:jsmiparser-api), which does the parsing.
package net.percederberg.mibble;

/** A named definition of a MIB module. */
public abstract class MibSymbol {

    private final Mib mib;
    private final String name;

    protected MibSymbol(Mib mib, String name) {
        this.mib = mib;
        this.name = name;
    }

    /** @return the module that defines the symbol, null for one defined elsewhere */
    public Mib getMib() {
        return mib;
    }

    public String getName() {
        return name;
    }
}
