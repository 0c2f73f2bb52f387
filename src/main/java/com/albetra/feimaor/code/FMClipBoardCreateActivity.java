/*
 * Turns clipboard text into a code. onCreate sizes and paints the screen like the card form, reads
 * the clipboard, cuts its text to 200 characters, shows how many characters remain and puts the
 * text into an editable field watched by ClipBoardTextWatcher. onClick either hands the activity
 * to removeActivity or, when the field is not empty, sends its text unchanged to
 * FMCreateResultActivity as plain text to encode. onDestroy releases the background bitmap through
 * the cache manager.
 */
package com.albetra.feimaor.code;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.ClipboardManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.albetra.feimaor.FeimaorApplication;
import com.albetra.feimaor.R;
import com.albetra.feimaor.util.BitmapLoader;
import com.albetra.feimaor.view.ToastUtil;

public class FMClipBoardCreateActivity extends Activity implements
		View.OnClickListener {
	EditText editText;
	TextView numberView;
	/**
	 * Static, so each onCreate replaces it and it refers to the handler of the newest instance.
	 */
	public static Handler handler;
	CharSequence clipText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.clipboard_create);
		FeimaorApplication.getInstance().addActivity(this);

		RelativeLayout layout = (RelativeLayout) findViewById(R.id.main);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				FeimaorApplication.getInstance().getScreenWidth(),
				FeimaorApplication.getInstance().getScreenHeight());
		layout.setLayoutParams(params);
		BitmapLoader loader = FeimaorApplication.getInstance()
				.getCacheManager();
		int screenWidth = FeimaorApplication.getInstance().getScreenWidth();
		int screenHeight = FeimaorApplication.getInstance().getScreenHeight();
		Bitmap bm2 = loader.loadBitmap(R.drawable.home_bg, screenWidth);
		BitmapDrawable bd = new BitmapDrawable(bm2);
		layout.setBackgroundDrawable(bd);

		handler = new ClipBoardCreateHandler(this);

		Button backBtn = (Button) findViewById(R.id.back);
		Button clipBoardBtn = (Button) findViewById(R.id.create);
		backBtn.setOnClickListener(this);
		clipBoardBtn.setOnClickListener(this);

		TextView textView = (TextView) findViewById(R.id.text);
		String nameStr = getString(R.string.FMClipBoardCreateActivity_text);
		SpannableStringBuilder stylebuilder = new SpannableStringBuilder(
				nameStr);
		int mRed = Color.rgb(255, 0, 0);
		// Colors the sixth character (offsets 5 to 6) of the label red; setSpan throws if the
		// label is shorter than six characters.
		stylebuilder.setSpan(new ForegroundColorSpan(mRed), 5, 6,
				Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		textView.setText(stylebuilder);

		editText = (EditText) findViewById(R.id.edit);

		ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		// A clipboard with no text gives an empty string, so the field starts empty and the
		// counter reads 200/200.
		String clipText = cmb.getText() != null ? cmb.getText().toString() : "";
		// Longer text is cut to its first 200 characters: 250 characters become 200 and the
		// counter shows 0/200, while 30 characters show 170/200.
		if (clipText.length() > 200)
			clipText = clipText.substring(0, 200);
		int left = 200 - clipText.length();
		numberView = (TextView) findViewById(R.id.number);
		numberView.setText(String.valueOf(left) + "/" + "200");
		editText.setText(clipText);
		// The watcher is attached after setText, so filling in the clipboard text does not trigger
		// it.
		editText.addTextChangedListener(new ClipBoardTextWatcher(this));

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			FeimaorApplication.getInstance().removeActivity(this);
			break;
		case R.id.create:
			String text = editText.getText().toString();
			// Empty text only shows a toast; no code is requested.
			if (TextUtils.isEmpty(text)) {
				ToastUtil.makeText(
						this,
						getString(R.string.FMClipBoardCreateActivity_text_empty),
						Toast.LENGTH_SHORT).show();
				return;
			}
			Intent intent = new Intent(this, FMCreateResultActivity.class);
			intent.setAction("com.google.zxing.client.android.ENCODE");
			intent.putExtra("ENCODE_TYPE", "TEXT_TYPE");
			// The edited text is sent as it is, with no format check, and 51 is passed under from.
			intent.putExtra("ENCODE_DATA", text);
			intent.putExtra("from", 51);
			startActivity(intent);
			break;
		}
	}

	@Override
	public void onDestroy() {
		// Releases the home_bg bitmap loaded in onCreate, as the card form does.
		super.onDestroy();
		FeimaorApplication.getInstance().getCacheManager()
				.recycle(R.drawable.home_bg);
	}
}
