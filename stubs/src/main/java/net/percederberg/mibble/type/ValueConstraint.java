// Stand-in for the Mibble MIB parser API (net.percederberg.mibble) that MibbleLoader calls,
// over jsmiparser (org.jsmiparser:jsmiparser-api), which does the parsing.
package net.percederberg.mibble.type;

/** A single allowed value (a BigInteger). */
public class ValueConstraint implements Constraint {

    private final Object value;

    public ValueConstraint(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
