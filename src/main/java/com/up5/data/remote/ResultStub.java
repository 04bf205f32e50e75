/*
 * Carries only whether a remote operation succeeded. It stays false until set.
 */
package com.up5.data.remote;

/**
 * JSON answer of an operation: {"successful":true}.
 */
public class ResultStub {

    private boolean successful;

    public boolean isSuccessful() {
        return successful;
    }

    public void setSuccessful(boolean successful) {
        this.successful = successful;
    }
}
