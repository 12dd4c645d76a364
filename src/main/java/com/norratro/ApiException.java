/*
 * Checked exception that carries only a message, handed straight to Exception.
 */
package com.norratro;

public class ApiException extends Exception {

    public ApiException(String message) {
        super(message);
    }
}
