/*
 * Shows a product's comments in four switchable lists (good, middle, bad and all), each inside its
 * own RefreshLayout, filled page by page from the "productComment" request. The shared commentType
 * picks the visible list and also the list that an arriving response is written into. pageIndex is
 * likewise one shared value, so the loading flags keep tab switches out while a refresh or paging
 * request for any list is outstanding. httpPost sends the request; page 0 rebuilds a list through
 * initLayout and init*ListData, while later pages are appended and checked by the Flush*Data
 * methods. Other code can post to the static mHandler to redraw lists, add a freshly posted
 * comment or bump vote counts, and onActivityResult appends a returned reply to its comment.
 */
package com.albetra.parity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.android.Mobi.fmutils.FMutils;
import com.android.Mobi.fmutils.FMutilsError;
import com.android.Mobi.fmutils.Listener;
import com.android.Mobi.fmutils.RequestQueue;
import com.android.Mobi.fmutils.request.JsonObjectRequest;
import com.android.Mobi.fmutils.toolbox.BitmapLoader;
import com.albetra.BaseActionBarActivity;
import com.albetra.FmTmApplication;
import com.albetra.R;
import com.albetra.entity.BaseEntity;
import com.albetra.entity.FMFrindCommentListEntity;
import com.albetra.entity.FMFrindCommentListInfoEntity;
import com.albetra.entity.SimpleReplyEntity;
import com.albetra.view.CustomCommentMenusView;
import com.albetra.view.CustomDialog;
import com.albetra.view.ProgressDialog;
import com.albetra.view.progress.AnimatedArcDrawable;
import com.albetra.view.progress.RefreshLayout;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each of the four lists keeps a parallel set of fields: ListView, RefreshLayout, adapter, loaded
 * entity, footer ProgressBar, loading flag, loaded size, footer flag and bottom-reached flag.
 */
public class FMFrindCommentActivity extends BaseActionBarActivity implements View.OnClickListener {

	/**
	 * Tab strip whose indices 0 to 3 line up with commentType values; its counters are updated
	 * through flushComment.
	 */
	private CustomCommentMenusView menusView;
	private RequestQueue mQueue;
	private int pageIndex = 0; // 页索引,自定义页索引
	private int commentType = 0; // 0:好评 1:中评 2:差评 3:全部

	private String goodsId;
	private String goodsName;
	private String imageUrl;
	private BitmapLoader loader;
	private ListView totalList;
	private RefreshLayout allRefreshLayout;
	/**
	 * The loading flags are set by pull-to-refresh and scroll paging, and cleared when a response
	 * or error arrives; while any is true, tab clicks are ignored.
	 */
	private boolean totalLoading = false;

	private FMFrindCommentAdapter totalAdapter;
	private FMFrindCommentListEntity totalData;
	private ProgressBar totalFooter;

	private ListView goodList;
	private RefreshLayout goodRefreshLayout;
	private boolean goodLoading = false;
	private FMFrindCommentAdapter goodAdapter;
	private FMFrindCommentListEntity goodData;
	private ProgressBar goodFooter;

	private boolean middleLoading = false;
	private ListView middleList;
	private RefreshLayout averageRefreshLayout;
	private FMFrindCommentAdapter middleAdapter;
	private FMFrindCommentListEntity middleData;
	private ProgressBar middleFooter;

	private boolean badLoading = false;
	private ListView badList;
	private RefreshLayout badRefreshLayout;
	private FMFrindCommentListEntity badData;
	private FMFrindCommentAdapter badAdapter;
	private ProgressBar badFooter;

	/**
	 * Loaded comment count per list; zero means the list has not been filled yet, so its tab
	 * fetches page 0, and the value also derives the next pageIndex when paging.
	 */
	private int totalCurSize = 0;
	private int goodCurSize = 0;
	private int middleCurSize = 0;
	private int badCurSize = 0;

	/**
	 * True while that list's footer ProgressBar is attached; it stops the footer being added or
	 * removed twice and is required before a scroll can request another page.
	 */
	private boolean totalFooterFlag = false;
	private boolean goodFooterFlag = false;
	private boolean middleFooterFlag = false;
	private boolean badFooterFlag = false;
	/**
	 * Start from the intent extras and rise by one for each message 5 that arrives.
	 */
	private int goodComment;// 好评次数
	private int middleComment;// 中评次数
	private int badComment;// 差评次数
	private int totalComment;// 总评论次数

