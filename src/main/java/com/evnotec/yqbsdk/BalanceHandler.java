/*
 * Extracts the balance string from data.yqbBalance of a balance reply and hands it to the caller's
 * RequestListener.
 */
package com.evnotec.yqbsdk;

import com.evnotec.yqbsdk.http.RequestListener;

import org.json.JSONException;
import org.json.JSONObject;

class BalanceHandler extends StandardResponseHandler
{

	public BalanceHandler(RequestListener requestListener)
	{
		super(requestListener);
	}
	
	@Override
	protected String parseResult(int retcode, JSONObject ret_json) throws JSONException
	{
		String yqbBalance = null;
		// Any other retcode yields null, and the base class reports that retcode through onFail
		// instead.
		if (retcode == 1)
		{
			JSONObject jdata = ret_json.getJSONObject("data");
			yqbBalance = jdata.getString("yqbBalance");
		}
		return yqbBalance;
	}

}
