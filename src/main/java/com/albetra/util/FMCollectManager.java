/*
 * Sends add-favourite and cancel-favourite requests for standard goods, e-shop goods and goods
 * keyed by taobaoGoodsId through one shared request queue, and reports each outcome with a toast.
 * On resCode 0 the private helpers forward a Message to the static handler of
 * FMComparePriceActivity or FMTaobaoActivity, whichever is registered. The message carries the
 * static position and, for some calls, the goods id. Callers set position before the call, because
 * it is read only when the response arrives.
 */
package com.albetra.util;

import android.app.Activity;
import android.os.Message;

import com.android.Mobi.fmutils.FMutils;
import com.android.Mobi.fmutils.FMutilsError;
import com.android.Mobi.fmutils.Listener;
import com.android.Mobi.fmutils.RequestQueue;
import com.android.Mobi.fmutils.request.JsonObjectRequest;
import com.albetra.FmTmApplication;
import com.albetra.R;
import com.albetra.parity.FMComparePriceActivity;
import com.albetra.parity.FMTaobaoActivity;
import com.albetra.view.FMToast;

import org.json.JSONException;
import org.json.JSONObject;

public class FMCollectManager {

	/**
	 * Created on the first call and reused by every later call.
	 */
	private static RequestQueue mQueue;
	/**
	 * This is copied into arg1 of callback messages at response time. Changing it while a request
	 * is pending changes the value sent.
	 */
	public static int position;

