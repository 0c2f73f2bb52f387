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

/**
 * Form-encoded request whose body is "content=<URL-encoded body>&key=<value>", built once in the
 * constructor; the response must be a single JSON object.
 */
public class ByteJsonRequest extends JsonRequest<JSONObject> {

    private static final String PROTOCOL_CONTENT_TYPE = String.format("application/x-www-form-urlencoded",
            "utf-8");
    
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
    public ByteJsonRequest(int method, String url, String requestBody,
            Listener<JSONObject> listener) {
        super(method, url, requestBody, listener);
    }
    
    public ByteJsonRequest(Context context, String fid, String requestBody, 
    		HttpInput httpInput, int segment, Listener<JSONObject> listener){
    	this(1, FMutils.PostUrlContent(context, fid, httpInput), requestBody ,listener);
        // Without httpInput no form body is built, and getBody sends requestBody as it is.
        if(httpInput != null){
        	String key = null;
        	byte[] plainTextBytes = null;
        	// The key covers fid plus only the first segment chars when 0 < segment <= body
        	// length, otherwise the whole body; e.g. fid "a", body "hello", segment 3 gives
        	// "ahel". requestBody must be non-null here and segment must not be negative.
        	String plainText = fid + (segment!=0 && segment<=requestBody.length()?requestBody.subSequence(0, segment):requestBody);
        	try {
				plainTextBytes = plainText.getBytes("utf-8");
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
				FmutilsLog.e(e1.getMessage(), requestBody);
			}
        	key = httpInput.doEncrypt(plainTextBytes);
        	formBody.append("content=");
            try {
				// The content field always carries the full body, even when the key covers only a
				// prefix.
				formBody.append(URLEncoder.encode(requestBody, "utf-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
            formBody.append("&key=");
            formBody.append(key);
        }
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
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
			FmutilsLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s",
					formBody, "utf-8");
		}
		return res;
	}
}
