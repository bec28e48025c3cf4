// Stand-in for the Mibble MIB parser API (net.percederberg.mibble) that MibbleLoader calls,
// over jsmiparser (org.jsmiparser:jsmiparser-api), which does the parsing.
package net.percederberg.mibble.type;

/** A range of allowed values, bounds (BigIntegers) included. */
public class ValueRangeConstraint implements Constraint {

    private final Object lowerBound;
    private final Object upperBound;

    public ValueRangeConstraint(Object lowerBound, Object upperBound) {
        this.lowerBound = lowerBound;
        this.upperBound = upperBound;
    }

    public Object getLowerBound() {
        return lowerBound;
    }

    public Object getUpperBound() {
        return upperBound;
    }
}
