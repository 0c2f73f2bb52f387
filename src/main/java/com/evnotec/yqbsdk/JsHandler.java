/*
 * Runs actions requested through YqbActivity's message codes on the handler's thread, each code
 * changing the activity; the activity is held weakly, so messages that arrive after it is
 * collected are dropped.
 */
package com.evnotec.yqbsdk;

import android.os.Handler;
import android.os.Message;
import android.view.View;

import java.lang.ref.WeakReference;

class JsHandler extends Handler {
	private WeakReference activityRef;

	public JsHandler(YqbActivity activity) {
		this.activityRef = new WeakReference(activity);
	}

	public void handleMessage(Message msg) {
		YqbActivity activity = (YqbActivity) activityRef.get();
		if (activity != null) {
			switch (msg.what) {
			case YqbActivity.MSG_ENTERED:
				activity.onEntered();
				break;
			case YqbActivity.MSG_CLOSEVIDEO:
				activity.webChromeClient.onHideCustomView();
				break;
			case YqbActivity.MSG_VIEWDETAIL:
				activity.thirdPart = true;
				activity.loadText.setVisibility(View.VISIBLE);
				break;
			case YqbActivity.MSG_CLOSETIP:
				// Arrives 15 seconds after onEntered; from then on finish() closes directly
				// instead of first asking the page for close tips.
				activity.closeTip = false;
				break;

			case YqbActivity.MSG_FINISH:
				activity.finish();
			}
		}

	}
}
