/*
 * Shows the goods matching a search text in a pull-to-refresh list, or, when the text is a
 * 13-digit number, saves it to barcode history and looks it up as a barcode instead. Pages of 25
 * are requested through a request queue owned by this activity. Request callbacks never touch
 * views directly: they post numbered messages to a Handler, which ends refresh animations, parses
 * the JSON into goodEntities and switches between the list and the empty layouts. Pull gestures
 * start a GetDataTask, which either requests the page or reports that the list has ended.
 * pageIndex, total and maxPage are shared by all these paths and must stay consistent with
 * goodEntities.
 */
package com.albetra.home;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.android.Mobi.fmutils.FMutils;
import com.android.Mobi.fmutils.FMutilsError;
import com.android.Mobi.fmutils.Listener;
import com.android.Mobi.fmutils.RequestQueue;
import com.android.Mobi.fmutils.cache.SelfImageoader;
import com.android.Mobi.fmutils.image.NetworkImageView;
import com.android.Mobi.fmutils.request.ByteJsonRequest;
import com.android.Mobi.fmutils.request.JsonObjectRequest;
import com.android.Mobi.fmutils.toolbox.ImageLoader;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.albetra.BaseActionBarActivity;
import com.albetra.FmTmApplication;
import com.albetra.R;
import com.albetra.entity.BaseEntity;
import com.albetra.entity.FMComparePriceEntity;
import com.albetra.entity.FMHistoryBarcodeEntity;
import com.albetra.entity.Location;
import com.albetra.entity.SearchGoodEntity;
import com.albetra.entity.SearchGoodListEntity;
import com.albetra.mine.history.FMHistoryBarcodeManager;
import com.albetra.parity.FMComparePriceActivity;
import com.albetra.util.FMStatisticsManager;
import com.albetra.util.TextVerifyUtil;
import com.albetra.view.CustomDialog;
import com.albetra.view.ProgressDialog;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用于展示搜索结果
 * 
 * 
 */
public class SearchResultActivity extends BaseActionBarActivity {
	private final String TAG = "SearchResultActivity";

	/**
	 * Assigned in initHandler. Callbacks, the touch listener and GetDataTask reach the UI through
	 * it by message number: 1 request failed, 2 response body, 3 no more pages, 4 stop refresh
	 * animations, 5 rating dialog.
	 */
	public static Handler handler;

	private ProgressDialog dialog;

	private SearchGoodAdapter adapter;

	private PullToRefreshListView pullToRefreshListView;
	private PullToRefreshScrollView pullToRefreshScrollView;
	/**
	 * Latest pull task, kept so that a drag during a refresh can cancel it.
	 */
	private GetDataTask task;
	/**
	 * Footer marking the end of the results. It is attached at most once, which the footer-count
	 * checks rely on.
	 */
	private View endView;

	private RequestQueue mQueue;
	private ImageLoader loader;

	private String text;
	/**
	 * Total matching goods from the page 0 response; the list is complete when goodEntities
	 * reaches this size.
	 */
	private int total = 0;
	/**
	 * Time of the last successful parse, shown in the pull-down label; null until the first
	 * success.
	 */
	private String lastUpdate = null;
	/**
	 * Page being requested or last loaded. It is set before each request and stepped back on
	 * failure, so the next pull-up asks for the same page again.
	 */
	private int pageIndex = 0;
	/**
	 * Starts with results cached by the application so rows show before page 0 arrives; page 0's
	 * response clears and replaces them.
	 */
	private List<SearchGoodEntity> goodEntities = new ArrayList<>();

