/*
 * Holds one independent flag each for info, fine and error messages and for stack traces. All
 * start false, so TraceTest can enable fine and error while info stays off.
 */
package com.valtarex.lib.debug;

/**
 * The message levels Trace writes.
 */
class TraceLevel
{
    private boolean info;
    private boolean fine;
    private boolean error;
    private boolean stackTrace;

    void enableInfo(boolean enable) { info = enable; }

    void enableFine(boolean enable) { fine = enable; }

    void enableError(boolean enable) { error = enable; }

    void enableStackTrace(boolean enable) { stackTrace = enable; }

    boolean isInfoEnabled() { return info; }

    boolean isFineEnabled() { return fine; }

    boolean isErrorEnabled() { return error; }

    boolean isStackTraceEnabled() { return stackTrace; }
}
