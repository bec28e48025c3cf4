// Stand-in for the Mibble MIB parser API (net.percederberg.mibble) that MibbleLoader calls,
// over jsmiparser (org.jsmiparser:jsmiparser-api), which does the parsing.
package net.percederberg.mibble.type;

import java.util.ArrayList;

/** Alternatives: a value meets one of the constraints. */
public class CompoundConstraint implements Constraint {

    private final ArrayList<Constraint> constraints;

    public CompoundConstraint(ArrayList<Constraint> constraints) {
        this.constraints = constraints;
    }

    public ArrayList<Constraint> getConstraintList() {
        return constraints;
    }
}
