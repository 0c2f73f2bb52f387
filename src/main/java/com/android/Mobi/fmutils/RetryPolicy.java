/*
 * Contract reporting the current timeout and retry count; retry may throw FMutilsError.
 */
package com.android.Mobi.fmutils;

public interface RetryPolicy {
    public int getCurrentTimeout();

    public int getCurrentRetryCount();

    public void retry(FMutilsError error) throws FMutilsError;
}
