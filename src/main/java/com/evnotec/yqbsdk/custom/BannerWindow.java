/*
 * Shows a banner dialog that the user cannot cancel, built by WelcomeDialog.Builder from the
 * banner content layout, with one welcome button. The button calls whatever positiveListener holds
 * when clicked, so setPositiveListener can run after construction. show and dismiss act only when
 * the showing state needs to change.
 */
package com.evnotec.yqbsdk.custom;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.evnotec.yqbsdk.util.Resources;

public class BannerWindow {
	public CustomDialog dialog;
	private Context context;

	DialogInterface.OnClickListener positiveListener;

	public BannerWindow(Context context) {
		this.context = context;
		createDialog();

	}

	private void createDialog() {
		WelcomeDialog.Builder builder = new WelcomeDialog.Builder(context);
		builder.setCancelable(false);

		builder.setPositiveButton(Resources.getResourceId(context, "string",
				"com_evnotec_yqbsdk_welcome_button"),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Read at click time; with no listener the click only dismisses, since the
						// builder dismisses after this call.
						if (positiveListener != null)
							positiveListener.onClick(dialog, which);
					}
				});

		LinearLayout layout = (LinearLayout) LayoutInflater.from(context)
				.inflate(
						Resources.getResourceId(context, "layout",
								"com_evnotec_yqbsdk_content_banner"), null);
		builder.setContentView(layout);
		this.dialog = builder.create();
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
