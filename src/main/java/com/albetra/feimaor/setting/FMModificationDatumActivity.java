/*
 * Lets a logged-in user edit a profile: the nickname, the avatar image and a push switch shown
 * through the infoSex icon, plus a link to the password screen. All network calls go through one
 * RequestManager. onCreate fetches the avatar, onClick posts a changed nickname, onActivityResult
 * uploads a picked or captured photo as JPEG bytes, and saveMessagePush posts the push setting.
 * The back button, the back key and a save with an unchanged nickname all end in saveMessagePush,
 * which also finishes the activity. Responses are handled by listener classes that receive this
 * activity.
 */
package com.albetra.feimaor.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.Mobi.fmutils.RequestManager;
import com.android.Mobi.fmutils.RequestUrlBuilder;
import com.android.Mobi.fmutils.image.ApiRequest;
import com.android.Mobi.fmutils.request.ByteUploadRequest;
import com.android.Mobi.fmutils.request.HttpRequest;
import com.android.Mobi.fmutils.request.ImageRequest;
import com.albetra.feimaor.FeimaorApplication;
import com.albetra.feimaor.R;
import com.albetra.feimaor.view.LoadingDialog;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class FMModificationDatumActivity extends Activity implements View.OnClickListener {
	
	LoadingDialog postLoading;
	LoadingDialog uploadLoading;
	String avatarUrl;
	ImageView avatarView;
	Button saveButton;
	EditText nickEdit;
	RequestManager requestManager;
	ApiRequest imageLoader;
	/**
	 * These metrics are read once, at construction, and size every layout and bitmap below.
	 */
	private int screenHeight = FeimaorApplication.getInstance().getAppResources().getDisplayMetrics().heightPixels;
	private String originalNick;
	private int screenWidth = FeimaorApplication.getInstance().getAppResources().getDisplayMetrics().widthPixels;
	float screenDensity = FeimaorApplication.getInstance().getAppResources().getDisplayMetrics().density;
	private ImageView sexIcon;
	
	public static Handler handler;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		// A window feature must be requested before setContentView, or the framework throws.
		requestWindowFeature(1);
		setContentView(R.layout.fmview);
		requestManager = RequestUrlBuilder.newRequestManager(this);
		imageLoader = FeimaorApplication.getInstance().getImageUtil();
		FeimaorApplication.getInstance();
		int barHeight = FeimaorApplication.getStatusBarHeight(this);
		// Registering with the application lets its finishActivity close this screen later.
		FeimaorApplication.getInstance().addActivity(this);
		LinearLayout mainLayout = (LinearLayout) findViewById(R.id.layout_rootview);
		// The main layout height excludes the status bar. For example, a screen height of 1920
		// with a bar of 75 gives 1845.
		android.widget.RelativeLayout.LayoutParams params = new android.widget.RelativeLayout.LayoutParams(screenWidth, screenHeight - barHeight);
		mainLayout.setLayoutParams(params);
		RelativeLayout barLayout = (RelativeLayout) findViewById(R.id.layout_bar);


		// When a decode returns null, the layout keeps its default background.
		Bitmap mainBg = imageLoader.decodeResource(R.drawable.store_bg, screenWidth, FeimaorApplication.getInstance().getScreenHeight());
		if (mainBg != null) {
			mainLayout.setBackgroundDrawable(new BitmapDrawable(mainBg));
		}
		// The title bar background is decoded at 45dp high, for example 90 pixels at a density of
		// 2.
		Bitmap barBg = imageLoader.decodeResource(R.drawable.ic_dark_bg, screenWidth, (int)(45.0F * screenDensity));
		if (barBg != null) {
			barLayout.setBackgroundDrawable(new BitmapDrawable(barBg));
		}
		
		handler = new ModifyHandlerCallback(this);
		sexIcon = (ImageView)findViewById(R.id.infoSex);
		Button backButton = (Button)findViewById(R.id.button_back);
		saveButton = (Button)findViewById(R.id.button_save);
		ImageView peopleButton = (ImageView)findViewById(R.id.image_pick);
		RelativeLayout modLayout = (RelativeLayout)findViewById(R.id.layout_modPsd);
		backButton.setOnClickListener(this);
		peopleButton.setOnClickListener(this);
		modLayout.setOnClickListener(this);
		saveButton.setOnClickListener(this);
		sexIcon.setOnClickListener(this);
		nickEdit = (EditText)findViewById(R.id.edit_nick);
		// The icon mirrors the push flag: icon_male when enabled and icon_female when disabled.
		if (FeimaorApplication.getInstance().isMsgPushEnabled()) {
			sexIcon.setBackgroundResource(R.drawable.icon_male);
		} else {
			sexIcon.setBackgroundResource(R.drawable.icon_female);
		}
		// Without login info, originalNick stays null and the field stays empty, and the save
		// button then never posts a nickname.
		if (FeimaorApplication.getInstance().getLoginInfo() != null) {
			originalNick = FeimaorApplication.getInstance().getLoginInfo().getUser().getNick();
			nickEdit.setText(originalNick);
			// setSelection places the cursor after the last character. The cursor stays hidden
			// until NickTouchListener handles a touch.
			nickEdit.setSelection(originalNick.length());
		}
		nickEdit.setCursorVisible(false);
		nickEdit.clearFocus();
		avatarView = (ImageView)findViewById(R.id.imageView01);
		TextView modView = (TextView)findViewById(R.id.modTextView);
		ImageView arrowView = (ImageView)findViewById(R.id.imageArrow);
		// Accounts with a third-party id get a greyed password row with no arrow and no click
		// listener.
		if (FeimaorApplication.getInstance().getLoginInfo() != null && !TextUtils.isEmpty(FeimaorApplication.getInstance().getLoginInfo().getUser().getThirdPartyId())) {
			modView.setTextColor(Color.rgb(153, 153, 153));
			arrowView.setVisibility(View.GONE);
			modLayout.setOnClickListener(null);
		}
		nickEdit.setOnTouchListener(new NickTouchListener(this));
		loadAvatar();
	}
	
	/**
	 * The URL is refreshed from login info on each call. An empty or null URL shows the default
	 * portrait; otherwise an ImageRequest is queued and AvatarLoadListener receives the result.
	 */
	final void loadAvatar() {
		
		if (FeimaorApplication.getInstance().getLoginInfo() != null) {
			avatarUrl = FeimaorApplication.getInstance().getLoginInfo().getUser().getAvatarUrl();
		}
		if (TextUtils.isEmpty(avatarUrl)) {
			avatarView.setImageResource(R.drawable.default_info_portrait);
		} else {
			ImageRequest avatarReq = new ImageRequest(avatarUrl, new AvatarLoadListener(this), 0, 0, null);
			requestManager.add(avatarReq);
		}
	}
	
	
	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		case R.id.button_back:
			saveMessagePush();
			break;

		case R.id.image_pick:
			// The dialog lists camera first and photo second. AvatarSourceListener receives the
			// chosen index.
			String[] arrayStrings = {getString(R.string.String_Mod_camera), getString(R.string.String_Mod_photo)};
			AlertDialog dialog = new AlertDialog.Builder(this)
			.setTitle(getString(R.string.String_Mod_Tips)).setItems(arrayStrings, new AvatarSourceListener(this)).create();
			dialog.show();
			break;

		case R.id.layout_modPsd:
			Intent modPsdIntent = new Intent();
			modPsdIntent.setClass(this, FMModificationPassWordActivity.class);
			startActivity(modPsdIntent);
			break;

		case R.id.button_save:
			String editStr = nickEdit.getText().toString();
			// The nickname is posted only when it differs from the loaded one; otherwise the
			// screen just saves the push setting and closes.
			if (originalNick != null && !originalNick.equals(editStr)) {
				// JSONObject.quote adds the surrounding quotes and escapes the nickname, so He"y
				// becomes "He\"y". fmUid is inserted between quotes as is.
				String edit = "{\"fmUid\":\"" + FeimaorApplication.getInstance().getLoginInfo().getUser().getFmUid() + "\",\"nick\":" + JSONObject.quote(nickEdit.getText().toString()) + "}";
				postLoading = new LoadingDialog(this);
				HttpRequest request = new HttpRequest(RequestUrlBuilder.buildUrl(this, "modifyUser", FeimaorApplication.getInstance().getAppResources()), edit, new PostResponseListener(this));
				// The tag marks this request as this screen's nickname post.
				request.setTag("FMModificationDatumActivity_post");
				request.prepare();
				requestManager.add(request);
			} else {
				saveMessagePush();
			}
			break;

		case R.id.infoSex:
			// This only flips the local flag and icon. The server learns the value when
			// saveMessagePush runs.
			if (FeimaorApplication.getInstance().isMsgPushEnabled()) {
				FeimaorApplication.getInstance().setMsgPushEnabled(false);
				sexIcon.setBackgroundResource(R.drawable.icon_female);
			}else {
				FeimaorApplication.getInstance().setMsgPushEnabled(true);
				sexIcon.setBackgroundResource(R.drawable.icon_male);
			}
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Results with a data URI are treated as gallery picks and resolved to a file path through
		// MediaStore. Results without one read the camera bitmap from the "data" extra. Either way
		// the image becomes a square 90dp bitmap that is uploaded.
		Bitmap bitmap = null;
		super.onActivityResult(requestCode, resultCode, data);
		if ((resultCode == Activity.RESULT_OK) && (data != null)) {
			String[] arrayStrings = {MediaStore.Images.Media.DATA};
			Bitmap curBitmap = null;
			if (data.getData() != null) {
				Cursor curCursor = this.getContentResolver().query(data.getData(), arrayStrings, null, null, null);
				String pathString = null;
				if (curCursor != null) {
					try {
						int columnIndex = curCursor.getColumnIndex(MediaStore.Images.Media.DATA);
						// A missing column or an empty cursor leaves pathString null, so nothing
						// is decoded or uploaded.
						if (columnIndex >= 0 && curCursor.moveToFirst()) {
							pathString = curCursor.getString(columnIndex);
						}
					} finally {
						curCursor.close();
					}
				}
				try {
					ApiRequest apiRequest = imageLoader;
					// The target side is 90dp, for example 180 pixels at a density of 2.
					int ahoWidth = (int)(screenDensity * 90.0F);
					int ahoHeight = (int)(screenDensity * 90.0F);
					if (pathString != null) {
						bitmap = apiRequest.decodeFile(pathString, ahoWidth, ahoHeight);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				ApiRequest apiRequest1 = imageLoader;
				int ahoWidth1 = (int)(screenDensity * 90.0F);
				int ahoHeight1 = (int)(screenDensity * 90.0F);
				if (bitmap != null) {
					curBitmap = ApiRequest.scaleBitmap(bitmap, ahoWidth1, ahoHeight1);
				}
			} else {
				Bundle bundle = data.getExtras();
				bitmap = (Bitmap)bundle.get("data");
				ApiRequest apiRequest = imageLoader;
				int ahoWidth = (int)(screenDensity * 90.0F);
				int ahoHeight = (int)(screenDensity * 90.0F);
				curBitmap = ApiRequest.scaleBitmap(bitmap, ahoWidth, ahoHeight);
			}
			try {
				if (curBitmap != null) {
					ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
					// The scaled bitmap is compressed as JPEG at quality 100, and the resulting
					// bytes are the upload body.
					curBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
					byte[] imageArray = outputStream.toByteArray();
					if (imageArray != null) {
						uploadLoading = new LoadingDialog(this);
						ByteUploadRequest uploadRequest = new ByteUploadRequest(RequestUrlBuilder.buildUrl(this, "uploadUserPic", FeimaorApplication.getInstance().getAppResources()), imageArray, new UploadResponseListener(this), (byte)0);
						uploadRequest.setTag("heag");
						uploadRequest.prepare();
						requestManager.add(uploadRequest);
						
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// Back is consumed so that saveMessagePush, not the default handling, closes the screen.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			saveMessagePush();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	
	@Override
	public void onResume() {
		
		super.onResume();
	}
	
	final void saveMessagePush() {
		
		// The posted value is inverted: enabled push sends nomsgpush 0, and disabled sends 1.
		int pushInt = 0;
		if (FeimaorApplication.getInstance().isMsgPushEnabled()) {
			pushInt = 0;
		} else {
			pushInt = 1;
		}
		String postString = "{\"nomsgpush\":" + pushInt + "}";
		HttpRequest request = new HttpRequest(RequestUrlBuilder.buildUrl(this, "forummsgpush", FeimaorApplication.getInstance().getAppResources()), postString, new PushResponseListener(this));
		request.prepare();
		requestManager.add(request);
		// The activity is finished right after the request is queued, without waiting for
		// PushResponseListener.
		FeimaorApplication.getInstance().finishActivity(this);
	}
	
	@Override
	public void onDestroy() {
		
		super.onDestroy();
		// The request manager is stopped when the activity is destroyed.
		requestManager.stop();
	}
	
}
