/*
 * Menu screen that opens one of seven QR-code composer screens. onCreate registers this activity
 * as the click listener for seven layout rows, and onClick maps each row id to the activity it
 * launches. The action bar's home item calls exit().
 */
package com.albetra.code;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.Mobi.fmutils.toolbox.BitmapLoader;
import com.albetra.BaseActionBarActivity;
import com.albetra.FmTmApplication;
import com.albetra.R;

public class FMCreateTwoDimensionCodeActivity extends BaseActionBarActivity implements View.OnClickListener {

	private BitmapLoader loader;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.create_code);
		loader = FmTmApplication.getInstance().getLoader();
		// Registers with the application, as the result and clipboard screens also do.
		FmTmApplication.getInstance().addActivity(this);
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.main);
		RelativeLayout text = (RelativeLayout) findViewById(R.id.text);
		RelativeLayout url = (RelativeLayout) findViewById(R.id.url);
		RelativeLayout tel = (RelativeLayout) findViewById(R.id.tel);
		RelativeLayout msg = (RelativeLayout) findViewById(R.id.msg);
		RelativeLayout twoCode = (RelativeLayout) findViewById(R.id.twoCode);
		RelativeLayout email = (RelativeLayout) findViewById(R.id.email);
		RelativeLayout cut = (RelativeLayout) findViewById(R.id.cut);
		// All seven rows share this listener, so onClick tells them apart by view id only.
		text.setOnClickListener(this);
		url.setOnClickListener(this);
		tel.setOnClickListener(this);
		msg.setOnClickListener(this);
		twoCode.setOnClickListener(this);
		email.setOnClickListener(this);
		cut.setOnClickListener(this);
		TextView view = new TextView(this);
		super.setMiddleView(FmTmApplication.getInstance().getMiddleTextInActionBar("生成二维码"));
	}
	
	@Override
	public void changeSkin() {
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home: {
			exit();
			break;
		}
		}
		// Home calls exit() and then still falls through to the parent handler, as do all other
		// items.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View v) {
		// Ids map to screens mostly by name, except twoCode, which opens the MECARD card screen,
		// and cut, which opens the clipboard screen; an unmatched id does nothing.
		switch(v.getId()){
		case R.id.text:
			Intent text = new Intent(this, FMTextCreateActivity.class);
			startActivity(text);
		break;
		case R.id.url:
			Intent url = new Intent(this, FMUrlCreateActivity.class);
			startActivity(url);
		break;
		case R.id.tel:
			Intent tel = new Intent(this, FMTelephoneCreateActivity.class);
			startActivity(tel);
		break;
		case R.id.msg:
			Intent msg = new Intent(this, FMSmsCreateActivity.class);
			startActivity(msg);
		break;
		case R.id.twoCode:
			Intent twoCode = new Intent(this, FMCardCreateActivity.class);
			startActivity(twoCode);
		break;
		case R.id.email:
			Intent email = new Intent(this, FMEmailCreateActivity.class);
			startActivity(email);
		break;
		case R.id.cut:
			Intent cut = new Intent(this, FMClipBoardCreateActivity.class);
			startActivity(cut);
		break;
		}
		
	}

	
}
