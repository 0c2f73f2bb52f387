package com.android.Mobi.fmutils;

/**
 * Callbacks of one request, all called on the main thread.
 */
public abstract class Listener<T> {

    /** The request was added to the queue. */
    public void onPreExecute() {
    }

    public abstract void onSuccess(T response);

    public void onError(FMutilsError error) {
    }

    /** Download progress in bytes; fileSize is -1 when the server gives no length. */
    public void onProgressChange(long fileSize, long downloadedSize) {
    }
}
