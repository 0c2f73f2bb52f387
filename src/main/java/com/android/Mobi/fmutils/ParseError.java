/*
 * An error that always wraps the throwable behind the failure.
 */
package com.android.Mobi.fmutils;

/**
 * 响应解析异常类
 */
public class ParseError extends FMutilsError {
    public ParseError(Throwable cause) {
        super(cause);
    }
}
