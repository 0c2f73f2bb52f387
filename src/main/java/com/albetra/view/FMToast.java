/*
 * Builds a centered Toast from a custom layout whose text view is sized to the message's first
 * line, measured with a 16 dp Paint, plus 50 dp of margin.
 */
package com.albetra.view;

import android.content.Context;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.albetra.FmTmApplication;
import com.albetra.R;

public class FMToast extends Toast {

	public FMToast(Context context) {
		super(context);
	}

	public static Toast makeText(Context context, String msg, int duration) {
		Toast result = new FMToast(context);

		float density = FmTmApplication.getInstance().getFMUtil()
				.getDisplayMetrics().density;
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(0xffffffff);
		// This Paint only measures width; it never draws.
		paint.setTextSize(16 * density);
		Paint.FontMetrics fontMetrics = paint.getFontMetrics();
		int fontHeight = (int) Math.ceil(fontMetrics.descent - fontMetrics.top);
		float textWidth = 0;
		int length = 0;
		// 只按第一行计算宽度
		if (msg.contains("\n")) {
			// Only text before the first newline is measured, so a longer later line is not
			// considered.
			String subStr = msg.substring(0, msg.indexOf("\n"));
			length = subStr.length();
		} else {
			length = msg.length();
		}

		for (int i = 0; i < length; i++) {
			char c = msg.charAt(i);
			float[] widths = new float[1];
			String charText = String.valueOf(c);
			paint.getTextWidths(charText, widths);
			// Each character's width is rounded up before summing: ten characters of 20.3 px give
			// 210 px.
			textWidth += (float) Math.ceil(widths[0]);

		}
		LinearLayout layout = (LinearLayout) LayoutInflater.from(context).inflate(
				R.layout.toast_layout, null);
		TextView textview = (TextView) layout.findViewById(R.id.text);
		textview.setText(msg);
		textview.setGravity(Gravity.CENTER);
		// Width is 50 dp plus the measured text: at density 2 with 210 px of text, 310 px.
		textview.setLayoutParams(new LinearLayout.LayoutParams(
				(int) (50 * density + textWidth), LinearLayout.LayoutParams.WRAP_CONTENT));

		result.setGravity(Gravity.CENTER, 0, 0);
		result.setDuration(duration);
		result.setView(layout);
		return result;
	}

}
