package com.albetra.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.albetra.R;

/**
 * The app's message dialog with a left and an optional right button. Either button closes the
 * dialog and then calls its listener, if one was given; the right button shows only once
 * setRightButton is called.
 */
public class CustomDialog extends Dialog implements View.OnClickListener {

	private TextView message;
	private Button leftButton, rightButton;
	private OnLeftClickListener leftListener;
	private OnRightClickListener rightListener;

	public CustomDialog(Context context) {
		super(context, R.style.CustomDialog);
		setContentView(R.layout.dialog_custom);
		message = (TextView) findViewById(R.id.text_message);
		leftButton = (Button) findViewById(R.id.leftButton);
		rightButton = (Button) findViewById(R.id.rightButton);
		leftButton.setOnClickListener(this);
		rightButton.setOnClickListener(this);
		rightButton.setVisibility(View.GONE);
	}

	public void setMessage(String text) {
		message.setText(text);
	}

	public void setLeftButton(String text, OnLeftClickListener listener) {
		leftButton.setText(text);
		leftListener = listener;
	}

	public void setRightButton(String text, OnRightClickListener listener) {
		rightButton.setText(text);
		rightButton.setVisibility(View.VISIBLE);
		rightListener = listener;
	}

	@Override
	public void onClick(View v) {
		dismiss();
		if (v == leftButton && leftListener != null) {
			leftListener.onClickListener();
		} else if (v == rightButton && rightListener != null) {
			rightListener.onClickListener();
		}
	}

	public interface OnLeftClickListener {
		void onClickListener();
	}

	public interface OnRightClickListener {
		void onClickListener();
	}
}
