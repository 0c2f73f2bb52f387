/*
 * Builds a MECARD contact string from nine text fields and hands it to the result screen for
 * encoding. onCreate binds each field and sizes the root layout to the screen. The generate menu
 * action then reads every field and appends a tagged segment for each non-empty one. Phone, email
 * and URL entries are validated before the result screen is launched. A failed check shows a toast
 * and stops without starting anything.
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

public class FMCardCreateActivity extends ComposeActivity {

	private EditText name;
	private EditText company;
	private EditText occupation;
	private EditText companyTel;
	private EditText mobilTel;
	private EditText homeTel;
	private EditText email;
	private EditText addr;
	private EditText url;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mecard_create);
		RelativeLayout main = (RelativeLayout) findViewById(R.id.main);
		main.setLayoutParams(new RelativeLayout.LayoutParams(FmTmApplication.getInstance().getScreenWidth(),FmTmApplication.getInstance().getScreenHeight()));
		name =(EditText) findViewById(R.id.name);
		company = (EditText) findViewById(R.id.company);
		occupation = (EditText) findViewById(R.id.occupation);
		companyTel = (EditText) findViewById(R.id.companyTel);
		mobilTel = (EditText) findViewById(R.id.mobilTel);
		homeTel = (EditText) findViewById(R.id.homeTel);
		addr = (EditText) findViewById(R.id.addr);
		email = (EditText) findViewById(R.id.email);
		url = (EditText) findViewById(R.id.url);
		super.setMiddleView(FmTmApplication.getInstance().getMiddleTextInActionBar("二维码名片"));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			exit();
		break;
		case R.id.generate:
			String nameStr = name.getText().toString();
			// Name is the only required field; when it is empty this shows a toast and breaks out,
			// so control still reaches the super call at the end.
			if(TextUtils.isEmpty(nameStr)){
				Toast.makeText(this, getString(R.string.FMCardCreateActivity_name_empty), Toast.LENGTH_SHORT).show();
				break;
			}
			// Segments are appended in a fixed order: N, ORG, TIL, TEL three times, ADR, EMAIL,
			// URL, each ending in a semicolon; e.g. name "Li" and company "X" alone give
			// "MECARD:N:Li;ORG:X;".
			String result = "MECARD:N:"+nameStr+";";
			String companyStr = company.getText().toString();
			String occupationStr = occupation.getText().toString();
			String companyTelStr = companyTel.getText().toString();
			String mobilTelStr = mobilTel.getText().toString();
			String homeTelStr = homeTel.getText().toString();
			String addrStr = addr.getText().toString();
			String emailStr = email.getText().toString();
			String urlStr = url.getText().toString();
			if(!TextUtils.isEmpty(companyStr)){
				result = result + "ORG:"+companyStr+";";
			}
			if(!TextUtils.isEmpty(occupationStr)){
				result = result + "TIL:"+occupationStr+";";
			}
			if(!TextUtils.isEmpty(companyTelStr)){
				// Each of the three phone fields is checked separately with its own error message
				// and emitted as its own TEL segment, so up to three TEL entries can appear.
				if(!TextVerifyUtil.isTelephone(companyTelStr)){
					Toast.makeText(this, getString(R.string.FMCardCreateActivity_companyTel_error), Toast.LENGTH_SHORT).show();
					return true;
				}
				result = result + "TEL:"+companyTelStr+";";
			}
			if(!TextUtils.isEmpty(mobilTelStr)){
				if(!TextVerifyUtil.isTelephone(mobilTelStr)){
					Toast.makeText(this, getString(R.string.FMCardCreateActivity_mobilTel_error), Toast.LENGTH_SHORT).show();
					return true;
				}
				result = result + "TEL:"+mobilTelStr+";";
			}
			if(!TextUtils.isEmpty(homeTelStr)){
				if(!TextVerifyUtil.isTelephone(homeTelStr)){
					Toast.makeText(this, getString(R.string.FMCardCreateActivity_homeTel_error), Toast.LENGTH_SHORT).show();
					return true;
				}
				result = result + "TEL:"+homeTelStr+";";
			}
			if(!TextUtils.isEmpty(addrStr)){
				result = result + "ADR:"+addrStr+";";
			}
			if(!TextUtils.isEmpty(emailStr)){
				if(!TextVerifyUtil.isEmail(emailStr)){
					Toast.makeText(this, getString(R.string.FMCardCreateActivity_email_error), Toast.LENGTH_SHORT).show();
					return true;
				}
				result = result + "EMAIL:"+emailStr+";";
			}
			if(!TextUtils.isEmpty(urlStr)){
				if(!TextVerifyUtil.isURL(urlStr)){
					Toast.makeText(this, getString(R.string.FMCardCreateActivity_url_error), Toast.LENGTH_SHORT).show();
					return true;
				}
				result = result + "URL:"+urlStr+";";
			}
			// FMCreateResultActivity reads ENCODE_DATA and "from"; it parses the data as an email
			// message only when from is 50, so with 49 this whole string becomes the plain email
			// body there.
			Intent intent = new Intent(this, FMCreateResultActivity.class);
			intent.setAction("com.google.zxing.client.android.ENCODE");
			intent.putExtra("ENCODE_TYPE", "TEXT_TYPE");
			intent.putExtra("ENCODE_DATA", result);
			intent.putExtra("from", 49);
			startActivity(intent);
		break;
		}
		// Reached after home, after a successful launch and after the empty-name break, but not
		// after a failed field check, which returns true directly.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void changeSkin() {
	}
	
}
