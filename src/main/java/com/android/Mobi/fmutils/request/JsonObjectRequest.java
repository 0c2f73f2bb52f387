/*
 * Builds requests that post a JSON text as a form field and parse the reply as a JSONObject. The
 * HttpInput constructor fills formBody with the URL-encoded text and a key from doEncrypt, while
 * the url/body constructor fills only the content field. getBody sends formBody when it is
 * non-empty, otherwise the body kept by JsonRequest.
 */
package com.android.Mobi.fmutils.request;

import android.content.Context;

import com.android.Mobi.fmutils.FMutils;
import com.android.Mobi.fmutils.FmutilsLog;
import com.android.Mobi.fmutils.Listener;
import com.android.Mobi.fmutils.NetworkResponse;
import com.android.Mobi.fmutils.ParseError;
import com.android.Mobi.fmutils.Response;
import com.android.Mobi.fmutils.stack.HttpInput;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonObjectRequest extends JsonRequest<JSONObject> {

    private static final String PROTOCOL_CONTENT_TYPE = String.format("application/x-www-form-urlencoded",
            "utf-8");
    
    /**
     * Filled once during construction and never cleared, so repeated getBody calls return the same
     * bytes.
     */
    private StringBuffer formBody = new StringBuffer();

    /**
     * Creates a new request with the given method.
     *
     * @param method the request method to use
     * @param url URL to fetch the JSON at
     * @param requestBody A {@link String} to post with the request. Null is allowed and
     *   indicates no parameters will be posted along with request.
     * @param listener Listener to receive the JSON response
     */
    public JsonObjectRequest(int method, String url, String requestBody,
            Listener<JSONObject> listener) {
        super(method, url, requestBody, listener);
    }
    
    public JsonObjectRequest(Context context, String fid, String requestBody, 
    		HttpInput httpInput, Listener<JSONObject> listener) {
        this(1, FMutils.PostUrlContent(context, fid, httpInput), requestBody ,listener);
        if(httpInput != null){
        	String key = null;
        	// Only fid postSubmit or commentSubmit with a body longer than 100 chars gets a key
        	// from fid plus the first 100 chars. For example, postSubmit with a 250-char body
        	// encrypts postSubmit plus chars 0 to 99, while a 100-char body is used whole.
        	if(fid.equals("postSubmit") && requestBody.length() > 100)
        		key = httpInput.doEncrypt(fid + requestBody.substring(0, 100));
        	else if(fid.equals("commentSubmit") && requestBody.length() > 100)
        		key = httpInput.doEncrypt(fid + requestBody.substring(0, 100));
        	else
        		key = httpInput.doEncrypt(fid + requestBody);
        	// The resulting body is content=<URL-encoded requestBody>&key=<key as returned>, so
        	// requestBody must be non-null here, since it is URL-encoded.
        	formBody.append("content=");
            try {
				formBody.append(URLEncoder.encode(requestBody, "utf-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
            formBody.append("&key=");
            formBody.append(key);
        }
    }

    public JsonObjectRequest(String url, String requestBody, Listener<JSONObject> listener) {
        // A null body selects method 0 and leaves formBody empty; otherwise method 1 builds a form
        // with only the content field and no key.
        this(requestBody == null ? 0 : 1, url,
                requestBody == null ? null : requestBody, listener);
        if(requestBody != null){
        	formBody.append("content=");
            try {
				formBody.append(URLEncoder.encode(requestBody, "utf-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
        }
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        // Decodes the bytes with the response's charset; a bad charset or invalid JSON becomes a
        // ParseError result rather than an exception.
        try {
            String jsonString =
                new String(response.data, response.charset);
            return Response.success(new JSONObject(jsonString),
                    response);
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JSONException je) {
            return Response.error(new ParseError(je));
        }
    }

    @Override
    public String getBodyContentType() {
        return PROTOCOL_CONTENT_TYPE;
    }
    
    @Override
	public byte[] getBody() {
		// Without a form body (no HttpInput), the body given to the constructor is sent.
		if (formBody.length() == 0) {
			return super.getBody();
		}
		byte[] res = null; 
		try {
			res = formBody == null ? null :           
			formBody.toString().getBytes("utf-8");
		} catch (UnsupportedEncodingException e) {
			// On an encoding failure this logs and returns null instead of throwing.
			FmutilsLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s",
					formBody, "utf-8");
		}
		return res;
	}
}
