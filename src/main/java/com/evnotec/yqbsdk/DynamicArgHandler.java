/*
 * Returns the data field of a dynamic-argument reply as a string to the caller's RequestListener.
 */
package com.evnotec.yqbsdk;

import com.evnotec.yqbsdk.http.RequestListener;

import org.json.JSONException;
import org.json.JSONObject;

class DynamicArgHandler extends StandardResponseHandler
{

	public DynamicArgHandler(RequestListener requestListener)
	{
		super(requestListener);
	}
	
	@Override
	protected String parseResult(int retcode, JSONObject ret_json) throws JSONException
	{
		String argValue = null;
		// Any other retcode yields null, and the base class sends it to onFail.
		if (retcode == 1)
		{
			argValue = ret_json.getString("data");
		}
		return argValue;
	}

}
