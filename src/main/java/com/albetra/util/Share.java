/*
 * Opens the ShareSDK one-key share panel for one of five content types (15 to 19) as soon as a
 * Share is constructed, and reports each share back to the server. The constructor stores the
 * content fields, picks the app name and default-icon suffix from the build version, then calls
 * showShare. showShare fills the panel with a per-type text and link and registers a callback that
 * adjusts the text per platform and queues a "share" JSON request. The request queue, the panel,
 * the app name, the icon suffix and the last request body are static, so every instance shares
 * them and the latest one wins.
 */
package com.albetra.util;

import android.content.Context;
import android.text.TextUtils;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.android.Mobi.fmutils.FMutils;
import com.android.Mobi.fmutils.Listener;
import com.android.Mobi.fmutils.RequestQueue;
import com.android.Mobi.fmutils.request.JsonObjectRequest;
import com.albetra.FmTmApplication;
import com.albetra.R;

import java.util.HashMap;

import org.json.JSONObject;

public class Share {
	private Context context;
	private String shareUrl, imageUrl, name, shareContent;
	private int type;
	private static OnekeyShare oks;
	private static String app_name;
	private RequestQueue mQueue;
	/**
	 * Created from the application context by the first instance and reused by all later ones, so
	 * requests from every Share go through one queue.
	 */
	private static RequestQueue sQueue;

	public Share(Context context, String shareUrl, String imageUrl,
			String name, String shareContent, int type) {
		this.context = context;
		this.shareUrl = shareUrl;
		this.imageUrl = imageUrl;
		this.name = name;
		this.shareContent = shareContent;
		this.type = type;
		if (sQueue == null)
			sQueue = FMutils.newRequestQueue(context.getApplicationContext());
		mQueue = sQueue;
		// The "app1" build keeps the empty icon suffix; any other build uses the second app name
		// and the "_app2" suffix, which stays set for later instances because the field is static.
		if (FmTmApplication.getInstance().getBuildVersion().equals("app1")) {
			app_name = context.getResources().getString(R.string.app_name);
		} else {
			app_name = context.getResources().getString(R.string.app2_name);
			app_icon = "_app2";
		}
		// The share panel opens directly from the constructor; no separate call is needed.
		showShare();
	}

	private static String[] map = new String[4];
	private static String content = null;
	private static String app_icon = "";

