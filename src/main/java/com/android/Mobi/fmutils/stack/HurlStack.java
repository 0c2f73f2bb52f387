/*
 * Sends one Request over HttpURLConnection and returns the answer as an Apache HttpResponse. The
 * request supplies the URL, timeout, headers, method and body. The reply's status, headers and a
 * still-open body stream go into a BasicHttpResponse, and the caller reads and closes that stream.
 */
package com.android.Mobi.fmutils.stack;

import com.android.Mobi.fmutils.AuthFailureError;
import com.android.Mobi.fmutils.Request;

import org.apache.http.HttpResponse;
import org.apache.http.ProtocolVersion;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicStatusLine;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * HttpStack on HttpURLConnection: method 1 posts the request body, any other method is a GET.
 */
public class HurlStack implements HttpStack {

    private final String mUserAgent;

    /** @param userAgent sent as User-Agent; null sends the platform's */
    public HurlStack(String userAgent) {
        mUserAgent = userAgent;
    }

    @Override
    public HttpResponse performRequest(Request<?> request) throws IOException, AuthFailureError {
        HttpURLConnection connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
        // The request's timeout is used both for connecting and for each read.
        connection.setConnectTimeout(request.getTimeoutMs());
        connection.setReadTimeout(request.getTimeoutMs());
        connection.setUseCaches(false);
        if (mUserAgent != null) {
            connection.setRequestProperty("User-Agent", mUserAgent);
        }
        // Request headers are set after User-Agent, so a request header of that name replaces it.
        for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
            connection.setRequestProperty(header.getKey(), header.getValue());
        }
        if (request.getMethod() == 1) {
            connection.setRequestMethod("POST");
            byte[] body = request.getBody();
            if (body != null) {
                connection.setDoOutput(true);
                // This is set after the request headers, so the body's content type wins over a
                // Content-Type from getHeaders.
                connection.setRequestProperty("Content-Type", request.getBodyContentType());
                OutputStream out = connection.getOutputStream();
                try {
                    out.write(body);
                } finally {
                    // The stream is closed in finally even when the write fails; the IOException
                    // still propagates.
                    out.close();
                }
            }
        } else {
            connection.setRequestMethod("GET");
        }

        int code = connection.getResponseCode();
        // getResponseCode gives -1 when the reply cannot be parsed as HTTP.
        if (code == -1) {
            throw new IOException("No valid HTTP response from " + request.getUrl());
        }
        BasicHttpResponse response = new BasicHttpResponse(new BasicStatusLine(
                new ProtocolVersion("HTTP", 1, 1), code, connection.getResponseMessage()));
        InputStream in;
        // getInputStream throws for 4xx and 5xx replies, so the body of such a reply is taken from
        // the error stream.
        try {
            in = connection.getInputStream();
        } catch (IOException e) {
            in = connection.getErrorStream();
        }
        BasicHttpEntity entity = new BasicHttpEntity();
        entity.setContent(in);
        // getContentLengthLong gives -1 when the length is unknown, and FileDownloader then
        // reports a total of -1.
        entity.setContentLength(connection.getContentLengthLong());
        entity.setContentType(connection.getContentType());
        entity.setContentEncoding(connection.getContentEncoding());
        response.setEntity(entity);
        for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
            // HttpURLConnection lists the status line under a null key; skipping it keeps only
            // real headers. Each value of a repeated header becomes its own BasicHeader.
            if (header.getKey() != null) {
                for (String value : header.getValue()) {
                    response.addHeader(new BasicHeader(header.getKey(), value));
                }
            }
        }
        return response;
    }
}
