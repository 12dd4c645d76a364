/*
 * A checked exception carrying only a message, so callers must catch or declare it.
 */
package com.norratro;

/**
 * Thrown when a call needs a signed-in user and there is none.
 */
public class LoginException extends Exception {

    public LoginException(String message) {
        super(message);
    }
}
