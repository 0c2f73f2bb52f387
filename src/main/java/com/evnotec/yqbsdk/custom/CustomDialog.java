package com.evnotec.yqbsdk.custom;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.evnotec.yqbsdk.util.Resources;

/**
 * The SDK's dialog: a WelcomeDialog, whose Builder also gives it a title, a message, a negative button
 * and a cancel listener, in the same layout.
 */
public class CustomDialog extends WelcomeDialog {

	public CustomDialog(Context context, int theme) {
		super(context, theme);
	}

	/**
	 * WelcomeDialog's builder with the parts of an alert. A title or message that is not set stays
	 * hidden, and so does the negative button; clicking it calls its listener, then dismisses.
	 */
	public static class Builder extends WelcomeDialog.Builder {
		private final Context context;
		private CharSequence title;
		private CharSequence message;
		private CharSequence negativeButtonText;
		private DialogInterface.OnClickListener negativeButtonClickListener;
		private DialogInterface.OnCancelListener cancelListener;

		public Builder(Context context) {
			super(context);
			this.context = context;
		}

		public Builder setTitle(int titleResourceId) {
			this.title = context.getText(titleResourceId);
			return this;
		}

		public Builder setMessage(int messageResourceId) {
			this.message = context.getText(messageResourceId);
			return this;
		}

		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		public Builder setNegativeButton(int negativeButtonTextResourceId,
				DialogInterface.OnClickListener listener) {
			this.negativeButtonText = context.getText(negativeButtonTextResourceId);
			this.negativeButtonClickListener = listener;
			return this;
		}

		public Builder setOnCancelListener(DialogInterface.OnCancelListener listener) {
			this.cancelListener = listener;
			return this;
		}

		@Override
		public CustomDialog create() {
			final CustomDialog dialog = super.create();
			dialog.setOnCancelListener(cancelListener);
			show(dialog, "title", title);
			show(dialog, "message", message);
			Button negativeButton = show(dialog, "negativeButton", negativeButtonText);
			if (negativeButtonText != null) {
				negativeButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if (negativeButtonClickListener != null) {
							negativeButtonClickListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
						}
						dialog.dismiss();
					}
				});
			}
			return dialog;
		}

		/** Sets the text of the layout's view of that id and shows it; a null text leaves it hidden. */
		private <T extends TextView> T show(CustomDialog dialog, String id, CharSequence text) {
			T view = (T) dialog.findViewById(Resources.getResourceId(context, "id", id));
			if (text != null) {
				view.setText(text);
				view.setVisibility(View.VISIBLE);
			}
			return view;
		}
	}
}