	// 联网但无结果时布局
	private LinearLayout onlineEmpty;
	// 无网络时布局
	private LinearLayout offlineEmpty;
	private ListView listView;
	/**
	 * Page count derived from total; stays -1 until a page 0 response has been rendered.
	 */
	private int maxPage = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_result);
		// A recreated activity repeats the same search, because text is read back from the saved
		// state.
		if (savedInstanceState != null) {
			text = savedInstanceState.getString("text");
		} else {
			text = getIntent().getStringExtra("text");
		}
		
		setMiddleView(FmTmApplication.getInstance().getMiddleTextInActionBar(text));
		
		dialog = new ProgressDialog(this);
		mQueue = FMutils.newRequestQueue(this);
		loader = new SelfImageoader(mQueue, FmTmApplication.getInstance().getBitmapImageCache());

		List<SearchGoodEntity> goodEntitiesPage0 = FmTmApplication.getInstance().getSearchGoods();
		if (goodEntitiesPage0 != null && goodEntitiesPage0.size() > 0) {
			goodEntities.addAll(goodEntitiesPage0);
		}

		adapter = new SearchGoodAdapter();
		initView();
		initHandler();

		// 条形码查询
		if (TextVerifyUtil.isNumber(text) && text.length() == 13) {
			String fileName = FmTmApplication.getInstance().getFMUtil().getMD5Str(text);

			FMHistoryBarcodeManager historyBarcodeManager = new FMHistoryBarcodeManager();
			FMHistoryBarcodeEntity entity = new FMHistoryBarcodeEntity(0, text, "", "", fileName, historyBarcodeManager.getCurTime(), -1,
					"", "", "", "");
			historyBarcodeManager.insertRecord(entity);

			barcodeHttpPost();
		} else {
			// Any other text starts the paged search; pageIndex is still 0 here.
			httpPost();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("total", total);
		outState.putString("text", text);
	}

	private void initView() {
		pullToRefreshListView = (PullToRefreshListView) findViewById(R.id.list_search);
		// Inflated once without a parent, so the same instance can be added to and removed from
		// the list footer repeatedly.
		endView = LayoutInflater.from(this).inflate(R.layout.view_end, null);
		listView = pullToRefreshListView.getRefreshableView();

		pullToRefreshScrollView = (PullToRefreshScrollView) findViewById(R.id.pull_refresh_scrollview_search);
		// The scroll view is visible only with the empty layouts; pulling it re-requests page 0.
		pullToRefreshScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
				// A new task is built for each pull, because an AsyncTask can be executed only
				// once.
				task = new GetDataTask();
				task.execute(0, 122);// 122 代表手动下拉刷新 ；121 代表手动上拉加载
			}

		});
		pullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// The list already carries one footer, so a count above one means endView is
				// attached. It is removed because a pull-down starts again from page 0.
				if (listView.getFooterViewsCount() > 1) {
					listView.removeFooterView(endView);
				}

				if (!TextUtils.isEmpty(lastUpdate)) {
					pullToRefreshListView.getLoadingLayoutProxy().setLastUpdatedLabel(SearchResultActivity.this.getString(R.string.last_update) + lastUpdate);
				}

				task = new GetDataTask();
				task.execute(0, 122);
				
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				task = new GetDataTask();
				// Asks for the next page; GetDataTask checks it against maxPage before pageIndex
				// changes.
				task.execute(pageIndex + 1, 121);
				
			}
		});
		pullToRefreshListView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Any drag cancels queued requests tagged with the activity name. If a refresh is
				// running, message 4 ends its animation and the pending task is cancelled.
				// Returning false leaves the event to the list's own scrolling and pull handling.
				switch (event.getAction()) {
				case MotionEvent.ACTION_MOVE:
					if (pullToRefreshListView.isRefreshing()) {
						handler.sendEmptyMessage(4);

						if (task != null) {
							task.cancel(true);
						}
					}

					mQueue.cancelAll("SearchResultActivity");
					break;
				default:
					break;
				}

				return false;
			}
		});
		pullToRefreshListView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				// The click position is one ahead of the goodEntities index, so row 1 opens entry
				// 0. Goods are opened by id here, while the barcode path passes the barcode.
				SearchGoodEntity entity = goodEntities.get(position - 1);

				Intent intent = new Intent(SearchResultActivity.this, FMComparePriceActivity.class);
				intent.putExtra("goodsId", entity.getGoodsId());
				startActivity(intent);
			}
		});

		onlineEmpty = (LinearLayout) findViewById(R.id.llayout_online_empty);
		offlineEmpty = (LinearLayout) findViewById(R.id.llayout_offline_empty);
		onlineEmpty.setVisibility(View.GONE);
		offlineEmpty.setVisibility(View.GONE);

	}

	/**
	 * Messages are handled on the thread that builds this Handler, so all view changes below
	 * happen there and not in request callbacks.
	 */
	private void initHandler() {
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				// Message 1 comes from an httpPost error. It rolls the page back: a failed pull-up
				// for page 2 returns pageIndex to 1.
				case 1:
					if (dialog.isShowing()) {
						dialog.dismiss();
					}
					if (pullToRefreshScrollView.isRefreshing()) {
						pullToRefreshScrollView.onRefreshComplete();
					}
					if (pullToRefreshListView.isRefreshing()) {
						pullToRefreshListView.onRefreshComplete();
					}

					// Only network state NETWORK_ON produces the fetch-failed message. Every other state
					// gets the offline-mode message.
					if (FmTmApplication.getInstance().getNetworkState() == FmTmApplication.NETWORK_ON) {
						// 在线模式
						Toast.makeText(SearchResultActivity.this, SearchResultActivity.this.getString(R.string.get_data_fail), Toast.LENGTH_SHORT)
								.show();
					} else {
						Toast.makeText(SearchResultActivity.this, SearchResultActivity.this.getString(R.string.home_offline_mode), Toast.LENGTH_SHORT).show();
					}
					if (pageIndex > 0) {
						pageIndex--;
					}
					break;
				// Message 2 carries the response body as a string, posted by httpPost on success.
				case 2:
					if (dialog.isShowing()) {
						dialog.dismiss();
					}
					if (pullToRefreshScrollView.isRefreshing()) {
						pullToRefreshScrollView.onRefreshComplete();
					}
					if (pullToRefreshListView.isRefreshing()) {
						pullToRefreshListView.onRefreshComplete();
					}
					
					String jsonStr = (String) msg.obj;

					if (parseJsonStr(jsonStr)) {
						lastUpdate = DateFormat.getDateTimeInstance().format(new Date());
					} else {
						// On failure, page 0 swaps in the online empty layout; later pages keep
						// the rows already shown and roll back the index.
						if (pageIndex == 0) {
							showEmptyLayout(true);
						}

						if (pageIndex > 0) {
							pageIndex--;
						}
					}
					break;
				case 3:
					// Message 3 carries the gesture code (121 or 122) that GetDataTask received
					// for a page beyond maxPage.
					int type = (Integer) msg.obj;

					if (type == 122) {
						Toast.makeText(SearchResultActivity.this, SearchResultActivity.this.getString(R.string.refresh_complete), Toast.LENGTH_SHORT)
								.show();
					} else if (type == 121) {
						Toast.makeText(SearchResultActivity.this, SearchResultActivity.this.getString(R.string.load_to_last_page), Toast.LENGTH_SHORT)
								.show();

						// Dropping pull-up mode stops further load-more attempts. The next
						// successful response resets the mode to BOTH in showMainLayout.
						pullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
					}

					if (pullToRefreshListView.isRefreshing()) {
						pullToRefreshListView.onRefreshComplete();
					}

					if (pullToRefreshScrollView.isRefreshing()) {
						pullToRefreshScrollView.onRefreshComplete();
					}

					if (listView.getFooterViewsCount() < 2) {
						listView.addFooterView(endView, null, false);
					}

					break;
				// Message 4 comes from the touch listener when a drag interrupts a refresh.
				case 4:
					if (pullToRefreshScrollView.isRefreshing()) {
						pullToRefreshScrollView.onRefreshComplete();
					}
					if (pullToRefreshListView.isRefreshing()) {
						pullToRefreshListView.onRefreshComplete();
					}
					break;
				// Message 5 shows the rating dialog at once if the activity has resumed at least
				// once. Otherwise the dialog waits for onResume through showComment.
				case 5:
					if (hasOnResume) {
						FmTmApplication.getInstance().softwareCommentDialog(SearchResultActivity.this);
					} else {
						showComment = true;
					}

					break;
				}
				super.handleMessage(msg);
			}
		};
	}

	private boolean showComment = false;
	private boolean hasOnResume = false;

	@Override
	protected void onResume() {
		super.onResume();
		// Counts a search on every resume, not only the first.
		FMStatisticsManager.getInstance().setSearchTimes();
		if (!hasOnResume) {
			hasOnResume = true;
		}

		if (showComment) {
			showComment = false;
			FmTmApplication.getInstance().softwareCommentDialog(SearchResultActivity.this);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the queue this activity created in onCreate.
		mQueue.stop();
	}

	/**
	 * Returns true only when the body is non-empty, resCode is 0, resContent is present and
	 * totalGoods is above zero. A valid response with no goods is still rendered by showMainLayout
	 * before the count is checked.
	 */
	private boolean parseJsonStr(String str) {
		boolean hasContent = false;

		if (!TextUtils.isEmpty(str)) {

			BaseEntity<SearchGoodListEntity> baseEntity = JSON.parseObject(str, new TypeReference<BaseEntity<SearchGoodListEntity>>() {
			});

			if (baseEntity != null && baseEntity.getResCode() == 0 && baseEntity.getResContent() != null) {

				SearchGoodListEntity searchGoodListEntity = baseEntity.getResContent();

				showMainLayout(searchGoodListEntity);

				// No goods found counts as no content, so page 0 shows the online empty layout.
				hasContent = searchGoodListEntity.getTotalGoods() > 0;
			}
		}

		return hasContent;
	}

	/**
	 * Shows the list and hides the scroll view. Page 0 resets goodEntities, total, maxPage and the
	 * title, and every page appends its rows. Example with total 30: page 0 adds 25 rows and page
	 * 1 adds 5. The size then equals total, so pull-up is turned off and endView is attached.
	 */
	private void showMainLayout(SearchGoodListEntity searchGoodListEntity) {
		pullToRefreshListView.setVisibility(View.VISIBLE);
		pullToRefreshScrollView.setVisibility(View.GONE);
		pullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);

		if (pageIndex == 0) {
			goodEntities.clear();

			total = searchGoodListEntity.getTotalGoods();
			maxPage = (int) Math.ceil(total / 25.0);// 每页25条，计算最大页，从0开始

			setMiddleView(FmTmApplication.getInstance().getMiddleTextInActionBar(String.format(getString(R.string.search_goods), total)));
		}

		List<SearchGoodEntity> searchGoodEntities = searchGoodListEntity.getSearchList();

		if (searchGoodEntities != null && searchGoodEntities.size() > 0) {
			goodEntities.addAll(searchGoodEntities);
			adapter.notifyDataSetChanged();

			if (goodEntities.size() == total) {
				pullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);

				if (listView.getFooterViewsCount() < 2) {
					listView.addFooterView(endView, null, false);
				}
			}
		}

	}

	/**
	 * Hides the list and shows the scroll view holding the chosen empty layout; pulling that view
	 * still reloads page 0 through its refresh listener.
	 */
	private void showEmptyLayout(boolean isOnline) {
		pullToRefreshListView.setVisibility(View.GONE);
		pullToRefreshScrollView.setVisibility(View.VISIBLE);

		if (isOnline) {
			onlineEmpty.setVisibility(View.VISIBLE);
			offlineEmpty.setVisibility(View.GONE);
		} else {
			onlineEmpty.setVisibility(View.GONE);
			offlineEmpty.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void changeSkin() {
		
	}

	private void httpPost() {
		// JSONObject.quote escapes the text into a JSON string literal, so quotes in the query
		// keep the body valid. pageIndex is read at call time, so callers must set it first.
		String content = "{\"searchName\":" + JSONObject.quote(text) + ",\"pageIndex\":" + pageIndex + "}";

		// Dismissing the progress dialog, whether by the user or by the handler, cancels requests
		// tagged "search".
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				mQueue.cancelAll("search");
			}
		});

		ByteJsonRequest request = new ByteJsonRequest(this, "search", content, FmTmApplication.getInstance().getFMUtil(), 100,
				new Listener<JSONObject>() {
					@Override
					public void onPreExecute() {
						super.onPreExecute();

						// The progress dialog appears only for requests not started by a pull
						// gesture, since those already show their own refresh indicator.
						if (!dialog.isShowing() && pullToRefreshListView.getState() != PullToRefreshBase.State.REFRESHING
								&& pullToRefreshScrollView.getState() != PullToRefreshBase.State.REFRESHING) {
							dialog.show();
						}
					}

					@Override
					public void onSuccess(JSONObject obj) {
						// Callbacks only post messages; parsing and view updates happen in the
						// handler.
						handler.obtainMessage(2, obj.toString()).sendToTarget();
					}

					@Override
					public void onError(FMutilsError error) {
						super.onError(error);
						handler.sendEmptyMessage(1);
					}
				});
		request.setTag("search");
		request.setForceUpdate(true);
		mQueue.add(request);
	}

	/**
	 * 条形码提交
	 */
	private void barcodeHttpPost() {
		FMStatisticsManager.getInstance().setBarcodeTimes();
		// The session field carries the encrypted barcode. The digits are placed directly in the
		// body, which is safe to do only because this path runs for numeric text.
		String session = FmTmApplication.getInstance().getFMUtil().doEncrypt(text);
		Location location = FmTmApplication.getInstance().getLocation();
		if (location != null) {
			location.getLongitude();
			location.getLatitude();
		}
		String json = "{" + "\"barcode\":\"" + text + "\"," + "\"session\":\"" + session + "\"}";
		JsonObjectRequest request = new JsonObjectRequest(this, "barcode", json, FmTmApplication.getInstance().getFMUtil(),
				new Listener<JSONObject>() {
					@Override
					public void onSuccess(JSONObject result) {
						mQueue.cancelAll("Input_tag");

						BaseEntity<FMComparePriceEntity> baseEntity = JSON.parseObject(result.toString(),
								new TypeReference<BaseEntity<FMComparePriceEntity>>() {
								});
						// Status 0 opens the comparison page only when content is present and not
						// flagged as an error. Status 99 shows a non-cancelable dialog whose only
						// button calls exitAll. Status 4 does nothing further, and any other
						// status opens the comparison page anyway.
						int status = baseEntity.getResCode();

						if (status == 4) {
							try {
								result.getString("errmsg");
							} catch (JSONException e) {
							}
						}

						if (status == 0) {
							SearchResultActivity.this.json = result;
							data = baseEntity.getResContent();
							if (data != null && !data.getError()) {
								startFMComparePriceActivity();
							}
						} else if (status == 4) {
						} else if (status == 99) {
							CustomDialog customDialog = new CustomDialog(SearchResultActivity.this);
							customDialog.setCancelable(false);
							customDialog.setMessage(SearchResultActivity.this.getString(R.string.client_data_error));
							customDialog.setLeftButton(getString(R.string.i_know), new CustomDialog.OnLeftClickListener() {
								@Override
								public void onClickListener() {
									Log.e("OMG", "exitall searchresult");
									FmTmApplication.getInstance().exitAll();
								}
							});
							customDialog.show();
						} else {
							startFMComparePriceActivity();
						}
					}

					@Override
					public void onError(FMutilsError error) {
						super.onError(error);
						// On error, a toast shows the offline-mode message and the user stays on
						// this screen.
						mQueue.cancelAll("Input_tag");
						Toast.makeText(SearchResultActivity.this, SearchResultActivity.this.getString(R.string.home_offline_mode), Toast.LENGTH_SHORT)
								.show();
					}
				});
		request.setTag("Input_tag");
		request.setForceUpdate(true);

		mQueue.add(request);
	}

	private FMComparePriceEntity data;
	private JSONObject json;

	/**
	 * Opens the comparison page for the barcode, then calls exit to leave this screen.
	 */
	private void startFMComparePriceActivity() {
		Intent intent = new Intent(this, FMComparePriceActivity.class);

		intent.putExtra("barcode", text);
		intent.putExtra("from", 23);

		startActivity(intent);
		exit();
	}

	private class GetDataTask extends AsyncTask<Integer, Void, String[]> {

		@Override
		protected String[] doInBackground(Integer... params) {
			// Page 0 always goes out; later pages only while the index is below maxPage, and -1
			// means no first page has arrived yet, so any index passes. With total 60, maxPage is 3
			// and pages 0 to 2 go out, while asking for page 3 posts message 3. A maxPage of 0
			// sends every later request to message 3.
			if (params[0] == 0 || (maxPage > 0 && params[0] < maxPage) || maxPage == -1) {
				// pageIndex is set here, before httpPost reads it into the request body. The
				// task's result is always null; the response arrives through the handler instead.
				pageIndex = params[0];

				httpPost();

			} else {
				handler.obtainMessage(3, params[1]).sendToTarget();
			}

			return null;
		}

	}

	/**
	 * Rows come straight from goodEntities. getItem and getItemId return fixed values, so the
	 * click listener indexes goodEntities itself.
	 */
	private class SearchGoodAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return goodEntities.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			View v = convertView;

			// Each row is inflated once and its child views are cached in a ViewHolder stored as
			// the view's tag, so recycled rows skip the lookups.
			if (v == null) {
				holder = new ViewHolder();

				v = View.inflate(SearchResultActivity.this, R.layout.item_search_hot, null);
				holder.goodPic = (NetworkImageView) v.findViewById(R.id.image_good_pic);

				holder.top = (ImageView) v.findViewById(R.id.image_top);// hide
																		// image
																		// top
				holder.goodName = (TextView) v.findViewById(R.id.text_good_name);
				holder.goodPrice = (TextView) v.findViewById(R.id.text_good_price);
				holder.score = (RatingBar) v.findViewById(R.id.rb_score);
				holder.save = (ImageView) v.findViewById(R.id.image_save);
				holder.compare = (TextView) v.findViewById(R.id.text_compare);
				holder.shopNum = (TextView) v.findViewById(R.id.text_time);

				v.setTag(holder);
			} else {
				holder = (ViewHolder) v.getTag();
			}

			SearchGoodEntity entity = goodEntities.get(position);

			// With no URL, no image load is requested and the load_fail image is set. Otherwise
			// the loading placeholder shows while loader fetches the picture.
			if (TextUtils.isEmpty(entity.getImageUrl())) {
				holder.goodPic.setImageUrl(null, loader);
				holder.goodPic.setDefaultImageResId(0);
				holder.goodPic.setDefaultImageResId(R.mipmap.load_fail);
			} else {
				holder.goodPic.setDefaultImageResId(0);
				holder.goodPic.setDefaultImageResId(R.mipmap.image_loading);
				holder.goodPic.setImageUrl(entity.getImageUrl(), loader);
			}

			holder.top.setVisibility(View.GONE);

			holder.goodName.setText(entity.getGoodsName());

			float score = 0.0f;

			// The rating averages both score and comment pairs together. Example: scores 40 and 10
			// over 10 and 5 comments give 50/15, about 3.33. The float cast keeps the fraction.
			if (entity.getTotalComment() + entity.getFeimaorTotalComment() > 0) {
				score = (float) (entity.getTotalScore() + entity.getFeimaorTotalScore()) / (entity.getTotalComment() + entity.getFeimaorTotalComment());
			}

			// With no comments, or an average of exactly zero, the rating falls back to 3 stars.
			if (score == 0.0f) {
				score = 3.0f;
			}

			holder.score.setRating(score);

			holder.goodPrice.setText(entity.getPrice());

			if (entity.getPromotion() == 1) {
				holder.save.setVisibility(View.VISIBLE);
			} else {
				holder.save.setVisibility(View.GONE);
			}

			holder.compare.setVisibility(View.GONE);

			// Taobao goods use their own count format. A shop count of zero or below shows the
			// no-shop text.
			if (entity.getShopNum() > 0) {
				String format = getString(R.string.shop_number);

				if (entity.getTaobao() == 1) {
					format = getString(R.string.taobao_shop_number);
				}

				holder.shopNum.setText(String.format(format, entity.getShopNum()));
			} else {
				holder.shopNum.setText(R.string.FMMyCollectAdapter_noShop);
			}

			return v;
		}

	}

	/**
	 * Child views of one result row, looked up once per inflated row.
	 */
	private static class ViewHolder {
		NetworkImageView goodPic;
		ImageView top;
		TextView goodName;
		RatingBar score;// 评分控件
		TextView goodPrice;
		ImageView save;// 有优惠时显示
		TextView shopNum;
		TextView compare;// 比价
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home button exits this screen; any other item is passed to the base class, and its
		// result is returned.
		boolean isFind = false;

		if (item.getItemId() == android.R.id.home) {
			isFind = true;

			exit();
		} else {
			isFind = super.onOptionsItemSelected(item);
		}

		return isFind;
	}

}
