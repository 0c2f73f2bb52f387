/*
 * Receives the reply to the estimate request that YqbActivity.exchangeEstimate posts and records
 * the outcome in the activity's estimateState, which onDestroy later turns into a close type.
 */
package com.evnotec.yqbsdk;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

class EstimateHandler extends StandardResponseHandler {

	private WeakReference activityRef;

	public EstimateHandler(YqbActivity activity) {
		this.activityRef = new WeakReference(activity);
	}

	@Override
	protected String parseResult(int statusCode, JSONObject jsonObject) {
		return null;
	}

	@Override
	protected void sendSuccess(String data) {
		YqbActivity activity = (YqbActivity) activityRef.get();
		if (activity != null)
			activity.estimateState = EstimateState.SUFFICIENT;
	}

	@Override
	protected void sendFail(int statusCode, String message) {
		YqbActivity activity = (YqbActivity) activityRef.get();
		if (activity != null) {
			// Only status 1003 marks the estimate INSUFFICIENT; any other failure leaves the state
			// as it was.
			if (statusCode == 1003)
				activity.estimateState = EstimateState.INSUFFICIENT;
		}
	}

}
