/*
 * The screen registers itself in the application's activity list and sizes its root layout to the
 * whole screen. Pressing the generate item reads the single edit field. An empty number, or one
 * that TextVerifyUtil.isTelephone rejects, gets its own toast and stays on this screen. A valid
 * number starts the result screen with the ENCODE action and TEXT_TYPE.
 */
package com.albetra.code;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.albetra.FmTmApplication;
import com.albetra.R;
import com.albetra.util.TextVerifyUtil;

/**
 * Builds a TEL payload from a checked phone number and hands it to FMCreateResultActivity for
 * encoding.
 */
public class FMTelephoneCreateActivity extends ComposeActivity {
	private EditText edit;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.telephone_create);
		FmTmApplication.getInstance().addActivity(this);
		RelativeLayout main = (RelativeLayout)this.findViewById(R.id.main);
		// Uses the screen width and height that the application reads from the display metrics at
		// startup, not the window's own size.
		main.setLayoutParams(new RelativeLayout.LayoutParams(FmTmApplication.getInstance()
				.getScreenWidth(), FmTmApplication.getInstance()
				.getScreenHeight()));
		edit = (EditText)this.findViewById(R.id.edit);
		setMiddleView(FmTmApplication.getInstance().getMiddleTextInActionBar("电话"));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.generate:
			String telephone = edit.getText().toString();
			if(TextUtils.isEmpty(telephone)) {
				Toast.makeText(this, getString(R.string.FMSmsCreateActivity_tel_empty), Toast.LENGTH_SHORT).show();
				// Uses break, not return, so the method still returns true and counts the item as
				// handled even though no screen starts.
				break;
			}
			if(TextVerifyUtil.isTelephone(telephone)){
				Intent intent = new Intent(this, FMCreateResultActivity.class);
				intent.setAction("com.google.zxing.client.android.ENCODE");
				intent.putExtra("ENCODE_TYPE", "TEXT_TYPE");
				// "12345678" becomes "TEL:12345678;".
				intent.putExtra("ENCODE_DATA", "TEL:" + telephone + ";");
				// 47 marks this screen; the text, URL and SMS screens send 45, 46 and 48.
				intent.putExtra("from", 47);
				startActivity(intent);
			}else{
				Toast.makeText(this, getString(R.string.FMSmsCreateActivity_tel_error), Toast.LENGTH_SHORT).show();
			}
			break;
		case android.R.id.home:
			exit();
			break;
		// Any other item goes to ComposeActivity's handling, and its answer is returned as is.
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public void changeSkin() {
		
	}
}
