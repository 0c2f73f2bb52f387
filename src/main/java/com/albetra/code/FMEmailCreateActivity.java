/*
 * Collects an email address, subject and body, validates them, and passes a MATMSG text to
 * FMCreateResultActivity for encoding. onCreate sets up the layout and a watcher on the body. The
 * watcher's onTextChanged stores the new text in temp for afterTextChanged to measure.
 * onOptionsItemSelected runs the checks and the launch when generate is chosen.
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

public class FMEmailCreateActivity extends ComposeActivity {
	private EditText email;
	private EditText title;
	private EditText content;
	private CharSequence temp;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.email_create);
		FmTmApplication.getInstance().addActivity(this);
		RelativeLayout main = (RelativeLayout)this.findViewById(R.id.main);
		// Sizes the root layout to the screen width and height held by the application object.
		main.setLayoutParams(new RelativeLayout.LayoutParams(FmTmApplication.getInstance()
				.getScreenWidth(), FmTmApplication.getInstance()
				.getScreenHeight()));
		email = (EditText)this.findViewById(R.id.email);
		title = (EditText)this.findViewById(R.id.title);
		content = (EditText)this.findViewById(R.id.content);
		// Caps the body at 200 characters. Longer text is cut back to 200 characters in a single
		// setText call.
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
				
				int max_size = 200;
				// setText re-enters this watcher, where the length is now exactly 200, so the trim
				// runs only once; pasting 250 characters keeps the first 200.
				if (temp.length() > max_size) {
					content_text = content_text.substring(0, max_size);
					content.setText(content_text);
					number = max_size;
				}
				
				int input_count = max_size - number;
			}
		});
		setMiddleView(FmTmApplication.getInstance().getMiddleTextInActionBar("邮件"));
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.generate:
			String emailStr = email.getText().toString();
			// Checks run in order: empty address, empty subject, then address format. Each failure
			// shows a toast and breaks, so the method still returns true and the menu event counts
			// as handled.
			if(TextUtils.isEmpty(emailStr)){
				Toast.makeText(this, getString(R.string.FMCreateResultActivity_email_addr_empty), Toast.LENGTH_SHORT).show();
				break;
			}else{
				if(title.getText().length() == 0){
					Toast.makeText(this, R.string.subject_empty, Toast.LENGTH_SHORT).show();
					break;
				}
			}
			if(TextVerifyUtil.isEmail(emailStr)){
				String androidIntents = "MATMSG:TO:" + emailStr+";";
				String titleStr = title.getText().toString();
				String contentStr = content.getText().toString();
				if(!TextUtils.isEmpty(titleStr)){
					androidIntents += "SUB:"+ titleStr + ";";
				}
				if(!TextUtils.isEmpty(contentStr)){
					androidIntents += "BODY:"+contentStr+";";
				}
				
				Intent intent = new Intent(this, FMCreateResultActivity.class);
				intent.setAction("com.google.zxing.client.android.ENCODE");
				intent.putExtra("ENCODE_TYPE", "TEXT_TYPE");
				intent.putExtra("ENCODE_DATA", androidIntents);
				// "from" is 50 here, while the SMS, text and URL screens pass 48, 45 and 46.
				intent.putExtra("from", 50);
				startActivity(intent);
				break;
			}else{
				Toast.makeText(this, getString(R.string.FMCreateResultActivity_email_addr_error), Toast.LENGTH_SHORT).show();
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
