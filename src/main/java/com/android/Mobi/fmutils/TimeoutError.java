package com.android.Mobi.fmutils;

/**
 * 超时异常类
 */
public class TimeoutError extends FMutilsError {
}
