/*
 * Shows the contact page from the server in a web view, with a text title in the action bar.
 * Selecting the home button closes the screen.
 */
package com.albetra.mine;

import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;

import com.albetra.BaseActionBarActivity;
import com.albetra.FmTmApplication;
import com.albetra.R;

public class ContactUsActivity extends BaseActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		setContentView(R.layout.activity_contact_us);

		WebView webView = (WebView) findViewById(R.id.page);
		webView.loadUrl("http://page.app.example/rec/contact.htm");

		// The title view is built by the application singleton from the contact_us string.
		setMiddleView(FmTmApplication.getInstance().getMiddleTextInActionBar(getString(R.string.contact_us)));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Returns true after exit, so the superclass never handles the home selection.
		case android.R.id.home:
			exit();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void changeSkin() {

	}
}
