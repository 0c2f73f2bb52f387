/*
 * Takes free text of up to 200 characters and sends it unchanged to FMCreateResultActivity for
 * encoding. The watcher's onTextChanged stores each new text in temp, and afterTextChanged trims
 * the field when temp is too long. onOptionsItemSelected launches the result screen when generate
 * is chosen.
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

public class FMTextCreateActivity extends ComposeActivity {
	private EditText edit;
	private CharSequence temp;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.text_create);
		FmTmApplication.getInstance().addActivity(this);
		RelativeLayout main = (RelativeLayout)this.findViewById(R.id.main);
		edit = (EditText)this.findViewById(R.id.edit);
		edit.setFocusable(true);
		edit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				temp = s;
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				String content = edit.getText().toString();
				int number = content.length();
				int max_size = 200;//最大输入数200
				// Text over 200 characters is cut to its first 200; setText fires the watcher
				// again, where the length is 200 and nothing more happens.
				if (temp.length() > max_size) {
					content = content.substring(0, max_size);
					edit.setText(content);
					number = max_size;
				}
				int input_count = max_size - number;
			}
		});
		setMiddleView(FmTmApplication.getInstance().getMiddleTextInActionBar("文本"));
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.generate:
			String sendText = edit.getText().toString();//发送内容 
			// Only emptiness is checked. Unlike the email, SMS and URL screens, no prefix is
			// added, so ENCODE_DATA is the raw text, with "from" set to 45.
			if(TextUtils.isEmpty(sendText)){
				Toast.makeText(this, getString(R.string.FMTextCreateActivity_text_empty), Toast.LENGTH_SHORT).show();
				break;
			}
			Intent intent = new Intent(this, FMCreateResultActivity.class);
			intent.setAction("com.google.zxing.client.android.ENCODE");
			intent.putExtra("ENCODE_TYPE", "TEXT_TYPE");
			intent.putExtra("ENCODE_DATA", sendText);
			intent.putExtra("from", 45);
			startActivity(intent);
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
