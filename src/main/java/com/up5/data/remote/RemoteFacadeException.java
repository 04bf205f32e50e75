/*
 * Checked exception of the remote layer; the constructors pass message and cause unchanged to
 * Exception.
 */
package com.up5.data.remote;

public class RemoteFacadeException extends Exception {

    public RemoteFacadeException() {
    }

    public RemoteFacadeException(String detailMessage) {
        super(detailMessage);
    }

    public RemoteFacadeException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public RemoteFacadeException(Throwable throwable) {
        super(throwable);
    }
}
