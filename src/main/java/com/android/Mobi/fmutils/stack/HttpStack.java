package com.android.Mobi.fmutils.stack;

import com.android.Mobi.fmutils.AuthFailureError;
import com.android.Mobi.fmutils.Request;

import java.io.IOException;

import org.apache.http.HttpResponse;

/**
 * Executes one Request and returns the raw Apache HttpResponse; may also throw AuthFailureError
 * raised by Request.getBody.
 */
public interface HttpStack {
	
    /**
     * Performs an HTTP request with the given parameters.
     *
     * @param request the request to perform
     * @return the HTTP response
     */
    public HttpResponse performRequest(Request<?> request)
            throws IOException, AuthFailureError;
}
