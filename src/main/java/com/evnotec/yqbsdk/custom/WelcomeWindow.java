/*
 * Builds the welcome dialog: one text row for each message from WelcomeInfo, a "don't show again"
 * check box, a close button and a welcome button, using WelcomeDialog.Builder with back-key cancel
 * off. Both buttons first call any listener set from outside, then, if the box is checked, mark
 * the welcome as hidden and save that through WelcomeInfo. The listeners are read at click time,
 * so they can be set after construction.
 */
package com.evnotec.yqbsdk.custom;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evnotec.yqbsdk.dao.WelcomeInfo;
import com.evnotec.yqbsdk.util.Resources;

public class WelcomeWindow {
	public CustomDialog dialog;
	
	Context context;
	WelcomeInfo welcomeInfo;
	CheckBox checkBox;

	DialogInterface.OnClickListener positiveListener;
	View.OnClickListener closeListener;

	public WelcomeWindow(Context context) {
		this.context = context;
		createDialog();

	}

	private void createDialog() {
		WelcomeDialog.Builder builder = new WelcomeDialog.Builder(context);
		builder.setCancelable(false);
		
		builder.setCloseButton(true, new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(closeListener != null){
					closeListener.onClick(v);
				}
				// checkBox and welcomeInfo are assigned further down in createDialog, which
				// finishes before any click can happen.
				if(checkBox.isChecked()){
					welcomeInfo.setWelcomeHide(true);
					welcomeInfo.save(context);
				}
			}
		});

		builder.setPositiveButton(Resources.getResourceId(context, "string",
				"com_evnotec_yqbsdk_welcome_button"),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(positiveListener != null){
							positiveListener.onClick(dialog, which);
						}
						if(checkBox.isChecked()){
							welcomeInfo.setWelcomeHide(true);
							welcomeInfo.save(context);
						}
					}
				});

		LayoutInflater inflater = LayoutInflater.from(context);
		LinearLayout layout = (LinearLayout) inflater
				.inflate(
						Resources.getResourceId(context, "layout",
								"com_evnotec_yqbsdk_content_welcome"), null);
		LinearLayout layout_text = (LinearLayout) layout.findViewById(Resources
				.getResourceId(context, "id", "layout_text"));
		checkBox = (CheckBox) layout.findViewById(Resources.getResourceId(context, "id", "checkBox"));
		
		welcomeInfo = new WelcomeInfo(context);
		String[] welcomeMsg = welcomeInfo.getWelcomeMsg();
		// Each message gets a freshly inflated text view; an empty array leaves the text area
		// empty.
		for (int i = 0; i < welcomeMsg.length; i++) {
			TextView textView = (TextView) inflater
					.inflate(
							Resources
									.getResourceId(
											context,
											"layout",
											"com_evnotec_yqbsdk_content_welcometext"),
							null);
			textView.setText(welcomeMsg[i]);
			layout_text.addView(textView);
		}
		builder.setContentView(layout);
		this.dialog = builder.create();
	}

	public void setCloseListener(View.OnClickListener listener) {
		this.closeListener = listener;
	}

	public void setPositiveListener(DialogInterface.OnClickListener listener) {
		this.positiveListener = listener;
	}

	public void show() {
		if (!dialog.isShowing()) {
			dialog.show();
		}
	}

	public void dismiss() {
		if (dialog.isShowing()) {
			dialog.dismiss();
		}
	}
}
