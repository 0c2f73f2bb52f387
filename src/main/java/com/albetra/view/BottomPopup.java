/*
 * Bottom-anchored popup menu built from an array of labels: a vertical column of full-width
 * buttons, one per label, plus a grey cancel button at the end. Label clicks report their index to
 * a PopupClickListener and the cancel button dismisses the popup. show and dismiss manage one
 * PopupWindow that is created on first show.
 */
package com.albetra.view;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.albetra.R;
import com.albetra.skin.GlobalSkin;

import java.util.ArrayList;
import java.util.List;

public class BottomPopup {
	private Activity parentActivity;

	private PopupWindow popupWindow = null;
	private LinearLayout linearLayout;
	/**
	 * Only the label buttons are kept here, so changeSkin recolours them but leaves the grey
	 * cancel button alone.
	 */
	private List<Button> buttons = new ArrayList<Button>();  /*  按钮  */

	public BottomPopup(Activity parentActivity, String[] buttons,
			final PopupClickListener listener) {
		this.parentActivity = parentActivity;

		final int buttonsLength = buttons.length;
		linearLayout = new LinearLayout(parentActivity);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		int padding = parentActivity.getResources().getDimensionPixelOffset(R.dimen.big_margin);
		int smallMargin = parentActivity.getResources().getDimensionPixelOffset(R.dimen.small_margin);
		
		linearLayout.setPadding(padding, 0, padding, smallMargin);    /*  布局的内边距  */
		// One LayoutParams object is shared by all buttons, giving each the same top margin.
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(0, smallMargin, 0, 0);
		// Runs one step past the array so the last pass adds the cancel button; an empty array
		// yields only the cancel button.
		for (int i = 0; i <= buttonsLength; i++) {
			final int index = i;
			Button btn = new Button(parentActivity);
			if (i == buttonsLength) {
				btn.setBackgroundColor(parentActivity.getResources().getColor(R.color.grey));
				btn.setText(parentActivity.getString(R.string.cancel));
				btn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dismiss();
					}
				});
			} else {
				btn.setBackgroundColor(Color.parseColor(GlobalSkin.getInstance()
						.getSkin().baseColor));
				btn.setText(buttons[i]);
				this.buttons.add(btn);   /*  添加过背景色的按钮  */
				btn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The index is the label's position in the array; the popup stays open, so
						// the listener must call dismiss if it should close.
						listener.click(index);
					}
				});
			}
			btn.setTextSize(16);
			btn.setTextColor(Color.WHITE);
			btn.setLayoutParams(layoutParams);   /*  按钮之间的外边距  */
			linearLayout.addView(btn);
		}
	}

	public void setBackgroundColor(int color) {   /*  这个linearlayout的背景色  */
		linearLayout.setBackgroundColor(color);
	}

	public void changeSkin() {
		for (Button button : buttons) {
			button.setBackgroundColor(Color.parseColor(GlobalSkin.getInstance()
					.getSkin().baseColor));
		}
	}

	public void show() {
		// Created on first show and reused afterwards; the last constructor argument makes it
		// focusable, so it takes input while open.
		if (popupWindow == null) {
			popupWindow = new PopupWindow(linearLayout,
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, true);
			popupWindow.setBackgroundDrawable(parentActivity.getResources()
					.getDrawable(R.color.bg));
		}
		// Calling show while already visible does nothing.
		if (!popupWindow.isShowing()) {
			popupWindow.showAtLocation(parentActivity.getWindow()
					.getDecorView(), Gravity.BOTTOM | Gravity.LEFT, 0, 0);
		}
	}

	public void dismiss() {
		if (popupWindow != null && popupWindow.isShowing()) {
			popupWindow.dismiss();
		}
	}

	public interface PopupClickListener {
		void click(int index);
	}

}
