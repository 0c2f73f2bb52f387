/*
 * A Dialog subclass and a Builder that assembles a CustomDialog from the welcome dialog layout.
 * The setters only store values on the Builder; create reads them once, finds the positive and
 * close buttons by resource name, wires their clicks and places the optional content view into the
 * layout_center container. Changes to the Builder after create do not affect a dialog already
 * built.
 */
package com.evnotec.yqbsdk.custom;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.evnotec.yqbsdk.util.Resources;

public class WelcomeDialog extends Dialog {
	public WelcomeDialog(Context context, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}

	public WelcomeDialog(Context context, int theme) {
		super(context, theme);
	}

	public WelcomeDialog(Context context) {
		super(context);
	}

	public static class Builder {
		private final Context context;
		private String positiveButtonText;
		private boolean closeButton;
		private View contentView;

		/**
		 * Controls back-key cancel only; create always turns off cancel on outside touch.
		 */
		private boolean cancelable = true;

		DialogInterface.OnClickListener positiveButtonClickListener;
		View.OnClickListener closeListener;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setContentView(View v) {
			this.contentView = v;
			return this;
		}

		/**
		 * The string is resolved at once from the resource id, so the id must exist in the
		 * context's resources.
		 */
		public Builder setPositiveButton(
				int positiveButtonTextResourceId,
				DialogInterface.OnClickListener listener) {
			this.positiveButtonText = String.valueOf(context
					.getText(positiveButtonTextResourceId));
			this.positiveButtonClickListener = listener;
			return this;
		}

		public Builder setPositiveButton(String positiveButtonText,
				DialogInterface.OnClickListener listener) {
			this.positiveButtonText = positiveButtonText;
			this.positiveButtonClickListener = listener;
			return this;
		}

		public Builder setPositiveButton(
				CharSequence positiveButtonText,
				DialogInterface.OnClickListener listener) {
			// A null argument becomes the text "null", not an unset button.
			this.positiveButtonText = String.valueOf(positiveButtonText);
			this.positiveButtonClickListener = listener;
			return this;
		}
		
		public Builder setCloseButton(boolean closeButton,View.OnClickListener listener) {
			this.closeButton = closeButton;
			this.closeListener = listener;
			return this;
		}
		
		public Builder setCancelable(boolean cancelable) {
			this.cancelable = cancelable;
			return this;
		}

		public CustomDialog create() {

			LayoutInflater inflater = LayoutInflater.from(context);
			int themeId = Resources.getResourceId(context, "style",
					"com_evnotec_yqbsdk_dialog");

			final CustomDialog dialog = new CustomDialog(context, themeId);
			dialog.setCanceledOnTouchOutside(false);
			dialog.setCancelable(cancelable);

			RelativeLayout layout = (RelativeLayout) inflater.inflate(
					Resources.getResourceId(context, "layout",
							"com_evnotec_yqbsdk_welcome_dialog"), null);

			int positiveButtonId = Resources.getResourceId(context, "id",
					"positiveButton");
			int closeButtonId = Resources.getResourceId(context, "id",
					"closeButton");
			Button positiveButton = (Button) layout.findViewById(positiveButtonId);
			ImageButton closeImageButton = (ImageButton) layout
					.findViewById(closeButtonId);

			// With no text, the button keeps the layout's own text and gets no click handler.
			if (positiveButtonText != null) {
				positiveButton.setText(positiveButtonText);
				if (positiveButtonClickListener != null) {
					positiveButton.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							// The listener runs while the dialog is still showing; the dialog is
							// then dismissed in every case.
							positiveButtonClickListener.onClick(dialog,
									DialogInterface.BUTTON_POSITIVE);
							dialog.dismiss();
						}
					});
				}
			}
			// Shown only when requested, otherwise the layout's own visibility applies; here the
			// dialog is dismissed before the listener runs.
			if(closeButton){
				closeImageButton.setVisibility(View.VISIBLE);
				if (closeListener != null) {
					closeImageButton.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							dialog.dismiss();
							closeListener.onClick(v);
						}
					});
				}
			}

			// set the content view
			if (contentView != null) {
				LinearLayout layout_center = (LinearLayout) layout
						.findViewById(Resources.getResourceId(context, "id",
								"layout_center"));
				// Full width, with height wrapping the content view.
				layout_center.addView(contentView, new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			}

			dialog.setContentView(layout);
			return dialog;
		}
	}
}
