/*
 * Shows the settings screen and applies changes to it. onCreate sizes the layout, sets the
 * background, and shows a guide overlay until the "settingsFirst" preference is true. It then
 * draws four on/off switches from FeimaorApplication's state, shows the stored flashlight mode,
 * and builds the update message. onClick flips each switch in FeimaorApplication and swaps its
 * icon. It also opens the market page, the torch dialog or the feedback screen, and starts an APK
 * download shown in a progress dialog. apkName, set when the version row is tapped, links the
 * download target to installApk, so installApk must run only after that tap.
 */
package com.albetra.feimaor.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.albetra.common.net.HttpTask;
import com.albetra.feimaor.FeimaorApplication;
import com.albetra.feimaor.R;
import com.albetra.feimaor.util.BitmapLoader;
import com.albetra.feimaor.util.BitmapUtil;
import com.albetra.feimaor.util.CacheManager;
import com.albetra.feimaor.view.DialogClickListener;
import com.albetra.feimaor.view.MessageDialog;
import com.albetra.feimaor.view.TorchModeDialog;

import java.io.File;

public class FMSettingActivity extends Activity implements View.OnClickListener {

	private ImageView scanSoundIcon;
	private ImageView scanQuakeIcon;
	private ImageView gprsIcon;
	private ImageView noImageIcon;
	
	Bitmap guideBitmap;
	TextView flashlightModeText;

