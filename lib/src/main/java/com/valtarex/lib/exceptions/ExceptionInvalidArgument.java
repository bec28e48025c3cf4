/*
 * Checked exception that carries only a message text.
 */
package com.valtarex.lib.exceptions;

public class ExceptionInvalidArgument extends Exception {

    public ExceptionInvalidArgument(String message) {
        super(message);
    }
}
