/*
 * Signals transport failure: bad HTTP status, timeout, unknown host or I/O error.
 */
package com.sydavia.android.lib.servercommunication;

public class NetworkException extends ServerException {
    public NetworkException() {
    }

    public NetworkException(String s) {
        super(s);
    }

    public NetworkException(String s, Throwable throwable) {
        super(s, throwable);
    }
}
