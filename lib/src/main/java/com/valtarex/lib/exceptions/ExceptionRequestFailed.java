/*
 * Checked exception with no message; the ADSAP2 factories throw it after logging the reason.
 */
package com.valtarex.lib.exceptions;

public class ExceptionRequestFailed extends Exception {

    public ExceptionRequestFailed() {
        super();
    }
}
