/*
 * Runs a request through the HttpStack in a loop until it returns a NetworkResponse or throws. For
 * a 2xx answer, the body comes from the request's own handleResponse, which is given the Delivery
 * so that it can stream and post progress. Other bodies are read whole. The charset comes from the
 * Content-Type header, or from the default when the header names none.
 */
package com.android.Mobi.fmutils.toolbox;

import com.android.Mobi.fmutils.AuthFailureError;
import com.android.Mobi.fmutils.Delivery;
import com.android.Mobi.fmutils.FMutilsError;
import com.android.Mobi.fmutils.Network;
import com.android.Mobi.fmutils.NetworkResponse;
import com.android.Mobi.fmutils.NoConnectionError;
import com.android.Mobi.fmutils.Request;
import com.android.Mobi.fmutils.ServerError;
import com.android.Mobi.fmutils.TimeoutError;
import com.android.Mobi.fmutils.stack.HttpStack;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.MalformedURLException;

/**
 * Network over an HttpStack: a 2xx answer becomes a NetworkResponse, any other status a
 * ServerError (AuthFailureError for 401/403) holding it. Timeouts and auth failures are tried
 * again while the request's RetryPolicy allows; other I/O failures are a NoConnectionError.
 */
public class BasicNetwork implements Network {

    private final HttpStack mStack;
    private final String mDefaultCharset;
    private Delivery mDelivery;

    /** @param defaultCharset charset of answers whose Content-Type names none */
    public BasicNetwork(HttpStack stack, String defaultCharset) {
        mStack = stack;
        mDefaultCharset = defaultCharset;
    }

    @Override
    public void setDelivery(Delivery delivery) {
        // The Delivery is passed to handleResponse for each 2xx answer.
        mDelivery = delivery;
    }

    @Override
    public NetworkResponse performRequest(Request<?> request) throws FMutilsError {
        // The loop ends only by return or by exception; when retry() returns normally, the same
        // request is sent again.
        while (true) {
            try {
                HttpResponse response = mStack.performRequest(request);
                int status = response.getStatusLine().getStatusCode();
                String charset = charsetOf(response);
                if (status >= 200 && status < 300) {
                    return new NetworkResponse(status, request.handleResponse(response, mDelivery), charset);
                }
                NetworkResponse error = new NetworkResponse(status,
                        EntityUtils.toByteArray(response.getEntity()), charset);
                if (status != 401 && status != 403) {
                    throw new ServerError(error);
                }
                // 401 and 403 go to the retry policy instead of throwing at once.
                request.getRetryPolicy().retry(new AuthFailureError(error));
            } catch (MalformedURLException e) {
                // This catch comes before IOException, its superclass, so a bad URL is not
                // reported as a NoConnectionError.
                throw new FMutilsError("Bad URL " + request.getUrl(), e);
            } catch (InterruptedIOException e) {
                // SocketTimeoutException and the connect timeout
                request.getRetryPolicy().retry(new TimeoutError());
            } catch (IOException e) {
                // Any other I/O failure ends without retry, including an IOException thrown by
                // handleResponse, such as a failed rename in FileDownloader.
                throw new NoConnectionError(e);
            }
        }
    }

    private String charsetOf(HttpResponse response) {
        Header contentType = response.getFirstHeader("Content-Type");
        if (contentType != null) {
            // Example: "text/html; charset=GBK" splits into "text/html" and " charset=GBK"; the
            // second part trims to charset=GBK and yields GBK. The name is matched
            // case-insensitively, and the first charset parameter wins.
            for (String param : contentType.getValue().split(";")) {
                String[] pair = param.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equalsIgnoreCase("charset")) {
                    return pair[1].trim();
                }
            }
        }
        // The default is also used when Content-Type has no charset parameter.
        return mDefaultCharset;
    }
}