	private void showShare() {
		oks = new OnekeyShare();
		// With no image given, a default web icon is used whose file name ends with app_icon, so
		// the second build shares its own icon.
		if (TextUtils.isEmpty(imageUrl))
			imageUrl = "http://img.shopapp.example/icon/wb_title" + app_icon
					+ ".png";
		oks.setImageUrl(imageUrl);
		// Every type sets the same link fields and differs only in the default text; a type
		// outside 15 to 19 sets neither link nor text.
		switch (type) {
		case 15:
			oks.setUrl(shareUrl);
			oks.setSite(" ");
			oks.setSiteUrl("www.shopapp.example");
			oks.setTitleUrl(shareUrl);
			oks.setText("快来围观！" + name + "的最低价");
			break;
		case 16:
			oks.setUrl(shareUrl);
			oks.setSite(" ");
			oks.setSiteUrl("www.shopapp.example");
			oks.setTitleUrl(shareUrl);
			oks.setText("超赞！" + name + "正在打折促销！");
			break;
		case 17:
			oks.setUrl(shareUrl);
			oks.setSiteUrl("www.shopapp.example");
			oks.setSite(" ");
			oks.setTitleUrl(shareUrl);
			oks.setText("抢先！最新" + name + "促销海报");
			break;
		case 18:
			oks.setUrl(shareUrl);
			oks.setSiteUrl("www.shopapp.example");
			oks.setSite(" ");
			oks.setTitleUrl(shareUrl);
			oks.setText(name);
			break;
		case 19:
			oks.setUrl(shareUrl);
			oks.setSiteUrl("www.shopapp.example");
			oks.setSite(" ");
			oks.setTitleUrl(shareUrl);
			oks.setText("话题分享：" + name);
			break;
		}
		oks.show(context);

		// 设置定制分享内容
		oks.setShareContentCustomizeCallback(new ShareContentCustomizeCallback() {
			@Override
			public void onShare(Platform platform, Platform.ShareParams paramsToShare) {
				// Mirrors the switch in showShare: WechatMoments gets the text as its title,
				// SinaWeibo gets the text with shareUrl appended, QZone gets a one-space title,
				// and other platforms keep what showShare set.
				switch (type) {
				case 15:// 分享商品
					if (WechatMoments.NAME.equals(platform.getName())) {
						paramsToShare.setTitle("快来围观！" + name + "的最低价");
					} else if (SinaWeibo.NAME.equals(platform.getName())) {
						paramsToShare.setText("快来围观！" + name + "的最低价"
								+ shareUrl);
					} else if (QZone.NAME.equals(platform.getName())) {
						paramsToShare.setTitle(" ");
					}
					// The request body is built by string concatenation; e.g. type 15 on a
					// platform with id 1 and shareContent "123" gives
					// {"type":15,"sharech":1,"goodsid":"123"}.
					content = "{\"type\":" + type + ",\"sharech\":"
							+ platform.getId() + ",\"goodsid\":\""
							+ shareContent + "\"" + "}";
					break;
				case 16:// 分享活动
					if (WechatMoments.NAME.equals(platform.getName())) {
						paramsToShare.setTitle("超赞！" + name + "正在打折促销！");
					} else if (SinaWeibo.NAME.equals(platform.getName())) {
						paramsToShare.setText("超赞！" + name + "正在打折促销！"
								+ shareUrl);
					} else if (QZone.NAME.equals(platform.getName())) {
						paramsToShare.setTitle(" ");
					}
					content = "{\"type\":" + type + ",\"sharech\":"
							+ platform.getId() + ",\"pdetailid\":\""
							+ shareContent + "\"" + "}";
					break;
				case 17:// 分享海报
					if (WechatMoments.NAME.equals(platform.getName())) {
						paramsToShare.setTitle("抢先！最新" + name + "促销海报");
					} else if (SinaWeibo.NAME.equals(platform.getName())) {
						paramsToShare.setText("抢先！最新" + name + "促销海报"
								+ shareUrl);
					} else if (QZone.NAME.equals(platform.getName())) {
						paramsToShare.setTitle(" ");
					}
					content = "{\"type\":" + type + ",\"sharech\":"
							+ platform.getId() + ",\"pdmid\":\"" + shareContent
							+ "\"" + "}";
					break;
				case 18:// 分享网页
					if (WechatMoments.NAME.equals(platform.getName())) {
						paramsToShare.setTitle(name);
					} else if (SinaWeibo.NAME.equals(platform.getName())) {
						paramsToShare.setText(name + shareUrl);
					} else if (QZone.NAME.equals(platform.getName())) {
						paramsToShare.setTitle(" ");
					}
					content = "{\"type\":" + type + ",\"sharech\":"
							+ platform.getId() + ",\"web\":\"" + shareContent
							+ "\"" + "}";
					break;
				case 19:// 分享话题
					if (WechatMoments.NAME.equals(platform.getName())) {
						paramsToShare.setTitle("话题分享：" + name);
					} else if (SinaWeibo.NAME.equals(platform.getName())) {
						paramsToShare.setText("话题分享：" + name + shareUrl);
					} else if (QZone.NAME.equals(platform.getName())) {
						paramsToShare.setTitle(" ");
					}
					// Unlike the other types, postid is written without quotes, so shareContent
					// goes in as a bare JSON value, e.g. a number.
					content = "{\"type\":" + type + ",\"sharech\":"
							+ platform.getId() + ",\"postid\":" + shareContent
							+ "}";
					break;
				}

				// Sent on every onShare, even for a type outside 15 to 19, where content still
				// holds the previous share's body (null before the first). The success listener
				// ignores the response.
				JsonObjectRequest request = new JsonObjectRequest(context, "share",
						content, FmTmApplication.getInstance().getFMUtil(),
						new Listener<JSONObject>() {
							@Override
							public void onSuccess(JSONObject response) {
							}
						});
				request.setForceUpdate(true);
				mQueue.add(request);
			}
		});

		oks.getShareContentCustomizeCallback();

		// 设置分享回调
		oks.setCallback(new PlatformActionListener() {
			@Override
			public void onError(Platform platform, int action, Throwable t) {
			}

			@Override
			public void onComplete(Platform platform, int action,
					HashMap<String, Object> res) {
			}

			@Override
			public void onCancel(Platform platform, int action) {
			}
		});
		oks.getCallback();
	}
}
