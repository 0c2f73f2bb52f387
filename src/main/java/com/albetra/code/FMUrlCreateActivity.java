/*
 * Takes a web address, checks its format, and sends it wrapped as "URL:...;" to
 * FMCreateResultActivity for encoding.
 */
package com.albetra.code;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import com.albetra.FmTmApplication;
import com.albetra.R;
import com.albetra.util.TextVerifyUtil;

public class FMUrlCreateActivity extends ComposeActivity {
	private EditText edit;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.url_create);
		edit = (EditText)this.findViewById(R.id.edit);
		edit.append("http://");
		setMiddleView(FmTmApplication.getInstance().getMiddleTextInActionBar("网址"));
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Both the empty and the invalid cases break out of the switch and return true, so the
		// menu event is consumed either way.
		switch (item.getItemId()) {
		case R.id.generate:
			String url = edit.getText().toString();
			if(TextUtils.isEmpty(url)){
				Toast.makeText(this, getString(R.string.FMUrlCreateActivity_text_empty), Toast.LENGTH_SHORT).show();
				break;
			}
			if(TextVerifyUtil.isURL(url)){
				Intent intent = new Intent(this, FMCreateResultActivity.class);
				intent.setAction("com.google.zxing.client.android.ENCODE");
				intent.putExtra("ENCODE_TYPE", "TEXT_TYPE");
				url = "URL:"+url+";";
				intent.putExtra("ENCODE_DATA", url);
				intent.putExtra("from", 46);
				startActivity(intent);
				break;
			}else{
				Toast.makeText(this, getString(R.string.FMUrlCreateActivity_text_error), Toast.LENGTH_SHORT).show();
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
	public void changeSkin() {
		
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
