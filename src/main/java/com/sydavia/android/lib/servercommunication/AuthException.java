/*
 * Signals a missing or rejected login token.
 */
package com.sydavia.android.lib.servercommunication;

public class AuthException extends ServerException {
    public AuthException() {
    }

    public AuthException(String s) {
        super(s);
    }
}
