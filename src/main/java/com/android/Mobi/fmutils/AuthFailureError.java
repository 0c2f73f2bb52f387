package com.android.Mobi.fmutils;

/**
 * 认证失败异常类 (HTTP 401/403, or thrown by Request.getBody)
 */
public class AuthFailureError extends FMutilsError {
    public AuthFailureError() {
    }

    public AuthFailureError(NetworkResponse response) {
        super(response);
    }
}
