/*
 * Runs the search screen: a search field in the action bar, a list of saved queries from a local
 * SQLite history, and up to three rows of randomly picked suggested keywords. Keywords come from
 * the application's in-memory entity or its stored keyword file. They are fetched over the network
 * when an update is due or the file cannot be loaded, and the callbacks post to a Handler that
 * reloads the file and rebuilds the rows. Submitting a query or tapping a keyword saves it unless
 * it is already stored, then opens the result screen with the text. The history list and the
 * keyword area replace each other, switched by showHistory and showKeywords.
 */
package com.albetra.home;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.Mobi.fmutils.FMutils;
import com.android.Mobi.fmutils.FMutilsError;
import com.android.Mobi.fmutils.Listener;
import com.android.Mobi.fmutils.RequestQueue;
import com.android.Mobi.fmutils.request.JsonObjectRequest;
import com.albetra.BaseActionBarActivity;
import com.albetra.FmTmApplication;
import com.albetra.R;
import com.albetra.entity.KeywordEntity;
import com.albetra.view.CustomDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONObject;

public class SearchActivity extends BaseActionBarActivity{
	/**
	 * The cursor the history adapter currently shows; it is replaced on each text change that has
	 * matches, and onDestroy closes it.
	 */
	private Cursor cursor;
	private SearchHistoryDao dao;
	private RequestQueue mQueue;
	private ListView historyListView;
	private LinearLayout keywordLayout;
	private List<String> keywords;
	private Handler handler;
	/**
	 * Message codes for the Handler: OFFLINE shows a toast, and HTTP_KEYWORD reloads the keyword
	 * file and rebuilds the rows.
	 */
	private final int OFFLINE = 0;
	private final int HTTP_KEYWORD = 1;
	/**
	 * Becomes true once the footer row has been added and never resets, so the footer is added
	 * only once; it also marks that the history list has been set up.
	 */
	private boolean hasFooterView = false;
	/**
	 * Number of keyword rows built in the current pass; initKeywordLayout resets it and stops at
	 * 3.
	 */
	private int line = 0;
	private Random random = new Random();
	private List<Integer> hasChoose = new ArrayList<Integer>();// indexes of keywords already shown
	/**
	 * Created on the first text change that has matches; later cursors are swapped into it.
	 */
	private SimpleCursorAdapter adapter = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);
		dao = new SearchHistoryDao(new SearchHistoryOpenHelper(this));
		// The queue is stopped in onDestroy.
		mQueue = FMutils.newRequestQueue(this);
		initView();
		initHandler();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Keywords are rebuilt on every resume, so a new random selection appears each time the
		// screen comes back.
		initKeywords();
	}

	@Override
	public void changeSkin() {
	}

	private void initView() {
		historyListView = (ListView) findViewById(R.id.list_history);
		historyListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Cursor item = (Cursor) parent.getItemAtPosition(position);
				// The column index is looked up on the activity's current cursor, which comes from
				// the same query shape (_id, word) as the clicked row.
				String text = item.getString(cursor.getColumnIndex("word"));
				toResult(text);
			}
		});


		keywordLayout = (LinearLayout) findViewById(R.id.llayout_keywords);
	}

	private void toResult(String text) {
		Intent intent = new Intent(this, SearchResultActivity.class);
		intent.putExtra("text", text);
		startActivity(intent);
	}

	private void initHandler() {
		handler = new Handler() {
			// The Handler is created in onCreate on the main thread, so these view changes run on
			// the UI thread even when a network callback sends the message.
			public void handleMessage(android.os.Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case OFFLINE:
					Toast.makeText(SearchActivity.this, getString(R.string.home_offline_mode), Toast.LENGTH_SHORT)
							.show();
					break;
				case HTTP_KEYWORD:
					// If loading fails, the keyword rows built earlier stay as they are.
					boolean keywordsLoaded = FmTmApplication.getInstance().getAssetsData().setKeyword();
					if (keywordsLoaded) {
						initKeywordLayout();
					}
					break;

				}
			};
		};
	}
	/**
	 * Order matters: in-memory keywords first; otherwise make sure the file exists by copying the
	 * bundled one, then fetch when an update is due and the network state is NETWORK_ON. If loading the
	 * file fails, it is deleted and fetched again.
	 */
	private void initKeywords() {
		KeywordEntity keywordEntity = FmTmApplication.getInstance().getKeywordEntity();
		// A present, non-empty keyword list skips all file and network work.
		if (null != keywordEntity && keywordEntity.getKeyword() != null && keywordEntity.getKeyword().size() != 0) {
			initKeywordLayout();
		} else {
			if (!FmTmApplication.getInstance().getAssetsData().checkKeywordsFileExists()) {
				FmTmApplication.getInstance().getAssetsData().copyKeywordsInfoFile();
			}
			if (FmTmApplication.getInstance().getAssetsData().checkKeywordsUpdate()
					&& FmTmApplication.getInstance().getNetworkState() == FmTmApplication.NETWORK_ON) {
				httpPostKeywords();
			} else {
				boolean keywordsLoaded = FmTmApplication.getInstance().getAssetsData().setKeyword();
				if (!keywordsLoaded) {
					FmTmApplication.getInstance().getAssetsData().deleteKeywordsFile();
					httpPostKeywords();
				} else {
					initKeywordLayout();
				}
			}
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cursors replaced earlier were closed when they were swapped, so only the last one needs
		// closing here.
		mQueue.stop();
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_search, menu);
		MenuItem item = menu.findItem(R.id.action_search);
		SearchView searchView = (SearchView) MenuItemCompat.getActionView(item);
		searchView.setQueryHint(getString(R.string.enter_good_name));
		// Opens the field expanded straight away instead of as an icon.
		searchView.setIconified(false);
		searchView.setIconifiedByDefault(true);
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

					public boolean onQueryTextSubmit(String query) {
						// Clearing the text fires onQueryTextChange with an empty string, which
						// brings back the keyword view.
						searchView.setQuery("", false);
						// contains ignores ASCII case, so a query saved before in another case is
						// not saved again.
						if (!dao.contains(query))
							dao.add(query);

						// a special query shows build and device information
						if (query.equals(getString(R.string.FMSearchActivity_show_msg))) {
							// The build line is added only when a build number exists, written as
							// version.build.
							String buildNumber = FmTmApplication.getInstance().getFMUtil().getBuildNumber();
							String msg = "";
							if (!TextUtils.isEmpty(buildNumber)) {
								buildNumber = FmTmApplication.getInstance().getFMUtil().getVersion() + "."
										+ buildNumber;
								msg += getString(R.string.FMSearchActivity_build) + buildNumber + "\n";
							}
							String chid = FmTmApplication.getInstance().getChid();
							if (TextUtils.isEmpty(chid)) {
								// A missing channel id is shown as a placeholder string.
								chid = getString(R.string.wu);
							}
							msg += getString(R.string.FMSearchActivity_chid) + chid + "\n";
							String versionName = getString(R.string.FMSearchActivity_network);
							// The network line depends on the FMutils.LOCALVERSION flag.
							if (FMutils.LOCALVERSION) {
								versionName += getString(R.string.FMSearchActivity_nei);
							} else {
								versionName += getString(R.string.FMSearchActivity_wai);
							}
							msg += versionName + "\n";
							if (FmTmApplication.getInstance().getFMUtil() != null) {
								String imei = FmTmApplication.getInstance().getFMUtil().getImei();
								if (!TextUtils.isEmpty(imei)) {
									msg += getString(R.string.FMSearchActivity_imei) + imei + "\n";
								}
								String udid = FmTmApplication.getInstance().getFMUtil().getUdid();
								if (!TextUtils.isEmpty(udid)) {
									// Only the part before the first ';' is shown, e.g. "abc;def"
									// gives "abc"; a udid without ';' is shown whole.
									int separatorIndex = udid.indexOf(";");
									if (separatorIndex >= 0 && separatorIndex < udid.length()) {
										udid = udid.substring(0, separatorIndex);
									}
									msg += getString(R.string.FMSearchActivity_udid) + udid;
								}
							}
							CustomDialog dialog = new CustomDialog(SearchActivity.this);
							dialog.setMessage(msg);
							dialog.setLeftButton(getString(R.string.ok), null);
							dialog.show();

						} else {
							toResult(query);
						}

						// Returning true marks the submit as handled by this listener.
						return true;
					}

					public boolean onQueryTextChange(String newText) {
						if (!TextUtils.isEmpty(newText)) {
							// Prefix match: typing "ab" finds "abc" and "abd".
							Cursor newCursor = dao.queryAll(newText);
							if (newCursor != null && newCursor.getCount() > 0) {
								cursor = newCursor;
								if (adapter == null) {
									adapter = new SimpleCursorAdapter(SearchActivity.this, R.layout.item_search_history,
											cursor, new String[] { "word" }, new int[] { R.id.tv },
											0);
									historyListView.setAdapter(adapter);
								} else {
									// swapCursor hands back the previous cursor without closing
									// it, so it is closed here, unless it is the cursor that was
									// just set.
									Cursor old = adapter.swapCursor(cursor);
									if (old != null && old != cursor) {
										old.close();
									}
								}
								if (!hasFooterView) {
									hasFooterView = true;
									// The footer uses the same row layout as history items but has
									// a fixed title_height.
									View footerView = View.inflate(SearchActivity.this, R.layout.item_search_history,
											null);
									ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getResources()
											.getDimensionPixelOffset(R.dimen.title_height));
									((TextView) footerView.findViewById(R.id.tv)).setText("清除查询历史");
									footerView.setLayoutParams(params);
									historyListView.addFooterView(footerView);
									footerView.setOnClickListener(new View.OnClickListener() {

										@Override
										public void onClick(View v) {
											// Empties the history table and switches back to the
											// keyword rows.
											dao.clear();
											showKeywords();
										}
									});
								}
								showHistory();
							} else {
								// With no matches, the unused cursor is closed. The view switches
								// to keywords only if the history list was set up earlier.
								if (newCursor != null) {
									newCursor.close();
								}
								if (hasFooterView) {
									showKeywords();
								}
							}
						} else {
							showKeywords();
						}
						// Returning false leaves the default handling of text changes to the
						// SearchView.
						return false;
					}
				});

		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		// The up button leaves through the base class's exit().
		if (item.getItemId() == android.R.id.home) {
			exit();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void httpPostKeywords() {
		// Posts to the "keyword" endpoint. On success the response JSON is written as the new
		// keyword file and the Handler is told to reload it.
		JsonObjectRequest request = new JsonObjectRequest(FMutils.PostUrlContent(SearchActivity.this,
				"keyword", FmTmApplication.getInstance().getFMUtil()), null,
				new Listener<JSONObject>() {

					public void onSuccess(JSONObject obj) {
						FmTmApplication.getInstance().getAssetsData().updateKeywordsInfoFile(obj.toString());
						handler.sendEmptyMessage(HTTP_KEYWORD);
					}


					public void onError(FMutilsError error) {
						super.onError(error);
						mQueue.cancelAll("keyword");
						// After a failure the keywords are reloaded from whatever file is already
						// stored.
						handler.sendEmptyMessage(HTTP_KEYWORD);
					}
				});
		// This tag lets onError cancel every pending keyword request at once.
		request.setTag("keyword");
		request.setForceUpdate(true);
		mQueue.add(request);
	}

	private void showHistory() {
		historyListView.setVisibility(View.VISIBLE);
		keywordLayout.setVisibility(View.GONE);
	}

	private void showKeywords() {
		historyListView.setVisibility(View.GONE);
		keywordLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * Builds a clickable label whose click saves the keyword to history like a submitted query,
	 * then opens the results.
	 */
	private TextView getKeywordText(final String text) {
		TextView tv = new TextView(this);
		// 16 sp, the same 16 that setOnelineLayout uses to estimate a label's width.
		tv.setTextSize(16);
		tv.setTextColor(getResources().getColor(R.color.black));
		tv.setText(text);
		tv.setPadding(0, 0, getResources().getDimensionPixelOffset(R.dimen.small_margin), 0);
		tv.setSingleLine(true);
		tv.setGravity(Gravity.CENTER_VERTICAL);
		tv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (!dao.contains(text))
							dao.add(text);
						toResult(text);
					}
				});
		return tv;
	}
	private LinearLayout getOnelineLayout() {
		LinearLayout row = new LinearLayout(this);
		row.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelOffset(
				R.dimen.title_height));
		row.setGravity(Gravity.CENTER_VERTICAL);
		row.setLayoutParams(lp);
		return row;
	}
	/**
	 * A full-width divider, added above each keyword row.
	 */
	private View getLine() {
		View divider = new View(SearchActivity.this);
		divider.setBackgroundColor(getResources().getColor(R.color.line));
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelOffset(
				R.dimen.divide_height));
		divider.setLayoutParams(lp);
		return divider;
	}
	// Fills one row with randomly chosen keywords until the estimated width exceeds the screen.
	private void setOnelineLayout() {
		LinearLayout row = getOnelineLayout();
		// Width starts at two small margins for the row's side padding.
		float width = getResources().getDimensionPixelOffset(R.dimen.small_margin) * 2;
		// Also stops once every keyword has been picked, so the inner loop below always has an
		// unpicked index to find.
		while (width < FmTmApplication.getInstance().getScreenWidth() && hasChoose.size() < keywords.size()) {
			int index = random.nextInt(keywords.size());
			while (hasChoose.contains(index)) {
				index = random.nextInt(keywords.size());
			}
			if (!hasChoose.contains(index)) {
				hasChoose.add(index);
				TextView keywordText = getKeywordText(keywords.get(index));
				// Estimated width is characters × 16 × density plus one margin; e.g. 4 characters
				// at density 2 adds 128 px plus the margin.
				width += keywordText.getText().toString().length() * 16 * FmTmApplication.getInstance().getDensity()
						+ getResources().getDimensionPixelOffset(R.dimen.small_margin);
				// A keyword that would overflow is still marked as chosen but not added. The loop
				// then ends, so that keyword is skipped for the rest of this pass.
				if (width < FmTmApplication.getInstance().getScreenWidth()) {
					row.addView(keywordText);
				}
			}

		}

		// The row is counted even if nothing fitted into it.
		line++;
		keywordLayout.addView(getLine());
		keywordLayout.addView(row);
	}
	private void initKeywordLayout() {
		keywords = FmTmApplication.getInstance().getKeywordEntity().getKeyword();
		// Keeps the layout's first child and removes the divider and row views left from an
		// earlier pass.
		keywordLayout.removeViews(1, keywordLayout.getChildCount() - 1);
		line = 0;
		hasChoose.clear();
		// Builds at most three rows and stops sooner if every keyword is used; e.g. five short
		// keywords may all fit in the first row.
		while (line < 3 && hasChoose.size() < keywords.size()) {
			setOnelineLayout();
		}
		showKeywords();
	}
}
