/*
 * A checked exception that carries only a message, so callers of a method declaring it must catch
 * or rethrow it.
 */
package com.bravoto.fingerprint.negocio.exceptions;

public class IllegalOrphanException extends Exception {

    public IllegalOrphanException(String message) {
        super(message);
    }
}
