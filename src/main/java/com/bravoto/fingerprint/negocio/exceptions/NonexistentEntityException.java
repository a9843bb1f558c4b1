/*
 * A checked exception raised by the JPA controllers when the given id has no row. The two-argument
 * form keeps the EntityNotFoundException as its cause.
 */
package com.bravoto.fingerprint.negocio.exceptions;

public class NonexistentEntityException extends Exception {

    public NonexistentEntityException(String message, Throwable cause) {
        super(message, cause);
    }

    public NonexistentEntityException(String message) {
        super(message);
    }
}
