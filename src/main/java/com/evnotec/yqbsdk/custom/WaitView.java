/*
 * A progress dialog with one message line, built on first use by showWaitPop. The cancel flag
 * given to the constructor is applied only when the dialog is built.
 */
package com.evnotec.yqbsdk.custom;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evnotec.yqbsdk.util.Resources;

public class WaitView {
	private Context context;

	private TextView textView;

	/**
	 * The constructor always overwrites this default.
	 */
	private boolean cancelAble = true;

	public CustomDialog waitPop;

	public WaitView(Context context, boolean isCancelAble) {
		this.context = context;
		this.cancelAble = isCancelAble;
	}

	/**
	 * createWaitPop
	 */
	public void createWaitPop() {
		waitPop = new CustomDialog(context, Resources.getResourceId(context,
				"style", "com_evnotec_yqbsdk_popup"));
		waitPop.setCanceledOnTouchOutside(false);

		LinearLayout layout = (LinearLayout) LayoutInflater.from(context)
				.inflate(
						Resources.getResourceId(context, "layout",
								"com_evnotec_yqbsdk_waitview"), null);
		textView = (TextView) layout.findViewById(Resources.getResourceId(
				context, "id", "textView"));
		waitPop.setContentView(layout);
		if (cancelAble) {
			waitPop.setCancelable(true);
		} else {
			waitPop.setCancelable(false);
		}
		
		waitPop.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {

			}
		});

		waitPop.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {

			}
		});
	}

	/**
	 * showWaitPop
	 * 
	 * @param msg
	 */
	public void showWaitPop(String msg) {
		// Built lazily on first show, so later shows reuse the same dialog and text view.
		if (null == waitPop) {
			createWaitPop();
		}
		// The message is set only when the dialog is hidden; calling again while visible keeps the
		// old text.
		if (!waitPop.isShowing()) {
			textView.setText(msg);
			waitPop.show();
		}
	}

	/**
	 * showWaitPop with an empty message
	 */
	public void showWaitPop() {
		showWaitPop("");
	}

	/**
	 * dismiss
	 */
	public void dismiss() {
		// Safe to call before any show; any exception from dismiss is caught and printed.
		if (null != waitPop && waitPop.isShowing()) {
			try {
				waitPop.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
