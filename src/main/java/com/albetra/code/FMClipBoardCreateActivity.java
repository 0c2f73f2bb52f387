/*
 * Lets the user turn clipboard text into a QR code. onCreate pre-fills an editor with the current
 * clipboard text cut to 200 characters, and a text watcher keeps later edits within that same
 * limit. The generate action sends the edited text unchanged to the result screen.
 */
package com.albetra.code;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.albetra.FmTmApplication;
import com.albetra.R;

public class FMClipBoardCreateActivity extends ComposeActivity {

	private EditText edit;
	private CharSequence temp;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.clipboard_create);
		FmTmApplication.getInstance().addActivity(this);
		RelativeLayout main = (RelativeLayout) findViewById(R.id.main);
		main.setLayoutParams(new RelativeLayout.LayoutParams(FmTmApplication.getInstance()
				.getScreenWidth(), FmTmApplication.getInstance()
				.getScreenHeight()));
		edit = (EditText) findViewById(R.id.edit);
		ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		CharSequence clipText = clipboard.getText();
		String str = "";
		// A null clip leaves str empty, so the length checks below still work.
		if (clipText != null) {
			str = clipboard.getText().toString();
		}
		if (str.length() > 200) {
			str = str.substring(0, 200);
		}
		int len = str.length();
		int remaining = 200 - len;
		edit.setText(str);
		edit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Remembers the text after each change so afterTextChanged can check its length.
				temp = s;
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				String str = edit.getText().toString();
				int len = str.length();
				// Over 200 characters, e.g. 205 after a paste, the text is cut to its first 200
				// and reset; setText fires this watcher again, but the second pass sees exactly
				// 200 and stops.
				if (temp.length() > 200) {
					str = str.substring(0, 200);
					edit.setText(str);
					len = 200;
				}
				int remaining = 200 - len;
			}
		});
		super.setMiddleView(FmTmApplication.getInstance()
				.getMiddleTextInActionBar("剪切板"));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			exit();
			break;
		case R.id.generate:
			String result = edit.getText().toString();
			if (TextUtils.isEmpty(result)) {
				Toast.makeText(
						this,
						getString(R.string.FMClipBoardCreateActivity_text_empty),
						Toast.LENGTH_SHORT).show();
				break;
			}
			// A from value of 51 is not the email code 50 that the result screen checks, so this
			// text becomes the plain email body there.
			Intent intent = new Intent(this, FMCreateResultActivity.class);
			intent.setAction("com.google.zxing.client.android.ENCODE");
			intent.putExtra("ENCODE_TYPE", "TEXT_TYPE");
			intent.putExtra("ENCODE_DATA", result);
			intent.putExtra("from", 51);
			startActivity(intent);
			break;
		// Other items go to the parent; handled ones, including the empty-text case, return true
		// below.
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public void changeSkin() {
		
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	
}
