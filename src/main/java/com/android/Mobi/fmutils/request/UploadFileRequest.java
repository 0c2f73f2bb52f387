/*
 * Uploads a raw byte array as an octet-stream body and parses the reply as a JSONObject. The
 * method-8 constructor keeps the bytes for an encrypted upload, whose getBody runs them through
 * TEAencoder and gzips the output on each call. The url/body constructor sends the bytes
 * unchanged.
 */
package com.android.Mobi.fmutils.request;

import com.android.Mobi.fmutils.AuthFailureError;
import com.android.Mobi.fmutils.Listener;
import com.android.Mobi.fmutils.NetworkResponse;
import com.android.Mobi.fmutils.ParseError;
import com.android.Mobi.fmutils.Request;
import com.android.Mobi.fmutils.Response;
import com.android.Mobi.fmutils.TEAencoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.zip.GZIPOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadFileRequest extends Request<JSONObject> {

    private static final String PROTOCOL_CONTENT_TYPE = String.format("application/octet-stream",
    		"utf-8");

    private byte[] mRequestBody;
    private boolean isEncrypted = false;

    public UploadFileRequest(int method, String url, byte[] requestBody, 
    		Listener<JSONObject> listener) {
        // method 8 marks an encrypted upload, sent as method 1
        super(method == 8 ? 1 : method, url, listener);
        // Only method 8 keeps requestBody; for any other method mRequestBody stays null and
        // getBody returns null.
        if(method == 8){
        	isEncrypted = true;
        	mRequestBody = requestBody;
        }
    }

    public UploadFileRequest(String url, byte[] requestBody, Listener<JSONObject> listener) {
        // A null body selects method 0; otherwise method 1 is used, with the array stored as given
        // and not encrypted.
        super(requestBody == null ? 0 : 1, url, listener);
       	if(requestBody != null)
       		mRequestBody = requestBody;
    }

    @Override
    public String getBodyContentType() {
        return PROTOCOL_CONTENT_TYPE;
    }
    
    @Override
	public byte[] getBody() throws AuthFailureError {
    	byte[] data = null;
    	if(isEncrypted){
    		// mRequestBody must be non-null here, since its length is read; a new encoder runs
    		// over the whole array on every call.
    		TEAencoder encoder = new TEAencoder(mRequestBody, mRequestBody.length);
    		data = gzip(encoder.getOutput());
    	}else{
    		data = mRequestBody == null ? null : mRequestBody;
    	}
    	return data;  
	}
    
    /**
     * Compresses in with gzip into a buffer whose initial size is in.length; I/O errors are
     * ignored.
     */
    private byte[] gzip(byte[] in) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream(in.length);
		GZIPOutputStream gout = null;
		try{
			gout = new GZIPOutputStream(baos);
		    gout.write(in);
		}catch(IOException e){
		}finally{
			try{
				// Closing finishes the gzip stream and writes its trailer, so the buffer is read
				// only after close.
				gout.close();
			}catch(IOException e){
			}
		}
	    return baos.toByteArray();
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
}
