/*
 * FMutilsError subtype built either empty or from a NetworkResponse.
 */
package com.android.Mobi.fmutils;

public class ServerError extends FMutilsError {
    public ServerError(NetworkResponse response) {
        super(response);
    }

    public ServerError() {
    }
}
