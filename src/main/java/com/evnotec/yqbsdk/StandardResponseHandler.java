/*
 * Turns a raw HTTP reply into a success or a failure for a RequestListener. handleSuccess parses
 * the JSON and lets the subclass's parseResult extract a value for any retcode. It then calls
 * sendSuccess for retcode 1, and sendFail with the retcode and err_msg otherwise. handleFail maps
 * exceptions to SDK error codes.
 */
package com.evnotec.yqbsdk;

import com.evnotec.yqbsdk.http.AsyncHttpResponseHandler;
import com.evnotec.yqbsdk.http.NetworkException;
import com.evnotec.yqbsdk.http.RequestListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 规范化的定制的回调处理
 * 
 */
public abstract class StandardResponseHandler extends AsyncHttpResponseHandler
{

	private RequestListener requestListener;

	public StandardResponseHandler()
	{
		super();
	}

	public StandardResponseHandler(RequestListener requestListener)
	{
		super();
		this.requestListener = requestListener;
	}

	@Override
	protected void handleStart()
	{
	}

	@Override
	protected void handleSuccess(String content)
	{
		try
		{
			JSONObject ret_json = new JSONObject(content);
			// A missing or non-integer retcode throws and is reported as ERROR_JSONERROR, as is
			// any JSONException from parseResult.
			int retcode = ret_json.getInt("retcode");
			String result = parseResult(retcode, ret_json);
			if (retcode == 1)
			{
				sendSuccess(result);
			}
			else
			{
				String msg = ret_json.optString("err_msg");
				sendFail(retcode, msg);
			}
		}
		catch (JSONException e)
		{
			sendFail(Constants.ERROR_JSONERROR, "can't parse response from server to json");
		}

	}

	@Override
	protected void handleFail(Exception e)
	{
		// NetworkException gives ERROR_NONETWORK; any other exception gives ERROR_SERVER.
		if (e instanceof NetworkException)
		{
			sendFail(Constants.ERROR_NONETWORK, "network is unavailable");
		}
		else
		{
			sendFail(Constants.ERROR_SERVER, "unable to obtain service data");
		}
	}

	@Override
	protected void handleFinish()
	{
	}

	protected void sendSuccess(String result)
	{
		// Without a listener, as with the no-argument constructor, results are dropped unless a
		// subclass overrides these methods.
		if (requestListener != null)
		{
			requestListener.onSuccess(result);
		}
	}

	protected void sendFail(int code, final String msg)
	{
		if (requestListener != null)
		{
			requestListener.onFail(code, msg);
		}
	}

	protected abstract String parseResult(int retcode, JSONObject ret_json) throws JSONException;

}
