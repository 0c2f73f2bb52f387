/*
 * Collects a phone number and message, validates them, and passes an SMSTO text to
 * FMCreateResultActivity for encoding. As in the email screen, onCreate sets up a watcher whose
 * onTextChanged stores the new text in temp for afterTextChanged to measure. onOptionsItemSelected
 * runs the checks and the launch when generate is chosen.
 */
package com.albetra.code;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.albetra.FmTmApplication;
import com.albetra.R;
import com.albetra.util.TextVerifyUtil;

public class FMSmsCreateActivity extends ComposeActivity {
	private EditText edit;
	private EditText content;
	private CharSequence temp;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sms_create);
		FmTmApplication.getInstance().addActivity(this);
		RelativeLayout main = (RelativeLayout)this.findViewById(R.id.main);
		main.setLayoutParams(new RelativeLayout.LayoutParams(FmTmApplication.getInstance()
				.getScreenWidth(), FmTmApplication.getInstance()
				.getScreenHeight()));
		edit = (EditText)this.findViewById(R.id.edit);
		content = (EditText)this.findViewById(R.id.content);
		content.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				temp = s;
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				String content_text = content.getText().toString();
				int number = content_text.length();
				
				// Caps the message at 140 characters: a longer paste is cut to its first 140, and
				// the setText call re-enters this watcher, which then finds exactly 140 and stops.
				int max_size = 140;
				if (temp.length() > max_size) {
					content_text = content_text.substring(0, max_size);
					content.setText(content_text);
					number = max_size;
				}
				
				int input_count = max_size - number;
			}
		});
		setMiddleView(FmTmApplication.getInstance().getMiddleTextInActionBar("短信"));
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.generate:
			String telephone = edit.getText().toString();
			// Order of checks: empty number, empty message, then number format. Each failure shows
			// a toast and breaks, so the method still returns true.
			if(TextUtils.isEmpty(telephone)) {
				Toast.makeText(this, getString(R.string.FMSmsCreateActivity_tel_empty), Toast.LENGTH_SHORT).show();
				break ;
			}else{
				if(content.getText().length() == 0){
					Toast.makeText(this, R.string.content_empty, Toast.LENGTH_SHORT).show();
					break;
				}
			}
			if(TextVerifyUtil.isTelephone(telephone)){
				// Yields e.g. "SMSTO:5551234:hello", with the number and the message joined by
				// colons.
				String androidIntents = "SMSTO:" + telephone;
				
				String contentStr = content.getText().toString();
				if(!TextUtils.isEmpty(contentStr)){
					androidIntents += ":"+contentStr;
				}
				
				Intent intent = new Intent(this, FMCreateResultActivity.class);
				intent.setAction("com.google.zxing.client.android.ENCODE");
				intent.putExtra("ENCODE_TYPE", "TEXT_TYPE");
				intent.putExtra("ENCODE_DATA", androidIntents);
				// "from" is 48 for this screen; the action and the ENCODE extras match those of
				// the other create screens.
				intent.putExtra("from", 48);
				startActivity(intent);
				break;
			}else{
				Toast.makeText(this, getString(R.string.FMSmsCreateActivity_tel_error), Toast.LENGTH_SHORT).show();
			}
			break;
		case android.R.id.home:
			exit();
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void changeSkin() {
		
	}
}
