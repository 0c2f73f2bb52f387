package com.albetra.mine.account;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.PlatformDb;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qzone.QZone;

import com.albetra.FmTmApplication;
import com.albetra.R;
import com.albetra.skin.GlobalSkin;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录：邮箱和密码登录、注册、第三方登录，忘记密码。
 * Callers start it for a result: RESULT_OK once someone is logged in (the start data's user info
 * and its cache are updated by BaseLoginActivity before that).
 */
public class LoginActivity extends BaseLoginActivity implements View.OnClickListener {
	/** Request code BaseLoginActivity uses for CompleteNameAndHeadActivity after a register. */
	private final int COMPLETE_REQUEST = 0;

	private EditText accountEt;
	private EditText passwordEt;
	private Button login;
	private Button register;
	private TextView forgetPassword;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		setMiddleView(FmTmApplication.getInstance().getMiddleTextInActionBar(getString(R.string.login)));
		initView();
	}

	@Override
	public void changeSkin() {
		login.setBackgroundColor(Color.parseColor(GlobalSkin.getInstance().getSkin().baseColor));
		register.setTextColor(Color.parseColor(GlobalSkin.getInstance().getSkin().baseColor));
		forgetPassword.setTextColor(Color.parseColor(GlobalSkin.getInstance().getSkin().baseColor));
	}

	private void initView() {
		accountEt = (EditText) findViewById(R.id.et_account);
		passwordEt = (EditText) findViewById(R.id.et_password);
		login = (Button) findViewById(R.id.btn_login);
		register = (Button) findViewById(R.id.btn_register);
		forgetPassword = (TextView) findViewById(R.id.text_forget_password);
		changeSkin();
		login.setOnClickListener(this);
		register.setOnClickListener(this);
		forgetPassword.setOnClickListener(this);
		findViewById(R.id.btn_login_weibo).setOnClickListener(this);
		findViewById(R.id.btn_login_qq).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_login:
		case R.id.btn_register:
			// checkAccount and checkPassword keep the values httpPost sends, so both run first.
			if (checkAccount(accountEt.getText().toString().trim())
					&& checkPassword(passwordEt.getText().toString())) {
				httpPost(v.getId() == R.id.btn_login ? LOGIN : REGISTER);
			}
			break;
		case R.id.text_forget_password:
			startActivity(new Intent(this, ForgetPasswordActivity.class));
			break;
		case R.id.btn_login_weibo:
			thirdLogin(SinaWeibo.NAME);
			break;
		case R.id.btn_login_qq:
			thirdLogin(QZone.NAME);
			break;
		}
	}

	/**
	 * Asks the platform for its user; the answer may come on another thread, so the login request
	 * is sent from the UI thread.
	 */
	private void thirdLogin(String platformName) {
		Platform plat = ShareSDK.getPlatform(this, platformName);
		plat.setPlatformActionListener(new PlatformActionListener() {
			@Override
			public void onComplete(final Platform platform, int action, HashMap<String, Object> res) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						PlatformDb db = platform.getDb();
						JSONObject content = new JSONObject();
						try {
							content.put("weibouid", db.getUserId());
							content.put("weibochannel", platform.getId());
							content.put("nickname", db.getUserName() == null ? "" : db.getUserName());
							content.put("profilepic", db.getUserIcon() == null ? "" : db.getUserIcon());
						} catch (JSONException e) {
							e.printStackTrace();
						}
						thirdHttpPost(platform, content.toString());
					}
				});
			}

			@Override
			public void onError(Platform platform, int action, Throwable t) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(LoginActivity.this, R.string.login_fail, Toast.LENGTH_SHORT).show();
					}
				});
			}

			@Override
			public void onCancel(Platform platform, int action) {
			}
		});
		plat.showUser(null);
	}

	/**
	 * After a register the account is logged in whether or not the profile was completed: the
	 * nickname and picture it returns, if any, go into the user info, and the caller gets
	 * RESULT_OK.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == COMPLETE_REQUEST && loginEntity != null) {
			if (resultCode == RESULT_OK && data != null) {
				String nickname = data.getStringExtra("nickname");
				String profilePic = data.getStringExtra("profilePic");
				if (!TextUtils.isEmpty(nickname)) {
					loginEntity.setNickname(nickname);
				}
				if (!TextUtils.isEmpty(profilePic)) {
					loginEntity.setProfilepic(profilePic);
				}
			}
			updateStartEntity();
			setResult(RESULT_OK);
			exit();
		}
	}
}
