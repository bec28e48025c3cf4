// Stand-in for the Mibble MIB parser API (net.percederberg.mibble) that MibbleLoader calls,
// over jsmiparser (org.jsmiparser:jsmiparser-api), which does the parsing.
package net.percederberg.mibble;

/** A MIB file could not be loaded; the log names the problems. */
public class MibLoaderException extends Exception {

    private final MibLoaderLog log;

    MibLoaderException(String message, MibLoaderLog log) {
        super(message);
        this.log = log;
    }

    public MibLoaderLog getLog() {
        return log;
    }
}
