/*
 * Checked exception that carries no message and no cause.
 */
package com.valtarex.lib.exceptions;

public class ExceptionConstructorFailed extends Exception {

    public ExceptionConstructorFailed() {
        super();
    }
}
