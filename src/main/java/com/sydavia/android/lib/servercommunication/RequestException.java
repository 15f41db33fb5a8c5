/*
 * Signals a rejected request: bad parameters, URL or protocol, or a server error code.
 */
package com.sydavia.android.lib.servercommunication;

public class RequestException extends ServerException {

    public RequestException() {
    }

    public RequestException(String s) {
        super(s);
    }

    public RequestException(String s, Throwable throwable) {
        super(s, throwable);
    }
}