	/**
	 * 淘宝商品收藏
	 * 
	 * @param activity
	 * @param taobaoGoodsId
	 *            淘宝商品Id
	 * @param goodsId
	 *            商品Id
	 */
	public static void addTaobaoCollect(final Activity activity, final String taobaoGoodsId, String goodsId) {
		if (mQueue == null) mQueue = FMutils.newRequestQueue(activity);
		StringBuilder sb = new StringBuilder();
		// Ids are appended raw between quotes. For example, goodsId 12 and taobaoGoodsId 34 give
		// {"goodsId":"12","taobaoGoodsId":"34"}.
		sb.append("{\"goodsId\":\"").append(goodsId);
		sb.append("\",\"taobaoGoodsId\":\"").append(taobaoGoodsId);
		sb.append("\"}");

		JsonObjectRequest request = new JsonObjectRequest(FMutils.PostUrlContent(activity, "addCollectTaobao", FmTmApplication.getInstance().getFMUtil()),
				sb.toString(), new Listener<JSONObject>() {

					@Override
					public void onSuccess(JSONObject response) {
						try {
							// getInt throws when resCode is missing or not numeric. The exception
							// is only logged, so no toast is shown.
							int code = response.getInt("resCode");
							if (code == 0) {
								FMToast.makeText(activity, activity.getString(R.string.collect_ok), FMToast.LENGTH_SHORT).show();
								taobaoOk(activity, taobaoGoodsId);
							} else {
								// optString gives an empty string when errmsg is absent, and the
								// toast then ends in a bare comma.
								String errorMessage = response.optString("errmsg");
								FMToast.makeText(activity, activity.getString(R.string.collect_fail) + "," + errorMessage, FMToast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}

					
					
					@Override
					public void onError(FMutilsError error) {
						// Any network-level failure shows only the generic network error toast.
						super.onError(error);
						FMToast.makeText(activity, activity.getString(R.string.network_error), FMToast.LENGTH_SHORT).show();
					}

				});
		request.setForceUpdate(true);
		mQueue.add(request);
	}

	/**
	 * 收藏Eshop商品
	 * 
	 * @param activity
	 * @param goodsId
	 *            标准商品Id
	 * @param eshopGoodsId
	 *            商品Id
	 * @param eshopGoodsName
	 *            商品名称
	 * @param price
	 * @param shopBrandId
	 */
	public static void addEshopCollect(final Activity activity, String goodsId,
			final String eshopGoodsId, String eshopGoodsName, String price, String shopBrandId) {
		StringBuilder sb = new StringBuilder();
		sb.append("{\"goodsId\":\"").append(goodsId);
		sb.append("\",\"eshopGoodsId\":\"").append(eshopGoodsId);
		// the goods name is free text, so it is escaped as a JSON string
		sb.append("\",\"eshopGoodsName\":").append(JSONObject.quote(String.valueOf(eshopGoodsName)));
		// price and shopBrandId are sent as JSON strings, so a price of 9.9 goes out as "9.9".
		sb.append(",\"price\":\"").append(price);
		sb.append("\",\"shopBrandId\":\"").append(shopBrandId);
		sb.append("\"}");

		if (mQueue == null) mQueue = FMutils.newRequestQueue(activity);
		JsonObjectRequest request = new JsonObjectRequest(FMutils.PostUrlContent(
				activity, "addCollectEshop", FmTmApplication.getInstance().getFMUtil()), sb.toString(),
				new Listener<JSONObject>() {
					@Override
					public void onSuccess(JSONObject response) {
						try {
							int code = response.getInt("resCode");
							if (code == 0) {
								FMToast.makeText(activity, activity.getString(R.string.collect_ok), FMToast.LENGTH_SHORT).show();
								eShopOk(activity, eshopGoodsId);
							} else {
								String errorMessage = response.optString("errmsg");
								FMToast.makeText(activity, activity.getString(R.string.collect_fail) + "," + errorMessage, FMToast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					
					
					@Override
					public void onError(FMutilsError error) {
						super.onError(error);
						FMToast.makeText(activity, activity.getString(R.string.network_error), FMToast.LENGTH_SHORT).show();
					}


				});
		request.setForceUpdate(true);
		mQueue.add(request);
	}

	/**
	 * 商品收藏
	 * 
	 * @param goodsId
	 */
	public static void addCollect(final Activity activity, final String goodsId) {
		StringBuilder sb = new StringBuilder();
		sb.append("{\"goodsId\":\"").append(goodsId).append("\"}");
		if (mQueue == null) mQueue = FMutils.newRequestQueue(activity);
		JsonObjectRequest request = new JsonObjectRequest(FMutils.PostUrlContent(activity, "addCollect", FmTmApplication.getInstance()
				.getFMUtil()), sb.toString(), new Listener<JSONObject>() {
			@Override
			public void onSuccess(JSONObject response) {
				try {
					int code = response.getInt("resCode");
					if (code == 0) {
						FMToast.makeText(activity, activity.getString(R.string.collect_ok), FMToast.LENGTH_SHORT).show();
						ok(activity);
					} else {
						String errorMessage = response.optString("errmsg");
						FMToast.makeText(activity, activity.getString(R.string.collect_fail) + "," + errorMessage, FMToast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onError(FMutilsError error) {
				super.onError(error);
				FMToast.makeText(activity, activity.getString(R.string.network_error), FMToast.LENGTH_SHORT).show();
			}
		});
		request.setForceUpdate(true);
		mQueue.add(request);
	}

	/**
	 * 取消收藏
	 * @param strings
	 * @param type
	 */
	public static void cancelCollect(final Activity activity, final String strings, final int type) {
		// strings is spliced unchanged into a JSON array, so it must already be valid array
		// elements. Type 0 sends cancelArr, and types 1 and 2 both send eshopArr. Any other type
		// posts an empty body.
		String content = "";
		if (type==0) {
			content = "{\"cancelArr\":["+strings+"]}";
		}else if(type ==1){
			content = "{\"eshopArr\":["+strings+"]}";
		}else if (type==2) {
			content = "{\"eshopArr\":["+strings+"]}";
		}
		if (mQueue == null) mQueue = FMutils.newRequestQueue(activity);
		JsonObjectRequest request = new JsonObjectRequest(FMutils.PostUrlContent(
				activity, "cancelCollect", FmTmApplication.getInstance().getFMUtil()), content,
				new Listener<JSONObject>() {

					@Override
					public void onSuccess(JSONObject response) {
						try {
							int code = response.getInt("resCode");
							if (code == 0) {
								if (type==0) {
									FMToast.makeText(activity, activity.getString(R.string.cancle_collect_ok), FMToast.LENGTH_SHORT).show();
									cancle(activity);
								}else if (type==1) {
									// For type 1, strings must parse as a JSON object holding
									// eshopGoodsId. Otherwise the JSONException is only logged and
									// no handler is told.
									JSONObject eShopjson = new JSONObject(strings);
									String eshopid = eShopjson.optString("eshopGoodsId");;
									cancleEshopCollect(activity, eshopid);
								}else if (type == 2) {
									// For type 2 the raw text is passed on, and
									// cancleTaobaoCollect strips its first and last characters.
									cancleTaobaoCollect(activity, strings);
								}
							} else {
								// The cancel response is read with the key errMsg, while the add
								// calls read errmsg.
								String errorMessage = response.optString("errMsg");
								FMToast.makeText(activity, activity.getString(R.string.cancle_collect_fail) + "," + errorMessage,
										FMToast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					
					
					@Override
					public void onError(FMutilsError error) {
						super.onError(error);
						FMToast.makeText(activity, activity.getString(R.string.network_error), FMToast.LENGTH_SHORT).show();					
					}
					
				});
		request.setForceUpdate(true);
		mQueue.add(request);

	}

	/**
	 * A message with what 123 is sent only when the activity's full class name is
	 * FMComparePriceActivity and its handler is registered.
	 */
	private static void ok(Activity activity) {
		Message msg = new Message();
		msg.what = 123;
		if(activity.getClass().getName().equals("com.albetra.parity.FMComparePriceActivity")){
			if(FMComparePriceActivity.mHandler != null){
				FMComparePriceActivity.mHandler.sendMessage(msg);
			}
		}else if(activity.getLocalClassName().equals("com.albetra.parity.FMRelatedSaleActivity")){
			msg.arg1 = position;
		}else if(activity.getLocalClassName().equals("com.albetra.sale.FMSaleListActivity")){
			msg.arg1 = position;
		}
	}

	/**
	 * Uses the same class-name dispatch as ok, with what 321.
	 */
	private static void cancle(Activity activity) {
		Message msg = new Message();
		msg.what = 321;
		if(activity.getClass().getName().equals("com.albetra.parity.FMComparePriceActivity")){
			if(FMComparePriceActivity.mHandler != null){
				FMComparePriceActivity.mHandler.sendMessage(msg);
			}
		}else if(activity.getLocalClassName().equals("com.albetra.parity.FMRelatedSaleActivity")){
			msg.arg1 = position;
		}else if(activity.getLocalClassName().equals("com.albetra.my.FMMyCollectActivity")){
			// nothing to do for the collect list
		}else if(activity.getLocalClassName().equals("com.albetra.sale.FMSaleListActivity")){
			msg.arg1 = position;
		}
	}

	/**
	 * Whichever activity made the request, this targets only FMComparePriceActivity's handler. It
	 * sends what 162 with position and the e-shop id.
	 */
	private static void eShopOk(Activity activity, String eshopGoodsId) {
		Message msg = new Message();
		msg.what = 162;
		msg.arg1 = position;
		msg.obj = eshopGoodsId;
		if(FMComparePriceActivity.mHandler != null){
			FMComparePriceActivity.mHandler.sendMessage(msg);
		}
	}
	
	/**
	 * Sends what 271 with position and the e-shop id to FMComparePriceActivity's handler when it
	 * is registered.
	 */
	private static void cancleEshopCollect(Activity activity, String eshopGoodsId) {
		Message msg = new Message();
		msg.arg1 = position;
		msg.obj = eshopGoodsId;
		if(FMComparePriceActivity.mHandler != null){
			msg.what = 271;
			FMComparePriceActivity.mHandler.sendMessage(msg);
		}
	}
	
	/**
	 * FMTaobaoActivity's handler takes precedence and gets what 3621 with position only.
	 * FMComparePriceActivity's handler gets what 2713 plus the id only when the first handler is
	 * null.
	 */
	private static void taobaoOk(Activity activity, String taobaoGoodsId) {
		Message msg = new Message();
		msg.arg1 = position;
		if (FMTaobaoActivity.mHandler != null) {
			msg.what = 3621;
			FMTaobaoActivity.mHandler.sendMessage(msg);
			
		}else if (FMComparePriceActivity.mHandler != null) {
			msg.obj = taobaoGoodsId;
			msg.what = 2713;
			FMComparePriceActivity.mHandler.sendMessage(msg);
		}
	}

	/**
	 * Uses the same handler precedence as taobaoOk, with what 3622 or 2714.
	 */
	private static void cancleTaobaoCollect(Activity activity,
			String taobaoGoodsId) {
		Message msg = new Message();
		msg.arg1 = position;
		if (FMTaobaoActivity.mHandler != null) {
			msg.what = 3622;
			FMTaobaoActivity.mHandler.sendMessage(msg);
		}else if (FMComparePriceActivity.mHandler != null) {
			// Drops the first and last characters, so "\"34\"" becomes 34. A string shorter than
			// two characters throws StringIndexOutOfBoundsException.
			msg.obj = taobaoGoodsId.substring(1,taobaoGoodsId.length()-1);
			msg.what = 2714;
			FMComparePriceActivity.mHandler.sendMessage(msg);
		}
	}

}
