package com.android.Mobi.fmutils.request;

import com.android.Mobi.fmutils.Listener;
import com.android.Mobi.fmutils.Request;

import java.nio.charset.StandardCharsets;

/**
 * A request that sends a string body (UTF-8) and parses a JSON answer into T.
 */
public abstract class JsonRequest<T> extends Request<T> {

    private final String mRequestBody;

    protected JsonRequest(int method, String url, String requestBody, Listener<T> listener) {
        super(method, url, listener);
        mRequestBody = requestBody;
    }

    @Override
    public byte[] getBody() {
        return mRequestBody == null ? null : mRequestBody.getBytes(StandardCharsets.UTF_8);
    }
}
