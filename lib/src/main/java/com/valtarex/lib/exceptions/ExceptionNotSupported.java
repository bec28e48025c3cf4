/*
 * Checked exception with neither message nor cause, caught by its type.
 */
package com.valtarex.lib.exceptions;

public class ExceptionNotSupported extends Exception {

    public ExceptionNotSupported() {
        super();
    }
}
