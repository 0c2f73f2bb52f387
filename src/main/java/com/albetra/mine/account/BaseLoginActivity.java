/*
 * Base screen for the account flows. It checks an email and password, sends them or third-party
 * credentials to the server, and handles the reply on the main thread. httpPost sends whatever
 * account and password checkAccount and checkPassword last stored, or empty strings if neither has
 * succeeded. Each request callback posts a message to the handler. On success the message's what
 * is the request type and its obj is the reply JSON. On failure the what is ERROR and the obj is
 * the type. On login success the user info is copied into the application's start entity and the
 * cached JSON, and the screen finishes with RESULT_OK.
 */
package com.albetra.mine.account;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.android.Mobi.fmutils.FMutils;
import com.android.Mobi.fmutils.FMutilsError;
import com.android.Mobi.fmutils.Listener;
import com.android.Mobi.fmutils.RequestQueue;
import com.android.Mobi.fmutils.request.ByteJsonRequest;
import com.android.Mobi.fmutils.request.JsonObjectRequest;
import com.albetra.BaseActionBarActivity;
import com.albetra.FmTmApplication;
import com.albetra.R;
import com.albetra.entity.BaseEntity;
import com.albetra.entity.LoginEntity;
import com.albetra.entity.StartEntity;
import com.albetra.entity.StartUserInfoEntity;
import com.albetra.entity.ThirdLoginEntity;
import com.albetra.util.JsonCacheUtil;
import com.albetra.util.TextVerifyUtil;
import com.albetra.view.ProgressDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseLoginActivity extends BaseActionBarActivity {
	
	/**
	 * Created in onCreate and stopped in onDestroy. Both post methods add their requests to it.
	 */
	private RequestQueue mQueue;
	/**
	 * Shown in each request's onPreExecute and dismissed by the handler. Its dismiss listener
	 * cancels the pending request by tag.
	 */
	private ProgressDialog dialog;
	/**
	 * Written only by checkAccount after the value passes every check. It is sent as the email
	 * field.
	 */
	private String account = "";
	/**
	 * Written by checkPassword, then replaced by its encoded form in httpPost.
	 */
	private String password = "";

	private Handler handler;
	/**
	 * Failure code. Its value 3 is distinct from the four public codes 0, 1, 2 and 4, so
	 * handleMessage can tell them apart.
	 */
	private final int ERROR = 3;
	/**
	 * These codes are both the register value in the httpPost body and the message what codes, so
	 * changing one changes both.
	 */
	public final int LOGIN = 0;
	public final int REGISTER = 1;
	public final int FORGET_PASSWORD = 2;
	public final int THIRD_LOGIN = 4;
	/**
	 * Filled from a successful login or register reply. updateStartEntity reads it, and a new
	 * account's fmuid comes from it.
	 */
	public LoginEntity loginEntity;
	public ThirdLoginEntity thirdLoginEntity;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mQueue = FMutils.newRequestQueue(this);
		dialog = new ProgressDialog(this);
		// Puts the entity saved by onSaveInstanceState back into the application singleton when
		// the activity is recreated.
		if(savedInstanceState != null){
			StartEntity startEntity = (StartEntity) savedInstanceState.getSerializable("startEntity");
			FmTmApplication.getInstance().setStartEntity(startEntity);
		}
		// The handler has to exist before any request callback can post to it.
		initHandler();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    outState.putSerializable("startEntity", FmTmApplication.getInstance().getStartEntity());
	}

	@Override
	public void changeSkin() {

	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Unlike ContactUsActivity, this breaks after exit, so the superclass still receives the
		// home selection.
		case android.R.id.home:
			exit();
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@SuppressWarnings("unused")
	@SuppressLint("HandlerLeak")
	private void initHandler(){
		handler = new Handler(){
			
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case LOGIN:
					if(dialog.isShowing()){
						dialog.dismiss();
					}
					
					JSONObject jsonLogin = (JSONObject) msg.obj;
					// The value stays -1 when resCode is missing or is not an int. That case falls
					// to the default branch.
					int resCodeLogin = -1;
					
					try {
						resCodeLogin = jsonLogin.getInt("resCode");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					switch (resCodeLogin) {
					case 0:
						// Only resCode 0 counts as success. The whole reply is parsed again with
						// fastjson into the typed wrapper so resContent can be read as a
						// LoginEntity.
						BaseEntity<LoginEntity> baseEntity = JSON.parseObject(jsonLogin.toString(), new TypeReference<BaseEntity<LoginEntity>>(){});
						loginEntity = baseEntity.getResContent();
						// User info reaches the app state and cache before RESULT_OK tells the
						// caller that login succeeded.
						updateStartEntity();
						setResult(RESULT_OK);
						exit();
						break;
					default:
						try {
							String errmsg = jsonLogin.getString("errmsg");
							Toast.makeText(BaseLoginActivity.this, errmsg, Toast.LENGTH_SHORT).show();
						} catch (JSONException e) {
							e.printStackTrace();
						}
						break;

					}
					break;
				case REGISTER:
					
					if(dialog.isShowing()){
						dialog.dismiss();
					}
					
					JSONObject jsonRegister = (JSONObject) msg.obj;
					int resCode = -1;
					
					try {
						resCode = jsonRegister.getInt("resCode");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					switch (resCode) {
					case 0:
						BaseEntity<LoginEntity> baseEntity = JSON.parseObject(jsonRegister.toString(), new TypeReference<BaseEntity<LoginEntity>>(){});
						loginEntity = baseEntity.getResContent();
						// A new account continues to CompleteNameAndHeadActivity with its fmuid,
						// using request code 0. This screen stays open and sets no result here.
						Intent completeNameAndHeadIntent = new Intent(getApplicationContext(),CompleteNameAndHeadActivity.class);
						completeNameAndHeadIntent.putExtra("fmuid", loginEntity.getFmuid());
						startActivityForResult(completeNameAndHeadIntent, 0);
						break;
					default:
						try {
							String errmsg = jsonRegister.getString("errmsg");
							Toast.makeText(BaseLoginActivity.this, errmsg, Toast.LENGTH_SHORT).show();
						} catch (JSONException e) {
							e.printStackTrace();
						}
						break;

					}
					break;
				case FORGET_PASSWORD:
					if(dialog.isShowing()){
						dialog.dismiss();
					}
					JSONObject jsonForget = (JSONObject) msg.obj;
					// The opt getters make a missing resCode count as failure, and a missing or
					// empty errmsg falls back to email_send_fail.
					if (jsonForget.optInt("resCode", -1) != 0) {
						String errmsgForget = jsonForget.optString("errmsg");
						Toast.makeText(BaseLoginActivity.this,
								TextUtils.isEmpty(errmsgForget) ? getString(R.string.email_send_fail) : errmsgForget,
								Toast.LENGTH_SHORT).show();
						break;
					}
					Toast.makeText(BaseLoginActivity.this, R.string.email_send_succ,
							Toast.LENGTH_SHORT).show();
					// On success, a toast confirms the email and the screen closes without setting
					// a result.
					exit();
					break;
				case THIRD_LOGIN:
					
					if(dialog.isShowing()){
						dialog.dismiss();
					}
					
					JSONObject jsonThirdLogin = (JSONObject) msg.obj;
					int resCodeThirdLogin = -1;
					
					try {
						resCodeThirdLogin = jsonThirdLogin.getInt("resCode");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					switch (resCodeThirdLogin) {
					case 0:
						BaseEntity<ThirdLoginEntity> baseEntity = JSON.parseObject(jsonThirdLogin.toString(), new TypeReference<BaseEntity<ThirdLoginEntity>>(){});
						thirdLoginEntity = baseEntity.getResContent();
						// Same path as LOGIN, except the third-party entity also supplies
						// weibouid.
						updateThirdStartEntity();
						setResult(RESULT_OK);
						exit();
						break;
					default:
						try {
							String errmsg = jsonThirdLogin.getString("errmsg");
							Toast.makeText(BaseLoginActivity.this, errmsg, Toast.LENGTH_SHORT).show();
						} catch (JSONException e) {
							e.printStackTrace();
						}
						break;

					}
					break;
				case ERROR:
					
					if(dialog.isShowing()){
						dialog.dismiss();
					}
					// For ERROR messages, obj holds the boxed request type rather than JSON.
					int type = (Integer) msg.obj;
					// Offline state takes priority, so no type-specific failure message is shown
					// while the network is off.
					if (FmTmApplication.getInstance().getNetworkState() == FmTmApplication.NETWORK_OFF) {
						Toast.makeText(BaseLoginActivity.this,getString(R.string.home_offline_mode), Toast.LENGTH_SHORT).show();
					} else {
						switch (type) {
						case LOGIN:
						case THIRD_LOGIN:
							Toast.makeText(BaseLoginActivity.this,
									getString(R.string.login_fail),
									Toast.LENGTH_SHORT).show();
							break;
						case REGISTER:
							Toast.makeText(BaseLoginActivity.this,
									getString(R.string.register_fail),
									Toast.LENGTH_SHORT).show();
							break;
						case FORGET_PASSWORD:
							Toast.makeText(BaseLoginActivity.this,
									getString(R.string.email_send_fail),
									Toast.LENGTH_SHORT).show();
							break;
						}
					}
					break;

				}
				super.handleMessage(msg);
			}
		};
	}
	
	/**
	 * Returns true only for a non-empty, emoji-free email address, which it stores for httpPost.
	 * Every other case returns false, and all except the emoji case show a toast. For example, an
	 * empty string shows account_can_not_be_null and returns false.
	 */
	public boolean checkAccount(String account) {
		boolean valid = false;
		if (TextUtils.isEmpty(account)) {
			Toast.makeText(BaseLoginActivity.this,
					getString(R.string.account_can_not_be_null),
					Toast.LENGTH_SHORT).show();
		} else if (TextVerifyUtil.containsEmoji(account)) {
			// 含表情符号时不提示，直接校验失败
		} else if (!TextVerifyUtil.isEmail(account)) {
			Toast.makeText(BaseLoginActivity.this,
					getString(R.string.incorrect_email), Toast.LENGTH_SHORT)
					.show();
		} else {
			valid = true;
			this.account = account;
		}
		return valid;
	}

	/**
	 * Same pattern as checkAccount. An empty password or one rejected by isPassword shows a toast
	 * and returns false, and a valid one is stored.
	 */
	public boolean checkPassword(String password) {

		boolean valid = false;
		if (TextUtils.isEmpty(password)) {
			Toast.makeText(this, getString(R.string.password_can_not_be_null),
					Toast.LENGTH_SHORT).show();
		} else if (!TextVerifyUtil.isPassword(password)) {
			Toast.makeText(BaseLoginActivity.this,
					getString(R.string.password_length_error),
					Toast.LENGTH_SHORT).show();
		} else {
			valid = true;
			this.password = password;
		}

		return valid;
	}
	
	/**
	 * The reply comes back to the handler with type as its what code, so the handler branch that
	 * runs matches the request kind.
	 */
	public void httpPost(final int type) {
		// An empty password is sent without encoding.
		if (!TextUtils.isEmpty(password)) {
			//密码加密
			password = FmTmApplication.getInstance().teaBase64Encoder(password + "0000");
		}
		// Any dismissal of the dialog, including the handler's own dismissal after a reply,
		// cancels every queued request tagged userlogin.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				mQueue.cancelAll("userlogin");
			}
		});
		String content = "{\"email\":\"" + account + "\",\"psd\":\""
				+ password + "\",\"register\":" + type + "}";
		ByteJsonRequest request = new ByteJsonRequest(this, "userlogin",
				content, FmTmApplication.getInstance().getFMUtil(), 100,
				new Listener<JSONObject>() {
					@Override
					public void onPreExecute() {
						super.onPreExecute();
						if (!dialog.isShowing()) {
							dialog.show();
						}
					}

					@Override
					public void onSuccess(JSONObject obj) {
						// Sends the reply to the main thread, where handleMessage casts obj to
						// JSONObject.
						handler.obtainMessage(type, obj).sendToTarget();
					}

					// 超时、没网络
					@Override
					public void onError(FMutilsError error) {
						super.onError(error);
						// Boxes the type as obj so the ERROR branch can choose the matching toast.
						handler.obtainMessage(ERROR, type).sendToTarget();
					}
				});
		request.setTag("userlogin");
		request.setForceUpdate(true);
		mQueue.add(request);
	}
	
	/**
	 * Sends caller-built content to the URL that FMutils.PostUrlContent builds for
	 * thirdpartylogin. A success reaches the handler as THIRD_LOGIN.
	 */
	public void thirdHttpPost(final Platform platform,String content) {
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				mQueue.cancelAll("thirdpartylogin");
			}
		});
		JsonObjectRequest request = new JsonObjectRequest(FMutils.PostUrlContent(BaseLoginActivity.this, "thirdpartylogin", FmTmApplication.getInstance().getFMUtil()), content,
		new Listener<JSONObject>() {
			@Override
			public void onPreExecute() {
				super.onPreExecute();
				if (!dialog.isShowing()) {
					dialog.show();
				}
			}

			@Override
			public void onSuccess(JSONObject obj) {
				Log.e("OMG", "thirdhttp success:"+obj.toString());
				handler.obtainMessage(THIRD_LOGIN, obj).sendToTarget();
			}

			// 超时、没网络
			@Override
			public void onError(FMutilsError error) {
				super.onError(error);
				// On failure, removes the platform's stored account and cancels the tagged
				// requests before reporting a failed third-party login.
				platform.removeAccount();
				mQueue.cancelAll("thirdpartylogin");
				handler.obtainMessage(ERROR, THIRD_LOGIN).sendToTarget();
			}
		});
		request.setTag("thirdpartylogin");
		request.setForceUpdate(true);
		mQueue.add(request);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mQueue.stop();
	}
	
	/**
	 * Does nothing when loginEntity is null. Otherwise it copies the login user info into the
	 * application's start entity, creating the entity or its user info when either is absent, and
	 * then rewrites the cached FmTmActivityGroup entry.
	 */
	public void updateStartEntity(){
		if(loginEntity != null){
			
			StartEntity startEntity = FmTmApplication.getInstance()
					.getStartEntity();
			if(startEntity == null){
				startEntity = new StartEntity();
			}
			StartUserInfoEntity userInfoEntity = startEntity.getUserInfo();
			if(userInfoEntity == null){
				userInfoEntity = new StartUserInfoEntity();
			}
			userInfoEntity.setFmuid(loginEntity.getFmuid());
			userInfoEntity.setNickname(loginEntity.getNickname());
			userInfoEntity.setProfilepic(loginEntity.getProfilepic());
			userInfoEntity.setWeibochannel(loginEntity.getWeibochannel());
			userInfoEntity.setPoints(loginEntity.getPoints());
			userInfoEntity.setScore(loginEntity.getScore());
			startEntity.setUserInfo(userInfoEntity);
			
			FmTmApplication.getInstance().setStartEntity(startEntity);
			
			// The cache is rewritten only when an entry already exists and parses. Otherwise only
			// the in-memory entity changes.
			BaseEntity<StartEntity> baseEntity = JSON.parseObject(JsonCacheUtil.getEntityJsonStr("FmTmActivityGroup")
					, new TypeReference<BaseEntity<StartEntity>>(){});
			if(baseEntity != null){
				baseEntity.setResContent(startEntity);
				JsonCacheUtil.backupEntity("FmTmActivityGroup"
						, JSON.toJSONString(baseEntity));
			}
		}
	}
	
	/**
	 * Same steps as updateStartEntity, but for the third-party reply, which also carries weibouid.
	 */
	public void updateThirdStartEntity(){
		if(thirdLoginEntity != null){
			
			StartEntity startEntity = FmTmApplication.getInstance()
					.getStartEntity();
			if(startEntity == null){
				startEntity = new StartEntity();
			}
			StartUserInfoEntity userInfoEntity = startEntity.getUserInfo();
			if(userInfoEntity == null){
				userInfoEntity = new StartUserInfoEntity();
			}
			userInfoEntity.setFmuid(thirdLoginEntity.getFmuid());
			userInfoEntity.setNickname(thirdLoginEntity.getNickname());
			userInfoEntity.setProfilepic(thirdLoginEntity.getProfilepic());
			userInfoEntity.setWeibochannel(thirdLoginEntity.getWeibochannel());
			userInfoEntity.setPoints(thirdLoginEntity.getPoints());
			userInfoEntity.setScore(thirdLoginEntity.getScore());
			userInfoEntity.setWeibouid(thirdLoginEntity.getWeibouid());
			startEntity.setUserInfo(userInfoEntity);
			
			FmTmApplication.getInstance().setStartEntity(startEntity);
			
			// As in updateStartEntity, the cached entry is replaced only if it already exists.
			BaseEntity<StartEntity> baseEntity = JSON.parseObject(JsonCacheUtil.getEntityJsonStr("FmTmActivityGroup")
					, new TypeReference<BaseEntity<StartEntity>>(){});
			if(baseEntity != null){
				baseEntity.setResContent(startEntity);
				JsonCacheUtil.backupEntity("FmTmActivityGroup"
						, JSON.toJSONString(baseEntity));
			}
		}
	}
}