	/**
	 * Static so other code can reach the live screen; ownHandler remembers this instance's handler
	 * so onDestroy only clears the static field if it still points here.
	 */
	public static Handler mHandler;
	private Handler ownHandler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.frind_comment);
		mQueue = FMutils.newRequestQueue(this);
		loader = FmTmApplication.getInstance().getLoader();
		FmTmApplication.getInstance().addActivity(this);
		LinearLayout main = (LinearLayout) findViewById(R.id.main);
		Button back = (Button) findViewById(R.id.back);
		// Message codes: 1 to 4 redraw the all, good, middle and bad lists; 5 adds a posted
		// comment; 6 records a vote.
		mHandler = ownHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					if (totalAdapter != null)
						totalAdapter.notifyDataSetChanged();
					break;
				case 2:
					if (goodAdapter != null)
						goodAdapter.notifyDataSetChanged();
					break;
				case 3:
					if (middleAdapter != null)
						middleAdapter.notifyDataSetChanged();
					break;
				case 4:
					if (badAdapter != null)
						badAdapter.notifyDataSetChanged();
					break;
				case 5:// 发评论
					// msg.obj carries the new comment as a JSONObject, and a null obj makes the
					// message a no-op; the grade then picks its bucket, e.g. 4.5 goes to good, 1.5
					// to bad, and anything from 2 up to 3 to middle.
					JSONObject obj = (JSONObject) msg.obj;
					if (obj != null) {
						FMFrindCommentListInfoEntity commentEntity = JSON.parseObject(obj.toString(),
								new TypeReference<FMFrindCommentListInfoEntity>() {
								});
						float grade = commentEntity.getGrade();
						if (grade > 3) {// 好评
							// Only the list currently on screen receives the entity; lists not
							// shown keep their data and just get their counter raised.
							if (commentType == 0) {
								if (goodData != null) {
									if (goodAdapter != null) {
										goodData.insertComment(commentEntity);
										goodAdapter.notifyDataSetChanged();
									}
								} else {
									// A list with no data yet is built from a one-item entity and
									// initialised, which also makes it the visible list.
									goodData = new FMFrindCommentListEntity(commentEntity);
									initGoodListData();
								}
							}
							goodComment++;
							menusView.flushComment(0, goodComment, totalComment + 1);
						} else if (grade < 2) {// 差评
							if (commentType == 2) {
								if (badData != null) {
									if (badAdapter != null) {
										badData.insertComment(commentEntity);
										badAdapter.notifyDataSetChanged();
									}
								} else {
									badData = new FMFrindCommentListEntity(commentEntity);
									initBadListData();
								}
							}
							badComment++;
							menusView.flushComment(2, badComment, totalComment + 1);
						} else {// 中评
							if (commentType == 1) {
								if (middleData != null) {
									if (middleAdapter != null) {
										middleData.insertComment(commentEntity);
										middleAdapter.notifyDataSetChanged();
									}
								} else {
									middleData = new FMFrindCommentListEntity(commentEntity);
									initMiddleListData();
								}
							}
							middleComment++;
							menusView.flushComment(1, middleComment, totalComment + 1);
						}
						// The all list takes every new comment, whatever its grade, but only when
						// it is the one shown.
						if (commentType == 3) {
							if (totalData != null) {
								if (totalAdapter != null) {
									totalData.insertComment(commentEntity);
									totalAdapter.notifyDataSetChanged();
								}
							} else {
								totalData = new FMFrindCommentListEntity(commentEntity);
								initTotalListData();
							}
						}
						totalComment++;
						menusView.flushComment(3, totalComment, totalComment);

					}
					break;
				case 6:
					// arg1 is the row position and arg2 the vote: 1 adds one to the good count,
					// any other value adds one to the bad count; only the shown list is touched,
					// and an out-of-range position still redraws it.
					int position = msg.arg1;
					int vote = msg.arg2;
					if (commentType == 0) {
						if (goodAdapter != null) {
							if (goodData != null) {
								if (position >= 0 && position < goodData.getCommentList().size()) {
									if (vote == 1) {
										int good = goodData.getCommentList().get(position).getGood();
										good++;
										goodData.getCommentList().get(position).setGood(good);
									} else {
										int bad = goodData.getCommentList().get(position).getBad();
										bad++;
										goodData.getCommentList().get(position).setBad(bad);
									}
								}
							}
							goodAdapter.notifyDataSetChanged();
						}
					} else if (commentType == 1) {
						if (middleAdapter != null) {
							if (middleData != null) {
								if (position >= 0 && position < middleData.getCommentList().size()) {
									if (vote == 1) {
										int good = middleData.getCommentList().get(position).getGood();
										good++;
										middleData.getCommentList().get(position).setGood(good);
									} else {
										int bad = middleData.getCommentList().get(position).getBad();
										bad++;
										middleData.getCommentList().get(position).setBad(bad);
									}
								}
							}
							middleAdapter.notifyDataSetChanged();
						}
					} else if (commentType == 2) {
						if (badAdapter != null) {
							if (badData != null) {
								if (position >= 0 && position < badData.getCommentList().size()) {
									if (vote == 1) {
										int good = badData.getCommentList().get(position).getGood();
										good++;
										badData.getCommentList().get(position).setGood(good);
									} else {
										int bad = badData.getCommentList().get(position).getBad();
										bad++;
										badData.getCommentList().get(position).setBad(bad);
									}
								}
							}
							badAdapter.notifyDataSetChanged();
						}
					} else if (commentType == 3) {
						if (totalAdapter != null) {
							if (totalData != null) {
								if (position >= 0 && position < totalData.getCommentList().size()) {
									if (vote == 1) {
										int good = totalData.getCommentList().get(position).getGood();
										good++;
										totalData.getCommentList().get(position).setGood(good);
									} else {
										int bad = totalData.getCommentList().get(position).getBad();
										bad++;
										totalData.getCommentList().get(position).setBad(bad);
									}
								}
							}
							totalAdapter.notifyDataSetChanged();
						}
					}
					break;
				default:
					break;
				}
				super.handleMessage(msg);
			}
		};
		// Goods details for requests and the comment screen, plus the three counts the tab strip
		// starts with.
		Intent intent = getIntent();
		goodsId = intent.getStringExtra("goodsId");
		goodsName = intent.getStringExtra("goodsName");
		imageUrl = intent.getStringExtra("imageUrl");
		goodComment = intent.getIntExtra("goodComment", 0);
		badComment = intent.getIntExtra("badComment", 0);
		totalComment = intent.getIntExtra("totalComment", 0);
		// Middle count is derived, e.g. total 10, good 6 and bad 1 give middle 3.
		middleComment = totalComment - goodComment - badComment;
		// With no good comments the screen opens on the all tab instead of the good tab.
		if(goodComment == 0)
			commentType = 3;
		// Labels and counts are added in good, middle, bad, all order so their indices match
		// commentType.
		List<String> texts = new ArrayList<String>();
		List<String> counts = new ArrayList<String>();
		texts.add(getString(R.string.FMFrindCommentActivity_goodcomment));
		texts.add(getString(R.string.FMComparePriceActivity_middlecomment));
		texts.add(getString(R.string.FMComparePriceActivity_badcomment));
		texts.add(getString(R.string.FMComparePriceActivity_totalcomment));
		counts.add(goodComment + "");
		counts.add(middleComment + "");
		counts.add(badComment + "");
		counts.add(totalComment + "");
		menusView = (CustomCommentMenusView) findViewById(R.id.menusView);
		menusView.setMenusText(texts, counts, commentType);
		// A tab click does nothing while any list is loading; a tab with a zero count is shown
		// straight away, an unfilled tab fetches page 0 and appears once its response runs
		// initLayout, and a filled tab only has its visibility switched.
		menusView.setOnClickListener(new CustomCommentMenusView.OnItemClickListener() {

			@Override
			public void onItemClick(int id) {
				if (id == 0) {
					if (!totalLoading && !goodLoading && !middleLoading && !badLoading) {
						commentType = 0;
						if (goodComment == 0) {
							allRefreshLayout.setVisibility(View.GONE);
							goodRefreshLayout.setVisibility(View.VISIBLE);
							averageRefreshLayout.setVisibility(View.GONE);
							badRefreshLayout.setVisibility(View.GONE);
						} else {
							if (goodCurSize == 0) {
								pageIndex = 0;
								httpPost(true);
							} else {
								allRefreshLayout.setVisibility(View.GONE);
								goodRefreshLayout.setVisibility(View.VISIBLE);
								averageRefreshLayout.setVisibility(View.GONE);
								badRefreshLayout.setVisibility(View.GONE);
							}
						}
					}
				} else if (id == 1) {
					if (!totalLoading && !goodLoading && !middleLoading && !badLoading) {
						commentType = 1;
						if (middleComment == 0) {
							allRefreshLayout.setVisibility(View.GONE);
							goodRefreshLayout.setVisibility(View.GONE);
							averageRefreshLayout.setVisibility(View.VISIBLE);
							badRefreshLayout.setVisibility(View.GONE);
						} else {
							if (middleCurSize == 0) {
								pageIndex = 0;
								httpPost(true);
							} else {
								allRefreshLayout.setVisibility(View.GONE);
								goodRefreshLayout.setVisibility(View.GONE);
								averageRefreshLayout.setVisibility(View.VISIBLE);
								badRefreshLayout.setVisibility(View.GONE);
							}
						}
					}
				} else if (id == 2) {
					if (!totalLoading && !goodLoading && !middleLoading && !badLoading) {
						commentType = 2;
						if (badComment == 0) {
							allRefreshLayout.setVisibility(View.GONE);
							goodRefreshLayout.setVisibility(View.GONE);
							averageRefreshLayout.setVisibility(View.GONE);
							badRefreshLayout.setVisibility(View.VISIBLE);
						} else {
							if (badCurSize == 0) {
								pageIndex = 0;
								httpPost(true);
							} else {
								allRefreshLayout.setVisibility(View.GONE);
								goodRefreshLayout.setVisibility(View.GONE);
								averageRefreshLayout.setVisibility(View.GONE);
								badRefreshLayout.setVisibility(View.VISIBLE);
							}
						}
					}
				} else if (id == 3) {
					if (!totalLoading && !goodLoading && !middleLoading && !badLoading) {
						commentType = 3;
						if (totalComment == 0) {
							allRefreshLayout.setVisibility(View.VISIBLE);
							goodRefreshLayout.setVisibility(View.GONE);
							averageRefreshLayout.setVisibility(View.GONE);
							badRefreshLayout.setVisibility(View.GONE);
						} else {
							if (totalCurSize == 0) {
								pageIndex = 0;
								httpPost(true);
							} else {
								allRefreshLayout.setVisibility(View.VISIBLE);
								goodRefreshLayout.setVisibility(View.GONE);
								averageRefreshLayout.setVisibility(View.GONE);
								badRefreshLayout.setVisibility(View.GONE);
							}
						}
					}
				}

			}
		});
		// Requests the first page for the starting tab; the four refresh layouts that the response
		// handling shows are looked up right after this call.
		httpPost(true);
		allRefreshLayout = (RefreshLayout) findViewById(R.id.all_refresh_layout);
		goodRefreshLayout = (RefreshLayout) findViewById(R.id.good_refresh_layout);
		averageRefreshLayout = (RefreshLayout) findViewById(R.id.average_refresh_layout);
		badRefreshLayout = (RefreshLayout) findViewById(R.id.bad_refresh_layout);
		setMiddleView(FmTmApplication.getInstance().getMiddleTextInActionBar(getString(R.string.FMFrindComment_title)));
	}

	private ProgressDialog pd;

	/**
	 * Stops the refresh spinner of every list whose ListView has been looked up, which initLayout
	 * does for all four at once.
	 */
	private void stopRefreshing() {
		if (goodList != null)
			goodRefreshLayout.stopRefreshing();
		if (middleList != null)
			averageRefreshLayout.stopRefreshing();
		if (badList != null)
			badRefreshLayout.stopRefreshing();
		if (totalList != null)
			allRefreshLayout.stopRefreshing();
	}

	/**
	 * POST 请求
	 * 
	 * @param showProgress 是否显示进度框
	 * 
	 */
	private void httpPost(final boolean showProgress) {
		if (showProgress) {
			// A new progress dialog is only made for requests that show one; onPreExecute also
			// checks showProgress before showing it.
			pd = new ProgressDialog(this);
		}
		// Request body built by hand, e.g. goodsId A1, type 0 and page 2 give
		// {"goodsId":"A1","commType":0,"pageIndex":2,"author":1}.
		String json = "{\"goodsId\":\"" + goodsId + "\"," + "\"commType\":" + commentType + "," + "\"pageIndex\":"
				+ pageIndex + "," + "\"author\":" + 1 + "}";
		JsonObjectRequest request = new JsonObjectRequest(this, "productComment", json, FmTmApplication
				.getInstance().getFMUtil(), new Listener<JSONObject>() {

			@Override
			public void onPreExecute() {
				super.onPreExecute();
				// Dismissing the progress dialog cancels every queued request carrying the tag set
				// below.
				if (pd != null && showProgress) {
					pd.show();
					pd.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							mQueue.cancelAll("FMFrindCommentActivity_post");
						}
					});
				}
			}

			@Override
			public void onSuccess(JSONObject response) {
				stopRefreshing();
				if (pd != null && pd.isShowing()) {
					pd.dismiss();
				}
				// An unreadable resCode or errmsg shows the data error dialog and stops here.
				int resCode = -1;
				String errmsg = "";
				try {
					resCode = response.getInt("resCode");
					if (resCode != 0) {
						errmsg = response.getString("errmsg");
					}
				} catch (JSONException e) {
					dialog(getString(R.string.data_error));
					return;
				}
				// resCode 0 is data, 99 shows a dialog whose button exits the whole app, and any
				// other code shows errmsg.
				if (resCode == 0) {
					// commentType and pageIndex are read when the response arrives, not when it
					// was sent, so the result goes into whichever list is selected at that moment.
					if (pageIndex == 0) {
						if (commentType == 0) {
							goodLoading = false;
							goodData = JSON.parseObject(response.toString(),
									new TypeReference<BaseEntity<FMFrindCommentListEntity>>() {
									}).getResContent();
							// Error 1 on a first page shows the data error dialog, whose OK button
							// calls exit().
							if (goodData.getError() == 1) {
								dialog(getString(R.string.data_error));
							} else {
								initLayout();
							}
						} else if (1 == commentType) {
							middleLoading = false;
							middleData = JSON.parseObject(response.toString(),
									new TypeReference<BaseEntity<FMFrindCommentListEntity>>() {
									}).getResContent();
							if (middleData.getError() == 1) {
								dialog(getString(R.string.data_error));
							} else {
								initLayout();
							}
						} else if (2 == commentType) {
							badLoading = false;
							badData = JSON.parseObject(response.toString(),
									new TypeReference<BaseEntity<FMFrindCommentListEntity>>() {
									}).getResContent();
							if (badData.getError() == 1) {
								dialog(getString(R.string.data_error));
							} else {
								initLayout();
							}
						} else if (3 == commentType) {
							totalLoading = false;
							totalData = JSON.parseObject(response.toString(),
									new TypeReference<BaseEntity<FMFrindCommentListEntity>>() {
									}).getResContent();
							if (totalData.getError() == 1) {
								dialog(getString(R.string.data_error));
							} else {
								initLayout();
							}
						}
					} else {
						if (commentType == 0) {// 加载第二页以后的好评数据
							goodData.addData(JSON.parseObject(response.toString(),
									new TypeReference<BaseEntity<FMFrindCommentListEntity>>() {
									}).getResContent());
							FlushGoodData();
							goodLoading = false;
							// Error 1 or 2 on a later page ends paging for this list. The footer
							// is removed and its flag cleared, so the scroll listener never asks
							// for another page.
							if (1 == goodData.getError() || 2 == goodData.getError()) {
								goodList.removeFooterView(goodFooter);
								goodFooterFlag = false;
							}

						} else if (1 == commentType) {
							middleData.addData(JSON.parseObject(response.toString(),
									new TypeReference<BaseEntity<FMFrindCommentListEntity>>() {
									}).getResContent());
							FlushMiddleData();
							middleLoading = false;
							if (1 == middleData.getError() || 2 == middleData.getError()) {
								middleList.removeFooterView(middleFooter);
								middleFooterFlag = false;
							}

						} else if (2 == commentType) {
							badData.addData(JSON.parseObject(response.toString(),
									new TypeReference<BaseEntity<FMFrindCommentListEntity>>() {
									}).getResContent());
							FlushBadData();
							badLoading = false;
							if (1 == badData.getError() || 2 == badData.getError()) {
								badList.removeFooterView(badFooter);
								badFooterFlag = false;
							}

						} else if (3 == commentType) {
							totalData.addData(JSON.parseObject(response.toString(),
									new TypeReference<BaseEntity<FMFrindCommentListEntity>>() {
									}).getResContent());
							FlushTotalData();
							totalLoading = false;
							if (1 == totalData.getError() || 2 == totalData.getError()) {
								totalList.removeFooterView(totalFooter);
								totalFooterFlag = false;
							}

						}
					}
				} else if (resCode == 99) {
					CustomDialog cdialog = new CustomDialog(FMFrindCommentActivity.this);
					cdialog.setCancelable(false);
					cdialog.setMessage(getString(R.string.client_data_error));
					cdialog.setLeftButton(getString(R.string.i_know), new CustomDialog.OnLeftClickListener() {
						@Override
						public void onClickListener() {
							FmTmApplication.getInstance().exitAll();
						}
					});
					cdialog.show();
				} else {
					dialog(errmsg);
				}

			}

			@Override
			public void onError(FMutilsError error) {
				super.onError(error);
				stopRefreshing();
				if (pd != null && pd.isShowing()) {
					pd.dismiss();
				}
				// All four flags are cleared here, not only the one for the list that asked.
				goodLoading = middleLoading = badLoading = totalLoading = false;
				// showProgress false marks a paging request. Its failure removes that list's footer and
				// clears the flag, so the footer is never removed twice. A failed first-page
				// request only shows a toast.
				if (!showProgress) {
					if (commentType == 0) {
						if (goodFooterFlag) {
							goodFooterFlag = false;
							goodList.removeFooterView(goodFooter);
						}
					} else if (1 == commentType) {
						if (middleFooterFlag) {
							middleFooterFlag = false;
							middleList.removeFooterView(middleFooter);
						}
					} else if (2 == commentType) {
						if (badFooterFlag) {
							badFooterFlag = false;
							badList.removeFooterView(badFooter);
						}
					} else if (3 == commentType) {
						if (totalFooterFlag) {
							totalFooterFlag = false;
							totalList.removeFooterView(totalFooter);
						}
					}
				} else {
					Toast.makeText(FMFrindCommentActivity.this, getString(R.string.home_offline_mode),
							Toast.LENGTH_SHORT).show();
				}
			}
		});
		// The same tag is cancelled when the progress dialog is dismissed.
		request.setTag("FMFrindCommentActivity_post");
		request.setForceUpdate(true);
		mQueue.add(request);
	}

	/**
	 * All four ListViews are looked up on every first-page response, and then only the list
	 * matching commentType is built.
	 */
	private void initLayout() {
		totalList = (ListView) findViewById(R.id.totalList);
		goodList = (ListView) findViewById(R.id.goodList);
		middleList = (ListView) findViewById(R.id.middleList);
		badList = (ListView) findViewById(R.id.badList);
		if (commentType == 0) {
			initGoodListData();
		} else if (1 == commentType) {
			initMiddleListData();
		} else if (2 == commentType) {
			initBadListData();
		} else if (3 == commentType) {
			initTotalListData();
		}
	}

	/**
	 * Shows only the good layout, attaches a footer if more comments exist on the server, swaps in
	 * a new adapter and wires tapping, pull-to-refresh and scroll paging for the good list.
	 */
	private void initGoodListData() {
		goodRefreshLayout.setVisibility(View.VISIBLE);
		averageRefreshLayout.setVisibility(View.GONE);
		badRefreshLayout.setVisibility(View.GONE);
		allRefreshLayout.setVisibility(View.GONE);
		// Example: 10 loaded of a total of 23 attaches the footer; 23 of 23 does not.
		goodCurSize = goodData.getCommentList().size();
		/** 设置底部刷新 **/
		if (goodData.getTotal() > goodCurSize && !goodFooterFlag) {
			goodFooter = new ProgressBar(this);
			goodFooter.setIndeterminateDrawable(new AnimatedArcDrawable(goodFooter));
			goodList.addFooterView(goodFooter);
			goodFooterFlag = true;
		}

		// The old adapter is destroyed before a new one is made over the fresh comment list, so a
		// refresh never leaves two adapters alive.
		if (goodAdapter != null) {
			goodAdapter.destroy();
		}
		// The int argument differs per list: 2 good, 3 middle, 4 bad, 1 all.
		goodAdapter = new FMFrindCommentAdapter(this, goodData.getCommentList(), 2, goodsId);
		goodList.setAdapter(goodAdapter);
		goodList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					// Any exception from the lookup or the launch is caught and only printed.
					FMFrindCommentListInfoEntity entity = goodAdapter
							.getItem(position);
					// Opens the reply screen for the tapped comment; its id is passed in two
					// argument positions.
					FMReplyActivity.commentReplyActivity(FMFrindCommentActivity.this, goodsId, entity.getCommid(),
							entity.getCommid(), entity.getFmUid(), entity.getPostBy());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		// Pull-to-refresh reloads page 0 of the good list and marks it loading, which blocks tab
		// switching until it ends.
		goodRefreshLayout.setOnRefreshListener(new RefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh() {
				goodLoading = true;
				pageIndex = 0;
				commentType = 0;
				httpPost(true);
			}
		});

		goodList.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Bottom is reached when the last visible row index equals the item count, footer
				// included.
				if ((firstVisibleItem + visibleItemCount) == totalItemCount) {
					goodIsRefreshFoot = true;
				} else {
					goodIsRefreshFoot = false;
				}
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// A page is requested only when scrolling stops at the bottom, fewer items than
				// the total are loaded, the footer is attached and no request for this list is
				// pending.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
						&& goodAdapter.getCount() < goodData.getTotal() && !goodLoading
						&& goodIsRefreshFoot && goodFooterFlag) {
					goodLoading = true;
					// Next page index from the loaded count, e.g. 20 loaded with pageNum 10 gives
					// page 2; 25 loaded also gives 2 through integer division.
					pageIndex = goodCurSize / goodData.getPageNum();
					commentType = 0;
					httpPost(false);
				}
			}
		});
	}

	/**
	 * Set by onScroll when the good list's last row is on screen; read when scrolling stops.
	 */
	private boolean goodIsRefreshFoot;

	/**
	 * Same steps as initGoodListData, using the middle fields and type 1.
	 */
	private void initMiddleListData() {
		goodRefreshLayout.setVisibility(View.GONE);
		averageRefreshLayout.setVisibility(View.VISIBLE);
		badRefreshLayout.setVisibility(View.GONE);
		allRefreshLayout.setVisibility(View.GONE);
		middleCurSize = middleData.getCommentList().size();
		/** 设置底部刷新 **/
		if (middleData.getTotal() > middleCurSize && !middleFooterFlag) {
			middleFooter = new ProgressBar(this);
			middleFooter.setIndeterminateDrawable(new AnimatedArcDrawable(middleFooter));
			middleList.addFooterView(middleFooter);
			middleFooterFlag = true;
		}

		if (middleAdapter != null) {
			middleAdapter.destroy();
		}
		middleAdapter = new FMFrindCommentAdapter(this, middleData.getCommentList(), 3, goodsId);
		middleList.setAdapter(middleAdapter);
		middleList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					FMFrindCommentListInfoEntity entity = middleAdapter
							.getItem(position);
					FMReplyActivity.commentReplyActivity(FMFrindCommentActivity.this, goodsId, entity.getCommid(),
							entity.getCommid(), entity.getFmUid(), entity.getPostBy());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		averageRefreshLayout.setOnRefreshListener(new RefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh() {
				middleLoading = true;
				pageIndex = 0;
				commentType = 1;
				httpPost(true);
			}
		});
		middleList.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				if ((firstVisibleItem + visibleItemCount) == totalItemCount) {
					middleIsRefreshFoot = true;
				} else {
					middleIsRefreshFoot = false;
				}
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
						&& middleAdapter.getCount() < middleData.getTotal() && !middleLoading
						&& middleIsRefreshFoot && middleFooterFlag) {
					middleLoading = true;
					pageIndex = middleCurSize / middleData.getPageNum();
					commentType = 1;
					httpPost(false);
				}
			}
		});
	}

	private boolean middleIsRefreshFoot;

	/**
	 * Same steps as initGoodListData, using the bad fields and type 2.
	 */
	private void initBadListData() {
		goodRefreshLayout.setVisibility(View.GONE);
		averageRefreshLayout.setVisibility(View.GONE);
		badRefreshLayout.setVisibility(View.VISIBLE);
		allRefreshLayout.setVisibility(View.GONE);
		badCurSize = badData.getCommentList().size();
		/** 设置底部刷新 **/
		if (badData.getTotal() > badCurSize && !badFooterFlag) {
			badFooter = new ProgressBar(this);
			badFooter.setIndeterminateDrawable(new AnimatedArcDrawable(badFooter));
			badList.addFooterView(badFooter);
			badFooterFlag = true;
		}
		if (badAdapter != null) {
			badAdapter.destroy();
		}
		badAdapter = new FMFrindCommentAdapter(this, badData.getCommentList(), 4, goodsId);
		badList.setAdapter(badAdapter);
		badList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					FMFrindCommentListInfoEntity entity = badAdapter
							.getItem(position);
					FMReplyActivity.commentReplyActivity(FMFrindCommentActivity.this, goodsId, entity.getCommid(),
							entity.getCommid(), entity.getFmUid(), entity.getPostBy());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		badRefreshLayout.setOnRefreshListener(new RefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh() {
				badLoading = true;
				pageIndex = 0;
				commentType = 2;
				httpPost(true);
			}
		});
		badList.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				if ((firstVisibleItem + visibleItemCount) == totalItemCount) {
					badIsRefreshFoot = true;
				} else {
					badIsRefreshFoot = false;
				}
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && badAdapter.getCount() < badData.getTotal()
						&& !badLoading && badIsRefreshFoot && badFooterFlag) {
					badLoading = true;
					pageIndex = badCurSize / badData.getPageNum();
					commentType = 2;
					httpPost(false);
				}
			}
		});
	}

	private boolean badIsRefreshFoot;
	private boolean totalIsRefreshFoot;

	/**
	 * Same steps as initGoodListData, using the all-list fields and type 3.
	 */
	private void initTotalListData() {
		goodRefreshLayout.setVisibility(View.GONE);
		averageRefreshLayout.setVisibility(View.GONE);
		badRefreshLayout.setVisibility(View.GONE);
		allRefreshLayout.setVisibility(View.VISIBLE);
		totalCurSize = totalData.getCommentList().size();
		/** 设置底部刷新 **/
		if (totalData.getTotal() > totalCurSize && !totalFooterFlag) {
			totalFooter = new ProgressBar(this);
			totalFooter.setIndeterminateDrawable(new AnimatedArcDrawable(totalFooter));
			totalList.addFooterView(totalFooter);
			totalFooterFlag = true;
		}
		if (totalAdapter != null) {
			totalAdapter.destroy();
		}
		totalAdapter = new FMFrindCommentAdapter(this, totalData.getCommentList(), 1, goodsId);
		totalList.setAdapter(totalAdapter);
		totalList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					FMFrindCommentListInfoEntity entity = totalAdapter
							.getItem(position);
					FMReplyActivity.commentReplyActivity(FMFrindCommentActivity.this, goodsId, entity.getCommid(),
							entity.getCommid(), entity.getFmUid(), entity.getPostBy());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		allRefreshLayout.setOnRefreshListener(new RefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh() {
				totalLoading = true;
				pageIndex = 0;
				commentType = 3;
				httpPost(true);
			}
		});
		totalList.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				if ((firstVisibleItem + visibleItemCount) == totalItemCount) {
					totalIsRefreshFoot = true;
				} else {
					totalIsRefreshFoot = false;
				}
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
						&& totalAdapter.getCount() < totalData.getTotal() && !totalLoading
						&& totalIsRefreshFoot && totalFooterFlag) {
					totalLoading = true;
					pageIndex = totalCurSize / totalData.getPageNum();
					commentType = 3;
					httpPost(false);
				}
			}
		});
	}

	/**
	 * Runs after a later good page is appended: it refreshes the loaded size, redraws, and removes
	 * the footer once the adapter holds the full total, e.g. 23 of 23.
	 */
	public void FlushGoodData() {
		goodCurSize = goodData.getCommentList().size();
		if (goodAdapter != null) {
			goodAdapter.notifyDataSetChanged();
			// 判断是否满足移除底部刷新条件
			if (goodAdapter.getCount() >= goodData.getTotal() && goodFooterFlag) {
				goodFooterFlag = false;
				goodList.removeFooterView(goodFooter);
			}
		}
	}

	public void FlushMiddleData() {
		middleCurSize = middleData.getCommentList().size();
		if (middleAdapter != null) {
			middleAdapter.notifyDataSetChanged();
			// 判断是否满足移除底部刷新条件
			if (middleAdapter.getCount() >= middleData.getTotal() && middleFooterFlag) {
				middleFooterFlag = false;
				middleList.removeFooterView(middleFooter);
			}
		}
	}

	public void FlushBadData() {
		badCurSize = badData.getCommentList().size();
		if (badAdapter != null) {
			badAdapter.notifyDataSetChanged();
			// 判断是否满足移除底部刷新条件
			if (badAdapter.getCount() >= badData.getTotal() && badFooterFlag) {
				badFooterFlag = false;
				badList.removeFooterView(badFooter);
			}
		}
	}

	public void FlushTotalData() {
		totalCurSize = totalData.getCommentList().size();
		if (totalAdapter != null) {
			totalAdapter.notifyDataSetChanged();
			// 判断是否满足移除底部刷新条件
			if (totalAdapter.getCount() >= totalData.getTotal() && totalFooterFlag) {
				totalFooterFlag = false;
				totalList.removeFooterView(totalFooter);
			}
		}
	}

	/**
	 * Non-cancelable message dialog; its OK button calls exit(), so every error shown this way
	 * leaves the screen.
	 */
	private void dialog(String msg) {
		CustomDialog cdialog = new CustomDialog(this);
		cdialog.setCancelable(false);
		cdialog.setMessage(msg);
		cdialog.setLeftButton(getString(R.string.ok), new CustomDialog.OnLeftClickListener() {
			@Override
			public void onClickListener() {
				exit();
			}
		});
		cdialog.show();
	}

	/**
	 * Posting needs an IMEI or a UDID; with both empty only a notice is shown, otherwise the
	 * comment screen opens with from set to 8 and the goods details.
	 */
	private void comment() {
		if (TextUtils.isEmpty(FmTmApplication.getInstance().getFMUtil().getImei())
				&& TextUtils.isEmpty(FmTmApplication.getInstance().getFMUtil().getUdid())) {
			CustomDialog dialog = new CustomDialog(this);
			dialog.setMessage(getString(R.string.no_imei_udid));
			dialog.setLeftButton(getString(R.string.ok), null);
			dialog.show();
		} else {
			Intent intent = new Intent(this, FMCommentActivity.class);
			intent.putExtra("from", 8);
			intent.putExtra("goodsId", goodsId);
			intent.putExtra("goodsName", goodsName);
			intent.putExtra("imageUrl", imageUrl);
			this.startActivity(intent);
		}

	}

	/**
	 * The back key is consumed and routed to exit(); other keys go to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exit();
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			exit();
			break;
		default:
			break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Stops the request queue, releases the static handler, drops queued messages and destroys all
	 * four adapters.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		mQueue.stop();
		// The static handler is released only while it still belongs to this activity.
		if (mHandler == ownHandler) {
			mHandler = null;
		}
		// Drops messages still queued, so no handleMessage runs against adapters destroyed below.
		ownHandler.removeCallbacksAndMessages(null);
		if (totalAdapter != null) {
			totalAdapter.destroy();
			totalAdapter = null;
		}
		if (goodAdapter != null) {
			goodAdapter.destroy();
			goodAdapter = null;
		}
		if (middleAdapter != null) {
			middleAdapter.destroy();
			middleAdapter = null;
		}
		if (badAdapter != null) {
			badAdapter.destroy();
			badAdapter = null;
		}
	}

	/**
	 * A reply returned with request and result code 1 is appended to the comment with the matching
	 * id in the currently selected list; only the first match is changed, then the method returns.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (1 == requestCode) {
			if (1 == resultCode) {
				Bundle bundle = data.getExtras();
				int commId = bundle.getInt("replyCommentId");
				FMFrindCommentAdapter adapter = null;
				List<FMFrindCommentListInfoEntity> entities = null;
				switch (commentType) {
				case 3:
					entities = totalData.getCommentList();
					adapter = totalAdapter;
					break;
				case 0:
					entities = goodData.getCommentList();
					adapter = goodAdapter;
					break;
				case 1:
					entities = middleData.getCommentList();
					adapter = middleAdapter;
					break;
				case 2:
					entities = badData.getCommentList();
					adapter = badAdapter;
					break;
				default:
					break;
				}
				FMFrindCommentListInfoEntity entity;
				Iterator<FMFrindCommentListInfoEntity> iterator = entities.iterator();
				while (iterator.hasNext()) {
					entity = iterator.next();
					if (entity.getCommid() == commId) {
						// The reply is built from the result extras and added to that comment's
						// existing reply list.
						List<SimpleReplyEntity> replies = entity.getReplylist();
						SimpleReplyEntity reply = new SimpleReplyEntity();
						reply.setPostBy(bundle.getString("postBy"));
						reply.setFmUid(bundle.getInt("fmUid"));
						reply.setReplyTo(bundle.getString("replyTo"));
						reply.setDetail(bundle.getString("detail"));
						reply.setCommentId(bundle.getInt("commentId"));
						replies.add(reply);
						entity.setReplylist(replies);
						// The adapter gets the whole list and the comment id to redraw.
						adapter.refresh(entities, commId);
						return;
					}
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.fmfrindcomment, menu);
		return true;
	}

	/**
	 * The home button exits, the comment item opens the posting flow, and other items use the
	 * default handling.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			exit();
			break;
		case R.id.comment:
			comment();
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	@Override
	public void changeSkin() {
	}

}
