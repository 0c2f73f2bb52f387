/*
 * Plugs into ShareSDK's authorization page with an empty onCreate, adding no customisation.
 */
package com.albetra.feimaor;

import cn.sharesdk.framework.authorize.AuthorizeAdapter;

public class ShareSDKAdapter extends AuthorizeAdapter {
	@Override
	public void onCreate() {
	}
}
