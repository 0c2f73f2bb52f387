package com.albetra.mine.account;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.android.Mobi.fmutils.FMutils;
import com.android.Mobi.fmutils.FMutilsError;
import com.android.Mobi.fmutils.Listener;
import com.android.Mobi.fmutils.RequestQueue;
import com.android.Mobi.fmutils.cache.SelfImageoader;
import com.android.Mobi.fmutils.image.NetworkImageView;
import com.android.Mobi.fmutils.request.JsonObjectRequest;
import com.android.Mobi.fmutils.request.UploadFileRequest;
import com.albetra.BaseActionBarActivity;
import com.albetra.FmTmApplication;
import com.albetra.R;
import com.albetra.entity.BaseEntity;
import com.albetra.entity.StartEntity;
import com.albetra.entity.StartUserInfoEntity;
import com.albetra.skin.GlobalSkin;
import com.albetra.util.JsonCacheUtil;
import com.albetra.util.PhotoUtil;
import com.albetra.util.PostSubmitManager;
import com.albetra.util.TextVerifyUtil;
import com.albetra.view.CustomDialog;
import com.albetra.view.ProgressDialog;

import java.io.ByteArrayOutputStream;

import org.json.JSONObject;

/**
 * 账户管理：头像、昵称、论坛消息免打扰、退出登录。
 * Started by MineActivity with the extras fmUid, nickname, profilepic and forummsgnopush. Once a
 * change is saved the result is RESULT_OK with newNickname, newProfilepic and newForummsgnopush
 * (the values now in force); logging out gives result 10.
 */
public class AccountManageActivity extends BaseActionBarActivity implements View.OnClickListener {
	/** The result that tells MineActivity the user logged out. */
	private final int RESULT_LOGOUT = 10;
	/** Handler codes; 7 to 10 are PostSubmitManager's photo results. */
	private final int MODIFY_SUCC = 11;
	private final int MODIFY_FAIL = 12;
	private final int UPLOAD_SUCC = 13;
	private final int UPLOAD_FAIL = 14;
	private final int LOGOUT_SUCC = 15;
	private final int LOGOUT_FAIL = 16;
	private final int SELECT_CROP = 111;
	private final int TAKE_CROP = 112;
	private final String KEY = "AccountManageActivity";

	private int fmUid;
	private String nickname;
	private String profilepic;
	private int forummsgnopush;
	/** The nickname of the modifyUser request under way. */
	private String sentNickname;
	/** Whether a change has been saved and the result set. */
	private boolean resultChanged;
	/** The head image shown before the picture being uploaded. */
	private Drawable previousHead;

	private NetworkImageView headImage;
	private EditText nicknameEt;
	private Button saveNickname;
	private ImageView noPushSwitch;
	private Button logout;

