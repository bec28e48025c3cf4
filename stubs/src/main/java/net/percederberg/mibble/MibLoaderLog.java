// Stand-in for the Mibble MIB parser API (net.percederberg.mibble) that MibbleLoader calls,
// over jsmiparser (org.jsmiparser:jsmiparser-api), which does the parsing.
package net.percederberg.mibble;

import java.io.PrintWriter;
import java.util.List;

import org.jsmiparser.util.problem.ProblemEvent;

/** The problems jsmiparser reported while loading. */
public class MibLoaderLog {

    private final List<ProblemEvent> problems;

    MibLoaderLog(List<ProblemEvent> problems) {
        this.problems = problems;
    }

    /** Prints one line a problem: severity, location where known, message. */
    public void printTo(PrintWriter out) {
        for (ProblemEvent problem : problems) {
            out.println(problem.getSeverity() + (problem.getLocation() == null ? "" : " " + problem.getLocation())
                    + ": " + problem.getLocalizedMessage());
        }
    }
}
