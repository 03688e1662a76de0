/*
 * Unchecked exception raised by BwMessageUtils when a length field runs past the available bytes.
 */
package com.telteno.backweb.util;

public class InvalidBwMessageException extends RuntimeException {
    public InvalidBwMessageException(final String message) {
        super(message);
    }
}