	private Handler handler;
	private RequestQueue mQueue;
	private ProgressDialog dialog;
	private PostSubmitManager postSubmitManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_account_manage);
		setMiddleView(FmTmApplication.getInstance().getMiddleTextInActionBar(getString(R.string.mine_manage_account)));
		Bundle from = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();
		if (from != null) {
			fmUid = from.getInt("fmUid");
			nickname = from.getString("nickname");
			profilepic = from.getString("profilepic");
			forummsgnopush = from.getInt("forummsgnopush");
		}
		if (savedInstanceState != null && savedInstanceState.getBoolean("resultChanged")) {
			changed();
		}
		mQueue = FMutils.newRequestQueue(this);
		dialog = new ProgressDialog(this);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				mQueue.cancelAll(KEY);
			}
		});
		postSubmitManager = new PostSubmitManager(this);
		initHandler();
		initView();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("fmUid", fmUid);
		outState.putString("nickname", nickname);
		outState.putString("profilepic", profilepic);
		outState.putInt("forummsgnopush", forummsgnopush);
		outState.putBoolean("resultChanged", resultChanged);
	}

	@Override
	public void changeSkin() {
		saveNickname.setBackgroundColor(Color.parseColor(GlobalSkin.getInstance().getSkin().baseColor));
		logout.setBackgroundColor(Color.parseColor(GlobalSkin.getInstance().getSkin().baseColor));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			exit();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void initView() {
		headImage = (NetworkImageView) findViewById(R.id.image_head);
		if (!TextUtils.isEmpty(profilepic)) {
			headImage.setDefaultImageResId(0);
			headImage.setmyTag(R.id.image_head);
			headImage.setcornerImageUrl(profilepic, new SelfImageoader(mQueue,
					FmTmApplication.getInstance().getBitmapImageCache()), FmTmApplication.getInstance().getDensity());
		} else {
			headImage.setDefaultImageResId(R.mipmap.default_user_head);
		}
		nicknameEt = (EditText) findViewById(R.id.et_nickname);
		nicknameEt.setText(nickname);
		saveNickname = (Button) findViewById(R.id.btn_save_nickname);
		noPushSwitch = (ImageView) findViewById(R.id.image_switch_forum_no_push);
		showNoPush();
		logout = (Button) findViewById(R.id.btn_logout);
		changeSkin();
		findViewById(R.id.rlayout_head).setOnClickListener(this);
		saveNickname.setOnClickListener(this);
		noPushSwitch.setOnClickListener(this);
		logout.setOnClickListener(this);
	}

	private void showNoPush() {
		noPushSwitch.setBackgroundResource(forummsgnopush == 1 ? R.drawable.switch_on : R.drawable.switch_off);
	}

	@SuppressLint("HandlerLeak")
	private void initHandler() {
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 7:
					Toast.makeText(AccountManageActivity.this, getString(R.string.select_photo_fail), Toast.LENGTH_SHORT).show();
					break;
				case 8:
					PhotoUtil.crop(AccountManageActivity.this, postSubmitManager.getAddPicPath(), SELECT_CROP);
					break;
				case 9:
					Toast.makeText(AccountManageActivity.this, getString(R.string.take_photo_fail), Toast.LENGTH_SHORT).show();
					break;
				case 10:
					PhotoUtil.crop(AccountManageActivity.this, postSubmitManager.getAddPicPath(), TAKE_CROP);
					break;
				case MODIFY_SUCC: {
					dismissDialog();
					JSONObject result = (JSONObject) msg.obj;
					if (result.optInt("resCode", -1) == 0) {
						// arg1 is the switch value sent
						nickname = sentNickname;
						forummsgnopush = msg.arg1;
						changed();
					} else {
						Toast.makeText(AccountManageActivity.this, result.optString("errmsg"), Toast.LENGTH_SHORT).show();
					}
					nicknameEt.setText(nickname);
					showNoPush();
					break;
				}
				case UPLOAD_SUCC: {
					dismissDialog();
					JSONObject result = (JSONObject) msg.obj;
					JSONObject content = result.optJSONObject("resContent");
					if (result.optInt("resCode", -1) == 0 && content != null && !TextUtils.isEmpty(content.optString("profilepic"))) {
						profilepic = content.optString("profilepic");
						changed();
					} else {
						Toast.makeText(AccountManageActivity.this, getString(R.string.upload_head_failed), Toast.LENGTH_SHORT).show();
						headImage.setImageDrawable(previousHead);
					}
					break;
				}
				case LOGOUT_SUCC: {
					dismissDialog();
					JSONObject result = (JSONObject) msg.obj;
					if (result.optInt("resCode", -1) == 0) {
						logout();
					} else {
						Toast.makeText(AccountManageActivity.this, result.optString("errmsg"), Toast.LENGTH_SHORT).show();
					}
					break;
				}
				case MODIFY_FAIL:
				case UPLOAD_FAIL:
				case LOGOUT_FAIL:
					dismissDialog();
					if (FmTmApplication.getInstance().getNetworkState() == FmTmApplication.NETWORK_ON) {
						Toast.makeText(AccountManageActivity.this, getString(msg.what == MODIFY_FAIL ? R.string.modify_fail
								: msg.what == UPLOAD_FAIL ? R.string.upload_head_failed : R.string.network_error), Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(AccountManageActivity.this, getString(R.string.home_offline_mode), Toast.LENGTH_SHORT).show();
					}
					if (msg.what == MODIFY_FAIL) {
						nicknameEt.setText(nickname);
						showNoPush();
					} else if (msg.what == UPLOAD_FAIL) {
						headImage.setImageDrawable(previousHead);
					}
					break;
				}
				super.handleMessage(msg);
			}
		};
	}

	private void dismissDialog() {
		if (dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	/** The values now in force go back to MineActivity. */
	private void changed() {
		Intent data = new Intent();
		data.putExtra("newNickname", nickname);
		data.putExtra("newProfilepic", profilepic);
		data.putExtra("newForummsgnopush", forummsgnopush);
		setResult(RESULT_OK, data);
		resultChanged = true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rlayout_head:
			postSubmitManager.initBottomPopup(-1);
			break;
		case R.id.btn_save_nickname:
			String newNickname = nicknameEt.getText().toString().trim();
			if (TextUtils.isEmpty(newNickname)) {
				Toast.makeText(this, getString(R.string.nickname_can_not_be_null), Toast.LENGTH_SHORT).show();
			} else if (!TextVerifyUtil.isCommon(newNickname)) {
				Toast.makeText(this, getString(R.string.only_accept), Toast.LENGTH_SHORT).show();
			} else if (newNickname.length() > 10) {
				Toast.makeText(this, getString(R.string.nickname_too_long), Toast.LENGTH_SHORT).show();
			} else if (!newNickname.equals(nickname)) {
				modifyUser(newNickname, forummsgnopush);
			}
			break;
		case R.id.image_switch_forum_no_push:
			noPushSwitch.setBackgroundResource(forummsgnopush == 1 ? R.drawable.switch_off : R.drawable.switch_on);
			modifyUser(nickname, forummsgnopush == 1 ? 0 : 1);
			break;
		case R.id.btn_logout:
			CustomDialog confirm = new CustomDialog(this);
			confirm.setMessage(getString(R.string.logout_confirm));
			confirm.setLeftButton(getString(R.string.yes), new CustomDialog.OnLeftClickListener() {
				@Override
				public void onClickListener() {
					logoutHttpPost();
				}
			});
			confirm.setRightButton(getString(R.string.no), null);
			confirm.show();
			break;
		}
	}

	/**
	 * Tells the server (userlogout) that this device logs out; the log-out here follows its answer,
	 * so offline the user stays logged in.
	 */
	private void logoutHttpPost() {
		JsonObjectRequest request = new JsonObjectRequest(FMutils.PostUrlContent(this, "userlogout",
				FmTmApplication.getInstance().getFMUtil()), "", new Listener<JSONObject>() {
			@Override
			public void onPreExecute() {
				super.onPreExecute();
				if (!dialog.isShowing()) {
					dialog.show();
				}
			}

			@Override
			public void onSuccess(JSONObject response) {
				handler.obtainMessage(LOGOUT_SUCC, response).sendToTarget();
			}

			@Override
			public void onError(FMutilsError error) {
				super.onError(error);
				handler.sendEmptyMessage(LOGOUT_FAIL);
			}
		});
		request.setTag(KEY);
		request.setForceUpdate(true);
		mQueue.add(request);
	}

	/**
	 * Logged out is fmuid 0 in the start data's user info (FmTmApplication.checkLogin); the user
	 * info keeps its city. The cached start data and the mine page's cache say the same.
	 */
	private void logout() {
		StartEntity startEntity = FmTmApplication.getInstance().getStartEntity();
		if (startEntity != null && startEntity.getUserInfo() != null) {
			StartUserInfoEntity user = startEntity.getUserInfo();
			user.setFmuid(0);
			user.setNickname("");
			user.setProfilepic("");
			user.setWeibochannel("");
			user.setWeibouid("");
			user.setPoints(0);
			user.setScore(0);
			BaseEntity<StartEntity> baseEntity = JSON.parseObject(JsonCacheUtil.getEntityJsonStr("FmTmActivityGroup"),
					new TypeReference<BaseEntity<StartEntity>>() {
					});
			if (baseEntity != null) {
				baseEntity.setResContent(startEntity);
				JsonCacheUtil.backupEntity("FmTmActivityGroup", JSON.toJSONString(baseEntity));
			}
		}
		JsonCacheUtil.backupEntity("MineActivity", "{\"resCode\":0,\"resContent\":{\"fmuid\":0}}");
		FmTmApplication.getInstance().resetScoreAndPoint();
		setResult(RESULT_LOGOUT);
		exit();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == TAKE_CROP || requestCode == SELECT_CROP) {
			Bitmap head = null;
			if (data != null && data.getExtras() != null) {
				head = data.getExtras().getParcelable("data");
			}
			if (head == null) {
				Toast.makeText(this, getString(requestCode == TAKE_CROP ? R.string.take_photo_fail
						: R.string.select_photo_fail), Toast.LENGTH_SHORT).show();
			} else {
				previousHead = headImage.getDrawable();
				headImage.setImageBitmap(PhotoUtil.getRoundedCornerBitmap(head));
				uploadUserPic(head);
			}
		} else {
			postSubmitManager.onActivityResult(requestCode, resultCode, data, handler);
		}
	}

	private void uploadUserPic(Bitmap head) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		head.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		UploadFileRequest request = new UploadFileRequest(FMutils.PostUrlContent(this, "uploadUserPic",
				FmTmApplication.getInstance().getFMUtil()), baos.toByteArray(), new Listener<JSONObject>() {
			@Override
			public void onPreExecute() {
				super.onPreExecute();
				if (!dialog.isShowing()) {
					dialog.show();
				}
			}

			@Override
			public void onSuccess(JSONObject response) {
				handler.obtainMessage(UPLOAD_SUCC, response).sendToTarget();
			}

			@Override
			public void onError(FMutilsError error) {
				super.onError(error);
				handler.sendEmptyMessage(UPLOAD_FAIL);
			}
		});
		request.setTag(KEY);
		request.setForceUpdate(true);
		mQueue.add(request);
	}

	/**
	 * Sends a changed do-not-disturb switch (1 = no forum messages pushed) through forummsgpush,
	 * else the nickname through modifyUser; either takes effect when the server accepts it.
	 */
	private void modifyUser(String nick, final int noPush) {
		sentNickname = nick;
		boolean push = noPush != forummsgnopush;
		String content = push ? "{\"nomsgpush\":" + noPush + "}"
				: "{\"fmUid\":" + fmUid + ",\"nick\":" + JSONObject.quote(nick) + "}";
		JsonObjectRequest request = new JsonObjectRequest(FMutils.PostUrlContent(this, push ? "forummsgpush" : "modifyUser",
				FmTmApplication.getInstance().getFMUtil()), content, new Listener<JSONObject>() {
			@Override
			public void onPreExecute() {
				super.onPreExecute();
				if (!dialog.isShowing()) {
					dialog.show();
				}
			}

			@Override
			public void onSuccess(JSONObject response) {
				handler.obtainMessage(MODIFY_SUCC, noPush, 0, response).sendToTarget();
			}

			@Override
			public void onError(FMutilsError error) {
				super.onError(error);
				handler.sendEmptyMessage(MODIFY_FAIL);
			}
		});
		request.setTag(KEY);
		request.setForceUpdate(true);
		mQueue.add(request);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mQueue.stop();
	}
}