	HttpTask downloader;
	/**
	 * Static, so each onCreate replaces it with a handler bound to the newest instance.
	 */
	public static Handler uiHandler;
	/**
	 * These four widgets are only filled when the download dialog is built in onClick, and stay
	 * null before that.
	 */
	TextView rateText;
	TextView sizeText;
	ProgressBar progressBar;
	AlertDialog progressDialog;
	/**
	 * Set from the download URL in onClick, and read by apkPath for both the download target and
	 * installApk.
	 */
	private String apkName;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.setting);
		FeimaorApplication.getInstance().addActivity(this);
		RelativeLayout main = (RelativeLayout) findViewById(R.id.main);
		int width = FeimaorApplication.getInstance().getScreenWidth();
		int height = FeimaorApplication.getInstance().getScreenHeight();
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, height);
		main.setLayoutParams(lp);
		BitmapLoader bl = FeimaorApplication.getInstance().getBitmapLoader();
		int bgWidth = FeimaorApplication.getInstance().getScreenWidth();
		FeimaorApplication.getInstance().getScreenHeight();
		Bitmap bm = bl.loadBitmap(R.drawable.comment_bg, bgWidth);
		main.setBackgroundDrawable(new BitmapDrawable(bm));

		uiHandler = new SettingHandler(this);

		ImageButton tip = (ImageButton) findViewById(R.id.tip);
		SharedPreferences settingPrefs = getSharedPreferences("settings",Context.MODE_PRIVATE);
		// The guide overlay is shown unless "settingsFirst" is true. Its bitmap is loaded only if
		// the field is still null, and GuideClickListener receives the tip view it acts on.
		if (settingPrefs.getBoolean("settingsFirst", false)) {
			tip.setVisibility(View.GONE);
		} else {
			if (guideBitmap == null) {
				guideBitmap = BitmapUtil.loadBitmap(R.drawable.setting_guide);
			}
			Bitmap bg = guideBitmap;
			tip.setBackgroundDrawable(new BitmapDrawable(bg));
			tip.setVisibility(View.VISIBLE);
			tip.setOnClickListener(new GuideClickListener(this,tip));
		}

		((Button) findViewById(R.id.back)).setOnClickListener(this);
		RelativeLayout scanSound = (RelativeLayout) findViewById(R.id.scanSound);
		RelativeLayout scanQuake = (RelativeLayout) findViewById(R.id.scanQuake);
		RelativeLayout gprs = (RelativeLayout) findViewById(R.id.gprs);
		RelativeLayout noImage = (RelativeLayout) findViewById(R.id.noImage);
		RelativeLayout clearCache = (RelativeLayout) findViewById(R.id.clearCache);
		RelativeLayout apps = (RelativeLayout) findViewById(R.id.apps);
		RelativeLayout comment = (RelativeLayout) findViewById(R.id.comment);
		RelativeLayout suggestFeedback = (RelativeLayout) findViewById(R.id.suggest);
		// The version row gets no click listener here. One is attached further down only when an
		// update is known.
		RelativeLayout updateVersion = (RelativeLayout) findViewById(R.id.version);

		RelativeLayout flashlight = (RelativeLayout) findViewById(R.id.flashlight);
		TextView about = (TextView) findViewById(R.id.about);
		flashlightModeText = (TextView) findViewById(R.id.flashlightMode);
		ImageView noImageLine = (ImageView) findViewById(R.id.noImageLine);

		scanSound.setOnClickListener(this);
		scanQuake.setOnClickListener(this);
		gprs.setOnClickListener(this);
		noImage.setOnClickListener(this);
		clearCache.setOnClickListener(this);
		apps.setOnClickListener(this);
		comment.setOnClickListener(this);
		suggestFeedback.setOnClickListener(this);

		flashlight.setOnClickListener(this);

		about.setText(new StringBuilder(String.valueOf(getString(R.string.FMSettingActivity_version_after))).append(FeimaorApplication.getInstance().getClientInfo().getVersion()).toString());

		scanSoundIcon = (ImageView) findViewById(R.id.scanSoundIcon);
		scanQuakeIcon = (ImageView) findViewById(R.id.scanQuakeIcon);
		gprsIcon = (ImageView) findViewById(R.id.gprsIcon);
		noImageIcon = (ImageView) findViewById(R.id.noImageIcon);
		TextView cacheSize = (TextView) findViewById(R.id.cacheSize);
		cacheSize.setText("10.5M");
		TextView versionMsg = (TextView) findViewById(R.id.versionMsg);

		// Each switch icon mirrors the state FeimaorApplication currently reports. onClick later
		// keeps icon and state in step.
		if (FeimaorApplication.getInstance().isScanSoundOn()){
			scanSoundIcon.setBackgroundResource(R.drawable.switch_on);
		}else {
			scanSoundIcon.setBackgroundResource(R.drawable.switch_off);
		}

		if (FeimaorApplication.getInstance().isScanQuakeOn()){
			scanQuakeIcon.setBackgroundResource(R.drawable.switch_on);
		}else {
			scanQuakeIcon.setBackgroundResource(R.drawable.switch_off);
		}

		if (FeimaorApplication.getInstance().isGprsOn()){
			gprsIcon.setBackgroundResource(R.drawable.switch_on);
		}else {
			gprsIcon.setBackgroundResource(R.drawable.switch_off);
		}

		if (FeimaorApplication.getInstance().isNoImageOn()){
			noImageIcon.setBackgroundResource(R.drawable.switch_on);
		}else {
			noImageIcon.setBackgroundResource(R.drawable.switch_off);
		}

		// The mode defaults to "torch" when no preference is stored. The string "null" hides the
		// flashlight row and its divider, and gives the no-image row the bottom background so it
		// closes the list. An unrecognised value leaves the layout's own text.
		String flashlightModeSetting = getSharedPreferences("settings",Context.MODE_PRIVATE).getString("flashlightMode", "torch");
		if (!TextUtils.isEmpty(flashlightModeSetting)){
			if (flashlightModeSetting.equals("torch")) {
				flashlightModeText.setText(getString(R.string.FMSettingActivity_torch));
			} else if(flashlightModeSetting.equals("on")){
				flashlightModeText.setText(getString(R.string.FMSettingActivity_on));
			}else if(flashlightModeSetting.equals("auto")){
				flashlightModeText.setText(getString(R.string.FMSettingActivity_auto));
			}else if(flashlightModeSetting.equals("red-eye")){
				flashlightModeText.setText(getString(R.string.FMSettingActivity_redeye));
			}else if(flashlightModeSetting.equals("null")){
				flashlight.setVisibility(View.GONE);
				noImageLine.setVisibility(View.GONE);
				noImage.setBackgroundResource(R.drawable.list_bottom_info_bg);
			}
		}

		apps.setVisibility(View.GONE);
		// Shows the no-update message when there is no data store or its update code is 0.
		// Otherwise it formats the version and enables the version row.
		if(FeimaorApplication.getInstance().getDataStore() == null || FeimaorApplication.getInstance().getDataStore().getVersionInfo().getUpdateCode() == 0){
			versionMsg.setText(getString(R.string.FMSettingActivity_new_version));
			versionMsg.setTextColor(Color.rgb(102, 102, 102));
		} else{
			String vs = FeimaorApplication.getInstance().getDataStore().getVersionInfo().getVersionName();
			// The version name needs at least three characters. The first becomes the head and the
			// next two follow a dot, so "210" gives "2.10" and "2105" also gives "2.10".
			String head = String.valueOf(vs.substring(0, 1));
			String end = String.valueOf(vs.substring(1, 3));
			vs = new StringBuilder(head).append(".").append(end).toString();
			StringBuilder t = new StringBuilder(getString(R.string.FMSettingActivity_find_new_version)).append(vs);
			SpannableStringBuilder style = new SpannableStringBuilder(t.toString());
			int color = Color.rgb(255, 0, 0);
			// Characters from offset 5 to the end are coloured red. SPAN_EXCLUSIVE_INCLUSIVE would
			// also colour text appended at the end.
			style.setSpan(new ForegroundColorSpan(color), 5, t.toString().length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
			versionMsg.setText(style);
			updateVersion.setOnClickListener(this);
		}
	}

	private String apkPath() {
		// Joins the download directory, the platform separator and apkName. For example, a
		// directory of /dl and app.apk give /dl/app.apk.
		return new StringBuilder().append(FeimaorApplication.getInstance().getDownloadPath()).append(File.separator).append(apkName).toString();
	}

	public final void installApk() {
		String path = apkPath();
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// This MIME type makes the view intent open the package installer on the downloaded file.
		intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
		startActivity(intent);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Only the network switch is re-read on resume. The other icons keep what onCreate or
		// onClick set.
		if (FeimaorApplication.getInstance().isGprsOn()){
			gprsIcon.setBackgroundResource(R.drawable.switch_on);
		}else {
			gprsIcon.setBackgroundResource(R.drawable.switch_off);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			FeimaorApplication.getInstance().removeActivity(this);
			return true;
		default:
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.back:
			FeimaorApplication.getInstance().removeActivity(this);
			break;
		case R.id.comment:
			Uri uri;
			try {
				// If no app can handle the market URI, startActivity throws, and the catch shows a
				// message dialog instead.
				uri = Uri.parse("market://details?id=" + getPackageName());
				Intent i = new Intent(Intent.ACTION_VIEW, uri);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(i);
			} catch (Exception ce) {
				MessageDialog dialog = new MessageDialog(this);
				dialog.setMessage(getString(R.string.FMSettingsActivity_no_market));
				dialog.setPositiveButton(getString(R.string.ok), (DialogClickListener) null);
				dialog.show();
			}
			break;
		case R.id.scanSound:
			// Each toggle reads the current state, stores the opposite, and swaps the icon to
			// match.
			if (FeimaorApplication.getInstance().isScanSoundOn()){
				FeimaorApplication.getInstance().setScanSoundState(false);
				scanSoundIcon.setBackgroundResource(R.drawable.switch_off);
			}else {
				FeimaorApplication.getInstance().setScanSoundState(true);
				scanSoundIcon.setBackgroundResource(R.drawable.switch_on);
			}
			break;
		case R.id.scanQuake:
			if (FeimaorApplication.getInstance().isScanQuakeOn()){
				FeimaorApplication.getInstance().setScanQuakeState(false);
				scanQuakeIcon.setBackgroundResource(R.drawable.switch_off);
			}else {
				FeimaorApplication.getInstance().setScanQuakeState(true);
				scanQuakeIcon.setBackgroundResource(R.drawable.switch_on);
			}
			break;
		case R.id.gprs:
			if (FeimaorApplication.getInstance().isGprsOn()){
				FeimaorApplication.getInstance().setGprsState(false);
				gprsIcon.setBackgroundResource(R.drawable.switch_off);
			}else {
				FeimaorApplication.getInstance().setGprsState(true);
				gprsIcon.setBackgroundResource(R.drawable.switch_on);
			}
			
			// The device type is recalculated after the switch flips, so the network type 8 branch
			// uses the new state. Any other network type leaves the device type unchanged.
			int networkType = HttpTask.getNetworkType(this);
			if (networkType == 7) {
				FeimaorApplication.getInstance().setDeviceType(211);
			} else if (networkType == 8) {
				if (FeimaorApplication.getInstance().isGprsOn()){
					FeimaorApplication.getInstance().setDeviceType(212);
				} else {
					FeimaorApplication.getInstance().setDeviceType(211);
				}
			}
			
			break;
		case R.id.noImage:
			if (FeimaorApplication.getInstance().isNoImageOn()) {
				FeimaorApplication.getInstance().setNoImageState(false);
				noImageIcon.setBackgroundResource(R.drawable.switch_off);
			} else {
				FeimaorApplication.getInstance().setNoImageState(true);
				noImageIcon.setBackgroundResource(R.drawable.switch_on);
			}
			break;
		case R.id.clearCache:
			// Only CacheManager is cleared here; the cache size label is left as it is.
			CacheManager.getInstance().clearCache();
			break;
		case R.id.flashlight:
			new TorchModeDialog(this).show();
			break;
		case R.id.suggest:
			startActivity(new Intent(this, FMSuggestFeedbackActivity.class));
			break;
		case R.id.version:
			String url = FeimaorApplication.getInstance().getDataStore().getVersionInfo().getDownloadUrl();
			// Takes the last path segment, so a/b/app.apk gives app.apk. A URL without a slash
			// gets -1 from lastIndexOf and is kept whole.
			apkName = url.substring(url.lastIndexOf("/") + 1);
			// Names without ".apk" start nothing. Otherwise a non-cancelable progress dialog,
			// whose keys go to DialogKeyListener, is shown, and DownloadTask writes the file to
			// apkPath.
			if (apkName.contains(".apk")) {
				View v = LayoutInflater.from(this).inflate(R.layout.down_load, null);
				progressBar = (ProgressBar) v.findViewById(R.id.mProgressBar);
				rateText = (TextView) v.findViewById(R.id.rate);
				sizeText = (TextView) v.findViewById(R.id.kbytes);
				progressDialog = new AlertDialog.Builder(this).setCancelable(false).setOnKeyListener(new DialogKeyListener(this)).setView(v).show();
				downloader = new DownloadTask(this, this, FeimaorApplication.getInstance().getClientInfo());
				downloader.download(url, apkPath());
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		// The progress dialog is dismissed before super.onDestroy so its window is not left
		// attached to a destroyed activity.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		super.onDestroy();
		FeimaorApplication.getInstance().getBitmapLoader().releaseBitmap(R.drawable.comment_bg);
		if (guideBitmap != null && !guideBitmap.isRecycled()) {
			guideBitmap.recycle();
			guideBitmap = null;
		}
	}
}
