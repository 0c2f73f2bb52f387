package com.android.Mobi.fmutils;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * 一个网络请求的基类: method 0 is GET, 1 is POST. Subclasses turn the raw answer into T in
 * {@link #parseNetworkResponse}; the queue hands the result to the Listener on the main thread.
 */
public abstract class Request<T> {

    private final int mMethod;
    private final String mUrl;
    private Listener<T> mListener;
    private Object mTag;
    private boolean mForceUpdate;
    private long mCacheExpireMs;
    private RetryPolicy mRetryPolicy = new DefaultRetryPolicy(10000, 1);
    private volatile boolean mCanceled;
    private RequestQueue mQueue;

    public Request(int method, String url, Listener<T> listener) {
        mMethod = method;
        mUrl = url;
        mListener = listener;
    }

    public int getMethod() {
        return mMethod;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setListener(Listener<T> listener) {
        mListener = listener;
    }

    /** Tag that {@link RequestQueue#cancelAll(Object)} matches with equals. */
    public void setTag(Object tag) {
        mTag = tag;
    }

    public Object getTag() {
        return mTag;
    }

    /** true: skip the disk cache and ask the network (a fresh answer is still cached). */
    public void setForceUpdate(boolean forceUpdate) {
        mForceUpdate = forceUpdate;
    }

    /** Cache the answer on disk for amount units; a null unit or 0 caches nothing. */
    public void setCacheExpireTime(TimeUnit unit, int amount) {
        mCacheExpireMs = unit == null ? 0 : unit.toMillis(amount);
    }

    public RetryPolicy getRetryPolicy() {
        return mRetryPolicy;
    }

    public void setRetryPolicy(RetryPolicy retryPolicy) {
        mRetryPolicy = retryPolicy;
    }

    public int getTimeoutMs() {
        return mRetryPolicy.getCurrentTimeout();
    }

    /** No callback reaches the Listener after this (when called on the main thread). */
    public void cancel() {
        mCanceled = true;
    }

    public boolean isCanceled() {
        return mCanceled;
    }

    public Map<String, String> getHeaders() throws AuthFailureError {
        return Collections.emptyMap();
    }

    public String getBodyContentType() {
        return "application/x-www-form-urlencoded; charset=UTF-8";
    }

    /** Body of a POST; null sends none. */
    public byte[] getBody() throws AuthFailureError {
        return null;
    }

    /**
     * An answer made without the network (local files, assets); null means ask the network.
     */
    public NetworkResponse perform() {
        return null;
    }

    /**
     * Reads the body of a successful HTTP answer; a download overrides it to write a file and
     * report progress through the delivery.
     */
    public byte[] handleResponse(HttpResponse response, Delivery delivery) throws IOException {
        return EntityUtils.toByteArray(response.getEntity());
    }

    protected abstract Response<T> parseNetworkResponse(NetworkResponse response);

    boolean isForceUpdate() {
        return mForceUpdate;
    }

    long getCacheExpireTime() {
        return mCacheExpireMs;
    }

    /** The URL, plus the body for a POST: one URL serves many pages and queries. */
    String getCacheKey() throws AuthFailureError {
        byte[] body = mMethod == 1 ? getBody() : null;
        try {
            return body == null ? mUrl : mUrl + '\n' + new String(body, "ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
            return mUrl;
        }
    }

    void setRequestQueue(RequestQueue queue) {
        mQueue = queue;
    }

    void finish() {
        if (mQueue != null) {
            mQueue.finish(this);
        }
    }

    @SuppressWarnings("unchecked")
    void deliver(Response<?> response) {
        if (mListener == null) {
            return;
        }
        if (response.isSuccess()) {
            mListener.onSuccess((T) response.result);
        } else {
            mListener.onError(response.error);
        }
    }

    Listener<T> getListener() {
        return mListener;
    }

    /**
     * Keeps one timeout and allows maxRetries more tries after a timeout or an auth failure.
     */
    public static class DefaultRetryPolicy implements RetryPolicy {
        private final int mTimeoutMs;
        private final int mMaxRetries;
        private int mRetryCount;

        public DefaultRetryPolicy(int timeoutMs, int maxRetries) {
            mTimeoutMs = timeoutMs;
            mMaxRetries = maxRetries;
        }

        @Override
        public int getCurrentTimeout() {
            return mTimeoutMs;
        }

        @Override
        public int getCurrentRetryCount() {
            return mRetryCount;
        }

        @Override
        public void retry(FMutilsError error) throws FMutilsError {
            if (++mRetryCount > mMaxRetries) {
                throw error;
            }
        }
    }
}
