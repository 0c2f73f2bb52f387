/*
 * A full-width dialog anchored to the bottom of the screen, showing a title, detail text and an
 * icon. The constructor stores the texts and runs init, which inflates the layout, fills the texts
 * and adds the same one-time scroll height cap as the upgrade dialog. The icon resource is applied
 * in onCreate, which also sizes and positions the window.
 */
package com.albetra.view;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.albetra.FmTmApplication;
import com.albetra.R;

public class FMBusDialog extends Dialog implements View.OnClickListener {
	private ScrollView scroll;
	private String titleStr = "";
	private String detailStr = "";
	private float density = FmTmApplication.getInstance().getFMUtil().getDisplayMetrics().density;
	private int screenHeight = FmTmApplication.getInstance().getFMUtil().getDisplayMetrics().heightPixels;
	private Activity activity;
	/**
	 * Assigned after init() and read only in onCreate, which runs after the constructor has
	 * finished.
	 */
	private final int icon;

	public FMBusDialog(Activity context, String title, String detail, int iconRes) {
		super(context, R.style.CustomDialog);
		this.titleStr = title;
		this.detailStr = detail;
		this.activity = context;
		// setContentView happens here, so onCreate can find R.id.icon.
		init();
		icon = iconRes;
	}

	private void init() {
		setContentView(R.layout.bus_dialog);
		TextView title = (TextView) findViewById(R.id.title);
		TextView detail = (TextView) findViewById(R.id.detail);
		scroll = (ScrollView) findViewById(R.id.scroll);
		title.setText(titleStr);
		detail.setText(detailStr);
		ViewTreeObserver vto = scroll.getViewTreeObserver();
		vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				String tag = (String) scroll.getTag();
				// The tag limits the resize to the first pre-draw pass.
				if (TextUtils.isEmpty(tag)) {
					scroll.setTag("show");
					int scrollHeight = scroll.getMeasuredHeight();
					// Same caps as the upgrade dialog: 800 px at density 1.5 gives 520 - 150 = 370
					// px. RelativeLayout params are set, which assumes the scroll's parent is a
					// RelativeLayout.
					if (screenHeight > 480) {
						if (scrollHeight >= screenHeight * 0.65F - density * 100) {
							scroll.setLayoutParams(new RelativeLayout.LayoutParams(
									RelativeLayout.LayoutParams.FILL_PARENT,
									(int) (screenHeight * 0.65F - density * 100)));

						} else {
							scroll.setLayoutParams(new RelativeLayout.LayoutParams(
									RelativeLayout.LayoutParams.FILL_PARENT,
									RelativeLayout.LayoutParams.WRAP_CONTENT));
						}
					} else {
						if (scrollHeight >= (screenHeight - (int) (density * 200))) {
							scroll.setLayoutParams(new RelativeLayout.LayoutParams(
									RelativeLayout.LayoutParams.FILL_PARENT,
									screenHeight - (int) (density * 200)));

						} else {
							scroll.setLayoutParams(new RelativeLayout.LayoutParams(
									RelativeLayout.LayoutParams.FILL_PARENT,
									RelativeLayout.LayoutParams.WRAP_CONTENT));
						}
					}
				}
				return true;
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Window dialogWindow = getWindow();
		// The window spans the screen width, wraps its content height and sits at the bottom.
		dialogWindow.setLayout(WindowManager.LayoutParams.FILL_PARENT,
				WindowManager.LayoutParams.WRAP_CONTENT);
		dialogWindow.setGravity(Gravity.BOTTOM);
		ImageView img = (ImageView) findViewById(R.id.icon);
		img.setImageResource(icon);
	}

}
