/*
 * Shows an update prompt built from a StartUpdateInfoEntity. The constructor inflates the layout,
 * opens the "settings" preferences, finds the views and adds a pre-draw listener that caps the
 * scroll area to the screen once. setData fills the texts and wires the three buttons, and must
 * run before the dialog is shown; it returns the dialog for chaining. updateType 2 marks a forced
 * update: the "no tip" button is hidden, the jump button exits the app, and back is swallowed.
 */
package com.albetra.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.albetra.FmTmApplication;
import com.albetra.R;
import com.albetra.entity.StartUpdateInfoEntity;

public class CustomUpgradeDialog extends Dialog {
	private Activity activity;
	private Button noTip, jump, upgrade;
	private TextView title, subTitle, detail;
	private ScrollView scroll;
	private int screenHeight = FmTmApplication.getInstance().getScreenHeight();
	private float density = FmTmApplication.getInstance().getDensity();
	private SharedPreferences settingPreferences;
	private View marginView;
	/**
	 * 0 until setData; setData, the jump click and onKeyDown each test it for 2.
	 */
	private int updateType = 0;

	public CustomUpgradeDialog(Activity activity) {
		super(activity, R.style.CustomDialog);
		this.activity = activity;
		setContentView(R.layout.dialog_upgrade);
		settingPreferences = activity.getSharedPreferences("settings",
				Context.MODE_PRIVATE);
		initView();
		// Outside touches never dismiss; back is handled in onKeyDown.
		this.setCanceledOnTouchOutside(false);
	}

	private void initView() {
		scroll = (ScrollView) findViewById(R.id.scroll);

		scroll.setHorizontalFadingEdgeEnabled(false);// 去掉水平渐隐边框
		ViewTreeObserver vto = scroll.getViewTreeObserver();
		// Runs before every draw, but the empty-tag check makes the resize happen once; returning
		// true lets each draw go ahead.
		vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				String tag = (String) scroll.getTag();
				if (TextUtils.isEmpty(tag)) {
					scroll.setTag("show");
					int scrollHeight = scroll.getMeasuredHeight();
					int scrollWidth = scroll.getMeasuredWidth();
					// Screens taller than 480 px cap the scroll at 65% of the height minus 100 dp:
					// 1920 px at density 3 gives 1248 - 300 = 948 px. Shorter content wraps.
					if (screenHeight > 480) {
						if (scrollHeight >= screenHeight * 0.65F - density * 100) {
							scroll.setLayoutParams(new LinearLayout.LayoutParams(
									LinearLayout.LayoutParams.FILL_PARENT,
									(int) (screenHeight * 0.65F - density * 100)));

						} else {
							scroll.setLayoutParams(new LinearLayout.LayoutParams(
									LinearLayout.LayoutParams.FILL_PARENT,
									LinearLayout.LayoutParams.WRAP_CONTENT));
						}
					} else {
						// Screens of 480 px or less cap at the height minus 200 dp (480 at density
						// 1.5 gives 180 px) and narrow the scroll by 20 dp.
						if (scrollHeight >= (screenHeight - (int) (density * 200))) {
							scroll.setLayoutParams(new LinearLayout.LayoutParams(
									(int) (scrollWidth - 20 * density),
									(int) (screenHeight - (int) (density * 200))));

						} else {
							scroll.setLayoutParams(new LinearLayout.LayoutParams(
									LinearLayout.LayoutParams.FILL_PARENT,
									LinearLayout.LayoutParams.WRAP_CONTENT));
						}
					}
				}
				return true;
			}
		});
		title = (TextView) findViewById(R.id.title);
		subTitle = (TextView) findViewById(R.id.subTitle);
		detail = (TextView) findViewById(R.id.detail);
		noTip = (Button) findViewById(R.id.noTip);
		jump = (Button) findViewById(R.id.jump);
		upgrade = (Button) findViewById(R.id.upgrade);
		marginView = findViewById(R.id.view_margin);
	}

	public CustomUpgradeDialog setData(
			final StartUpdateInfoEntity updateInfoEntity) {
		updateType = updateInfoEntity.getUpdateType();
		title.setText(updateInfoEntity.getVersionTitle());
		subTitle.setText(updateInfoEntity.getVersionSubTitle());
		String detailStr = "";
		// Items are numbered from 1, each joined by R.string.symbol and ending in a newline; an
		// empty list leaves the detail blank.
		for (int i = 0; i < updateInfoEntity.getVersionInfo().size(); i++) {
			detailStr += (i + 1) + activity.getString(R.string.symbol)
					+ updateInfoEntity.getVersionInfo().get(i) + "\n";
		}
		detail.setText(detailStr);
		// Forced update: there is no opt-out, and jump becomes exit.
		if (updateType == 2) {
			noTip.setVisibility(View.GONE);
			marginView.setVisibility(View.GONE);
			jump.setText(activity.getString(R.string.exit));
		}
		// Stores the offered version and isUpdate = true in "settings"; commit writes
		// synchronously.
		noTip.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dismiss();
						String version = updateInfoEntity.getVersionNum();
						SharedPreferences.Editor editor = settingPreferences.edit();
						editor.putString("version", version);
						editor.putBoolean("isUpdate", true);
						editor.commit();
					}
				});
		// Under a forced update, leaving the dialog also ends the app through exitAll.
		jump.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dismiss();
						if (updateType == 2) {
							FmTmApplication.getInstance().exitAll();
						}
					}
				});
		upgrade.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						dismiss();
						FmTmApplication.getInstance().downloadApk(activity);
					}
				});
		return this;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed only for a forced update; otherwise the default handling applies.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			if(updateType == 2){
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
}
