/*
 * Network failure; RequestQueue may answer such requests from disk cache.
 */
package com.android.Mobi.fmutils;

/**
 * 网络异常类
 */
public class NetworkError extends FMutilsError {
    public NetworkError() {
    }

    public NetworkError(Throwable cause) {
        super(cause);
    }
}
