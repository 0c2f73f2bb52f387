package com.evnotec.yqbsdk;

import android.app.Activity;
import android.content.Context;

import com.evnotec.yqbsdk.dao.OpenInfo;
import com.evnotec.yqbsdk.http.RequestListener;

/**
 * The SDK's entry for one host screen, made after SDKManager.init: it opens the ingot page
 * (YqbActivity), exchanges ingots for the host's items, asks the balance and the online arguments,
 * and tells the host's YqbListener what came of it (DefaultYqbListener when the host gives none).
 * The host calls destroy when its screen goes.
 */
public class YqbSDK {
	private final Activity activity;
	private final YqbListener yqbListener;
	private final RequestManager requestManager;
	private final WebManager webManager;

	public YqbSDK(Activity activity, YqbListener listener) {
		this.activity = activity;
		this.yqbListener = listener != null ? listener : new DefaultYqbListener();
		requestManager = new RequestManager(this);
		webManager = new WebManager(this);
	}

	public Context getContext() {
		return activity;
	}

	public YqbListener getYqbListener() {
		return yqbListener;
	}

	/** Opens the ingot page. */
	public void open() {
		open(new OpenInfo());
	}

	public void open(OpenInfo info) {
		webManager.openWeb(info);
	}

	/** Exchanges ingots for exchgNum of the item; the listener hears the answer. */
	public void exchange(String itemID, int exchgNum) {
		requestManager.exchange(itemID, exchgNum, RequestManager.ExchgType.DEFAULT);
	}

	/** The user's ingot balance, given to the listener as a number's text. */
	public void getYqbBalance(RequestListener listener) {
		requestManager.getYqbBalance(listener);
	}

	/** The value of an argument the server sets for this game. */
	public void getDynamicArg(String argName, RequestListener listener) {
		requestManager.getDynamicArg(argName, listener);
	}

	/** Called when the ingot page closes; closeType is YqbActivity's. */
	void onYqbClose(int closeType) {
		SDKManager.removeOpenSDK(this);
		yqbListener.onYqbClose(closeType);
	}

	/** Closes the SDK's dialogs on the host's screen. */
	public void destroy() {
		requestManager.destroy();
		webManager.destroy();
	}
}
