/*
 * Network error variant whose constructors only forward to NetworkError.
 */
package com.android.Mobi.fmutils;

public class NoConnectionError extends NetworkError {
    public NoConnectionError() {
        super();
    }

    public NoConnectionError(Throwable reason) {
        super(reason);
    }
}
