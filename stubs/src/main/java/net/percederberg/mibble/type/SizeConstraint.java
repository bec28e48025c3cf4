// Stand-in for the Mibble MIB parser API (net.percederberg.mibble) that MibbleLoader calls,
// over jsmiparser (org.jsmiparser:jsmiparser-api), which does the parsing.
package net.percederberg.mibble.type;

import java.util.ArrayList;

/** A SIZE constraint: the allowed sizes, as value and value range constraints. */
public class SizeConstraint implements Constraint {

    private final ArrayList<Constraint> values;

    public SizeConstraint(ArrayList<Constraint> values) {
        this.values = values;
    }

    public ArrayList<Constraint> getValues() {
        return values;
    }
}
