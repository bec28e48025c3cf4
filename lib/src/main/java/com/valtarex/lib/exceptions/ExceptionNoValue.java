/*
 * Checked exception with no message; a timed BlockingQueue.remove on an empty queue throws it.
 */
package com.valtarex.lib.exceptions;

public class ExceptionNoValue extends Exception {

    public ExceptionNoValue() {
        super();
    }
}
