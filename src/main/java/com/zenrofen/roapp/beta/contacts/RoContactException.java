/*
 * Unchecked exception for contact builder failures, optionally wrapping the underlying content
 * resolver error.
 */
package com.zenrofen.roapp.beta.contacts;

public class RoContactException extends RuntimeException {

    public RoContactException(String message) {
        super(message);
    }

    public RoContactException(String message, Throwable cause) {
        super(message, cause);
    }
}
