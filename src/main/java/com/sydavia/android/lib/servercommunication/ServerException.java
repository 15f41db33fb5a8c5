/*
 * Common checked base for the client's auth, network and request exceptions, with message and
 * cause.
 */
package com.sydavia.android.lib.servercommunication;

public class ServerException extends Exception {
    public ServerException() {
    }

    public ServerException(String s) {
        super(s);
    }

    public ServerException(String s, Throwable throwable) {
        super(s, throwable);
    }
}
