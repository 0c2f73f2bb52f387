/*
 * Search screen with a text box, prefix suggestions drawn from stored history, and a cloud of hot
 * words. onCreate sizes the layout and background. It then either fetches keywords through a
 * KeywordRequestTask behind a loading dialog or goes straight to setupSearchBox, which wires the
 * text watcher that drives filterSuggestions. onResume reloads history from the history database
 * each time the screen comes back. doSearch stores new keywords and opens the price comparison
 * screen for an 8- or 13-digit code, or the search list screen for other text; a special keyword
 * instead shows a dialog of build, channel and device details.
 */
package com.albetra.feimaor.search;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.albetra.net.request.RequestTask;
import com.albetra.feimaor.FeimaorApplication;
import com.albetra.feimaor.R;
import com.albetra.feimaor.parity.FMComparePriceActivity;
import com.albetra.feimaor.util.ImageCache;
import com.albetra.feimaor.view.CloudTags;
import com.albetra.feimaor.view.LoadingDialog;
import com.albetra.feimaor.view.MessageDialog;
import com.albetra.feimaor.view.ToastUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FMSearchActivity extends Activity implements View.OnClickListener,
		AdapterView.OnItemClickListener {
	public static Handler uiHandler;
	Bitmap background;
	private Button backButton;
	private CloudTags cloudTagView;
	private Button cancelButton;
	/**
	 * Read from the application's client info when the instance is constructed, so the application
	 * must already be set up by then.
	 */
	float density = FeimaorApplication.getInstance().getClientInfo().getDisplayMetrics().density;
	/**
	 * History strings loaded in onResume; filterSuggestions and doSearch read this list.
	 */
	List history;
	private List hotWords;
	private String keyword;
	boolean loadingHistory = false;
	LoadingDialog loadingDialog;
	private BroadcastReceiver networkReceiver;
	private boolean pendingSearch = false;
	EditText searchBox;
	private Button searchButton;
	ListView suggestList;
	/**
	 * Created in setupSearchBox; filterSuggestions clears and refills it, and onItemClick indexes
	 * into it by the tapped position.
	 */
	List suggestions;
	RequestTask keywordTask;

	/**
	 * Returns result code 0 with an empty Intent, finishes through the application, then sets the
	 * fade and hold exit animations.
	 */
	private void closeSearch() {
		String text = searchBox != null ? searchBox.getText().toString() : "";
		setResult(0, new Intent());
		FeimaorApplication.getInstance().finishActivity(this);
		overridePendingTransition(R.anim.fade, R.anim.hold);
	}

	/**
	 * Sets loadingHistory and shows a loading dialog with a dismiss listener before requesting
	 * "keyword" with no parameters.
	 */
	final void fetchKeywords() {
		this.loadingHistory = true;
		this.loadingDialog = new LoadingDialog(this);
		this.loadingDialog.show();
		this.loadingDialog
				.setOnDismissListener(new SearchDismissListener(this));
		this.keywordTask = new KeywordRequestTask(this, this,
				FeimaorApplication.getInstance().getOpCodeA(),
				FeimaorApplication.getInstance().getClientInfo());
		this.keywordTask.request("keyword", null, null, false);
	}

	// 按输入的前缀从搜索历史中筛选提示项
	void filterSuggestions(String text) {
		// The list is rebuilt from scratch on each call, and an item is kept when it equals the
		// text or starts with it. For text "ab" and history ["abc", "ab", "xab"], "abc" and "ab"
		// are kept and "xab" is not.
		this.suggestions.clear();
		if (!TextUtils.isEmpty(text) && this.history != null
				&& this.history.size() != 0) {
			for (int i = 0; i < this.history.size(); i++) {
				String item = (String) this.history.get(i);
				if (text.length() == item.length()) {
					if (text.equals(item)) {
						this.suggestions.add(item);
					}
				} else if (text.length() < item.length()
						&& text.equals(item.substring(0, text.length()))) {
					this.suggestions.add(item);
				}
			}
			if (this.suggestions.size() > 0) {
				// 0 is View.VISIBLE and 8 is View.GONE; a fresh adapter is set each time matches
				// are found.
				this.suggestList.setVisibility(0);
				this.suggestList.setAdapter(new SuggestionAdapter(this, this,
						this.suggestions));
				return;
			}
			this.suggestList.setVisibility(8);
			return;
		}
		// Empty text or an empty or missing history hides the list.
		this.suggestList.setVisibility(8);
	}

	private void doSearch(String keyword) {
		// Empty input only shows a toast; any other text is compared with the special strings
		// before a normal search.
		if (keyword.length() > 0) {
			if (keyword.equals(getString(R.string.FMSearchActivity_create_bug))) {
				"123".substring(0, 10);
			} else if (keyword
					.equals(getString(R.string.FMSearchActivity_show_msg))) {
				// 展示版本、渠道及设备信息
				String build;
				String chid;
				String imei;
				String udid;
				build  = "";
				// The build line is added only when a build number exists, as version, a dot and
				// build number; for example, version 2.1 with build 305 gives 2.1.305.
				String buildNum = FeimaorApplication.getInstance().getClientInfo().getBuildNumber();
				if (!TextUtils.isEmpty(buildNum)) {
					String version = FeimaorApplication.getInstance().getClientInfo().getVersion() + "."
							+ buildNum;
					build = getString(R.string.FMSearchActivity_build)
							+ version + "\n";
				}
				// A missing channel id is shown as the R.string.wu text.
				chid = FeimaorApplication.getInstance().getChannelId();
				if (TextUtils.isEmpty(chid)) {
					chid = getString(R.string.wu);
				}
				build = build + getString(R.string.FMSearchActivity_chid) + chid
						+ "\n";
				String net = getString(R.string.FMSearchActivity_network);
				net = net + getString(R.string.FMSearchActivity_wai);
				build = build + net;
				build = build + "\n";
				if (FeimaorApplication.getInstance().getClientInfo() != null) {
					imei = FeimaorApplication.getInstance().getClientInfo().getImei();
					if (!TextUtils.isEmpty(imei)) {
						build = build
								+ getString(R.string.FMSearchActivity_imei)
								+ imei + "\n";
					}
					udid = FeimaorApplication.getInstance().getClientInfo().getUdid();
					if (!TextUtils.isEmpty(udid)) {
						// Only the part before the first ';' is shown, so "abc;def" becomes "abc";
						// without a ';' the whole value is kept.
						int udidIndex = udid.indexOf(";");
						if (udidIndex >= 0 && udidIndex < udid.length()) {
							udid = udid.substring(0, udidIndex);
						} 
						build = build
								+ getString(R.string.FMSearchActivity_udid)
								+ udid;
					}
				}
				MessageDialog mDialog = new MessageDialog(FMSearchActivity.this);
				mDialog.setMessage(build);
				mDialog.setPositiveButton(getString(R.string.ok), null);
				mDialog.show();
			} else {
				// Keywords already in history are not inserted again, and each write is bracketed
				// by its own open and close.
				if (!this.history.contains(keyword)) {
					FeimaorApplication.getInstance().getHistoryDatabase().open();
					FeimaorApplication.getInstance().getHistoryDatabase()
							.insert("search", keyword);
					FeimaorApplication.getInstance().getHistoryDatabase().close();
				}
				this.searchBox.setText(keyword);
				this.searchBox.setSelection(keyword.length());
				// matches() needs the whole text to fit, so only exactly 8 or exactly 13 digits
				// count as a barcode: "69012345" goes to price comparison and "123456789" goes to
				// the search list.
				String regex = "(\\d{8})|(\\d{13})$";
				Pattern p = Pattern
						.compile(regex);
				Matcher m = p.matcher(keyword);
				boolean barcode = m.matches();
				if (barcode) {
					Intent i = new Intent(this, FMComparePriceActivity.class);
					i.putExtra("barcode", keyword);
					i.putExtra("from",
							15);
					startActivity(i);
				} else {
					Intent i = new Intent(this, FMSearchListActivity.class);
					i.putExtra("searchText", keyword);
					startActivity(i);
				}
			}
		} else {
			ToastUtil.makeText(this, getString(R.string.FMSearchActivity_input), 0).show();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// If the application already holds hot words, no request is made. Otherwise the keyword
		// manager is opened if needed, and fetchKeywords runs when needsRefresh is true or
		// isLoaded is false, the latter being marked loaded first. Only a manager that is loaded
		// and needs no refresh goes straight to setupSearchBox.
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);		
		setContentView(R.layout.search);
		FeimaorApplication.getInstance().addActivity(this);
		
		RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.main);
		int mainLayoutWidth = FeimaorApplication.getInstance().getScreenWidth();
		int mainLayoutHeight = FeimaorApplication.getInstance().getScreenHeight();
		RelativeLayout.LayoutParams mainLayoutParams = new RelativeLayout.LayoutParams(mainLayoutWidth, mainLayoutHeight);
		mainLayout.setLayoutParams(mainLayoutParams);
		
		// 加载背景图片
		final ImageCache imgLoader = FeimaorApplication.getInstance().getImageCache();
		int screenWidth = FeimaorApplication.getInstance().getScreenWidth();
		int screenHeight = FeimaorApplication.getInstance().getScreenHeight();
		
		Bitmap bgBitmap = imgLoader.getBitmap(R.drawable.home_bg,screenWidth);
		mainLayout.setBackgroundDrawable(new BitmapDrawable(bgBitmap));
		
		uiHandler = new SearchHandler(this);
		this.keyword = getIntent().getStringExtra("searchText");
		
		// A missing or empty searchText extra becomes "", so setupSearchBox can take its length.
		if (TextUtils.isEmpty(this.keyword)) {
			this.keyword = "";
		}
		this.backButton = (Button) findViewById(R.id.back);
		this.cancelButton = (Button) findViewById(R.id.cancle);
		this.searchButton = (Button) findViewById(R.id.search);
		this.backButton.setOnClickListener(this);
		this.cancelButton.setOnClickListener(this);
		this.searchButton.setOnClickListener(this);
		this.suggestList = (ListView) findViewById(R.id.list);
		this.searchBox = (EditText) findViewById(R.id.editBox);
		if (FeimaorApplication.getInstance().getHotWords().size() <= 0) {
			if (!FeimaorApplication.getInstance().getKeywordManager().isOpen()) {
				FeimaorApplication.getInstance().getKeywordManager().open();
			}
			if (FeimaorApplication.getInstance().getKeywordManager().needsRefresh()) {
				fetchKeywords();
			} else if (!FeimaorApplication.getInstance().getKeywordManager().isLoaded()) {
				FeimaorApplication.getInstance().getKeywordManager().markLoaded();
				fetchKeywords();
			} else {
				setupSearchBox();
			}
		} else {
			setupSearchBox();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		FeimaorApplication.getInstance().getImageCache().recycle(R.drawable.home_bg);
		// background is recycled only when it is non-null and not already recycled.
		if (this.background != null && !this.background.isRecycled()) {
			this.background.recycle();
			this.background = null;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			closeSearch();
			return true;
		default:
			return super.onKeyDown(keyCode, event);
		}
	}

	public void onClick(View sender) {
		String searchText;
		// Back, cancel and search are tested before the TextView check, because Button is a
		// subclass of TextView and would otherwise be caught there.
		if (sender == this.backButton) {
			closeSearch();
		} else if (sender == this.cancelButton || sender == this.searchButton) {
			if (this.searchBox != null) {
				doSearch(this.searchBox.getText().toString());
			}
		} else if (sender instanceof TextView) {
			// Any other TextView sender puts its text into the box and searches with it; empty
			// text is ignored.
			searchText = ((TextView) sender).getText().toString();
			if (!TextUtils.isEmpty(searchText)) {
				if (this.searchBox != null) {
					this.searchBox.setText(searchText);
				}
				doSearch(searchText);
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Suggestions are hidden on pause, so they are not left open over the screen when it
		// returns.
		this.suggestList.setVisibility(8);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// History is reloaded on every resume, so keywords inserted by doSearch appear when the
		// user comes back.
		List historyList = new ArrayList();
		FeimaorApplication.getInstance().getHistoryDatabase().open();
		Cursor cursor = FeimaorApplication.getInstance().getHistoryDatabase().query("search");
		if (cursor != null) {
			for (int i = 0; i < cursor.getCount(); i++) {
				// Each row's "data" column becomes one history entry, in cursor order.
				cursor.moveToPosition(i);
				historyList.add(cursor.getString(cursor.getColumnIndex("data")));
			}
			cursor.close();
		}
		FeimaorApplication.getInstance().getHistoryDatabase().close();
		this.history = historyList;
	}

	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// position indexes the suggestions list that filterSuggestions last gave to this list's
		// adapter.
		doSearch((String) this.suggestions.get(position));
	}

	private void setupSearchBox() {
		// The starting keyword is set, with the caret at its end, before the text watcher is
		// added, so it does not trigger filterSuggestions. suggestions is created first, since the
		// watcher leads to that method.
		this.searchBox.setText(this.keyword);
		this.searchBox.setSelection(this.keyword.length());
		this.suggestList.setOnItemClickListener(this);
		this.suggestions = new ArrayList();
		this.searchBox.addTextChangedListener(new SearchTextWatcher(this));
		this.hotWords = FeimaorApplication.getInstance().getHotWords();
		this.cloudTagView = (CloudTags) findViewById(R.id.cloudTags);
		this.cloudTagView.setDuration(800L);
		this.cloudTagView.setOnItemClickListener(this);
		this.cloudTagView.setTags(this.hotWords);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The receiver is registered in onStart and unregistered in onStop, keeping the pair
		// balanced. It listens only for the "com.albetra.feimaor" action.
		IntentFilter filter = new IntentFilter();

		filter.addAction("com.albetra.feimaor");
		// A new receiver is created on each start, and onStop unregisters that same instance.
		this.networkReceiver = new SearchNetworkReceiver(this);
		registerReceiver(this.networkReceiver, filter);
	}

	@Override
	protected void onStop() {
		super.onStop();
		unregisterReceiver(this.networkReceiver);
	}
}
