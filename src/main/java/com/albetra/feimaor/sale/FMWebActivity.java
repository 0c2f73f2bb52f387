/*
 * Shows a web page in a WebView, taking the title and URL from the launching intent. A loading
 * dialog is shown before the load starts, and PageClient receives the activity. The back button,
 * through WebBackListener, and the back key both remove the activity through the application.
 */
package com.albetra.feimaor.sale;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.albetra.feimaor.FeimaorApplication;
import com.albetra.feimaor.R;
import com.albetra.feimaor.view.LoadingDialog;

public class FMWebActivity extends Activity {
	private String title;
	private String url;
	LoadingDialog loadingDialog;
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web);
		FeimaorApplication.getInstance().addActivity(this);
		Intent intent = getIntent();

		title = intent.getStringExtra("title");
		url = intent.getStringExtra("url");
		TextView mTitle = (TextView) findViewById(R.id.title);
		mTitle.setText(title);
		Button mBack = (Button) findViewById(R.id.back);
		mBack.setOnClickListener(new WebBackListener(this));
		loadingDialog = new LoadingDialog(this);
		loadingDialog.show();
		loadingDialog.setOnDismissListener(new WebDismissListener(this));
		WebView webView = (WebView) findViewById(R.id.webview);
		// SINGLE_COLUMN lays the page content out in one column to fit the view width.
		webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		webView.setWebViewClient(new PageClient(this));
		webView.loadUrl(url);
		webView.requestFocus();
	}

	/**
	 * Package-private and static, so that listeners in this package can close the activity.
	 */
	static void closeActivity(FMWebActivity activity) {
		FeimaorApplication.getInstance().removeActivity(activity);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is consumed by returning true, so WebView history is not used for going
		// back.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			FeimaorApplication.getInstance().removeActivity(this);
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}
}
