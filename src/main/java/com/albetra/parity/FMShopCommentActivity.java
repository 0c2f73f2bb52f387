/*
 * Shows a product's comments in four tabs (good, middle, bad, all), each with its own ListView,
 * adapter, entity, loaded size and loading flag, indexed by comment type codes 0–3. Counts come
 * from the launching Intent, and onCreate fetches the first page of the initial type. httpPost
 * posts a "productComment" request for the current commentType and pageIndex, and its callback
 * either replaces a type's entity and builds its list (page 0) or appends to it. Scrolling to the
 * bottom of a visible list while idle requests the next page. Menu taps switch lists and fetch a
 * type's first page only when it has not been loaded yet.
 */
package com.albetra.parity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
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
import com.albetra.entity.FMShopCommentListEntity;
import com.albetra.mine.account.LoginActivity;
import com.albetra.view.CustomCommentMenusView;
import com.albetra.view.CustomDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/** 卖家评论列表 */
public class FMShopCommentActivity extends BaseActionBarActivity implements View.OnClickListener{

	private CustomCommentMenusView menusView;
	private RequestQueue mQueue;
	private BitmapLoader loader;
	/**
	 * Shared by all four types; it is reassigned just before every httpPost call, and the response
	 * callback reads it to tell a first page from a later one.
	 */
	private int pageIndex = 0;						// 页数
	/**
	 * Codes: 0 good, 1 middle, 2 bad, 3 all. They match the menu's item order, and the response
	 * callback uses the value current at callback time to pick the list.
	 */
	private int commentType = 0;					// 评论类型
	private String goodsId;							// 商品id
	/**
	 * Each stays null until that type's first page succeeds; later pages are passed to addData on
	 * the same object.
	 */
	private FMShopCommentListEntity totalData,goodData,middleData,badData; 	// 评论
	private ListView totalList,goodList,middleList,badList;
	private FMShopCommentAdapter totalAdapter,goodAdapter,middleAdapter,badAdapter; 
	/**
	 * Good, bad and total come from the Intent with default 0; middle is derived in onCreate.
	 */
	private int totalComment,goodComment,middleComment,badComment; // 总评论数、好、中、差
	/**
	 * Set by each list's onScroll when the last row is visible, and read by onScrollStateChanged
	 * to decide whether to load the next page.
	 */
	private boolean totalIsRefreshFoot,goodIsRefreshFoot,middleIsRefreshFoot,badIsRefreshFoot;		// 是否刷新脚部
	/**
	 * These flags gate both next-page loading and every menu tap: while any type is loading, taps
	 * are ignored.
	 */
	private boolean totalLoading = false,goodLoading = false,middleLoading = false,badLoading = false;// 是否正在取数据
	private String goodsName;					// 名称
	private String imageUrl;					// 图片地址
	/**
	 * Mirrors the size of each type's loaded comment list; 0 means not loaded yet, and it is the
	 * numerator of the next page index.
	 */
	private int totalCurSize = 0,goodCurSize = 0,middleCurSize = 0,badCurSize = 0; 		// 当前集合长度
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shop_comment);
		mQueue = FMutils.newRequestQueue(this);
		loader = FmTmApplication.getInstance().getLoader();
		LinearLayout main = (LinearLayout) findViewById(R.id.main);
		// Sizes the root layout to the screen width and height reported by the application object.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(FmTmApplication.getInstance().getScreenWidth(), FmTmApplication.getInstance().getScreenHeight());
		main.setLayoutParams(params);
		
		//获取商品信息
		Intent intent = getIntent();
		goodsId = intent.getStringExtra("goodsId");
		goodsName = intent.getStringExtra("goodsName");
		imageUrl = intent.getStringExtra("imageUrl");
		goodComment = intent.getIntExtra("goodComment", 0);
		badComment = intent.getIntExtra("badComment", 0);
		totalComment = intent.getIntExtra("totalComment", 0);
		// Example: total 10, good 6, bad 1 gives middle 3; if the Intent counts don't add up, this
		// can go negative.
		middleComment = totalComment-goodComment-badComment;
		
		// With no good comments the screen starts on the "all" type, so the first fetch and the
		// selected menu item both use 3.
		if(0 == goodComment) {
			commentType = 3;
		}
			
		// 评论类型菜单：好评、中评、差评、全部
		List<String> text = new ArrayList<String>();
		List<String> counts = new ArrayList<String>();
		text.add(getString(R.string.FMFrindCommentActivity_goodcomment));
		text.add(getString(R.string.FMComparePriceActivity_middlecomment));
		text.add(getString(R.string.FMComparePriceActivity_badcomment));
		text.add(getString(R.string.FMComparePriceActivity_totalcomment));
		
		counts.add(""+goodComment);
		counts.add(""+middleComment);
		counts.add(""+badComment);
		counts.add(""+totalComment);
		menusView = (CustomCommentMenusView)findViewById(R.id.menusView);		
		// The menu is built in the order good, middle, bad, all, so its item ids equal the
		// commentType codes, and commentType marks the initially selected item.
		menusView.setMenusText(text,counts,commentType);
		totalList = (ListView) findViewById(R.id.totalList);
		goodList = (ListView) findViewById(R.id.goodList);
		middleList = (ListView) findViewById(R.id.middleList);
		badList = (ListView) findViewById(R.id.badList);
		
		// Each branch does one of three things. If the type's count from the Intent is 0, it just
		// shows that list. If the type has no rows loaded yet, it resets to page 0 and fetches.
		// Otherwise it only switches which list is visible.
		menusView.setOnClickListener(new CustomCommentMenusView.OnItemClickListener(){
			@Override
			public void onItemClick(int id) {
				// 好评
				if(0 == id) {
					// 判断是否刷新完毕
					if(!totalLoading && !goodLoading && !middleLoading && !badLoading) {
						// 好评评论为0条，不显示数据
						if(0 == goodComment) {
							totalList.setVisibility(View.GONE);
							goodList.setVisibility(View.VISIBLE);
							middleList.setVisibility(View.GONE);
							badList.setVisibility(View.GONE);
						} else if(0 == goodCurSize) {
							//重新导入数据
							pageIndex = 0;
							commentType = 0 ;
							httpPost(true);
						}else {
							totalList.setVisibility(View.GONE);
							goodList.setVisibility(View.VISIBLE);
							middleList.setVisibility(View.GONE);
							badList.setVisibility(View.GONE);
						} 
					}
				// 中评
				} else if(1 == id) {
					// 判断是否刷新完毕
					if(!totalLoading && !goodLoading && !middleLoading && !badLoading) {
						// 中评评论为0条，不显示数据
						if(0 == middleComment) {
							totalList.setVisibility(View.GONE);
							goodList.setVisibility(View.GONE);
							middleList.setVisibility(View.VISIBLE);
							badList.setVisibility(View.GONE);
						} else if(0 == middleCurSize) {
							//重新导入数据
							pageIndex = 0;
							commentType = 1;
							httpPost(true);
						}else {
							totalList.setVisibility(View.GONE);
							goodList.setVisibility(View.GONE);
							middleList.setVisibility(View.VISIBLE);
							badList.setVisibility(View.GONE);
						} 
					}
				// 差评
				} else if(2 == id) {
					// 判断是否刷新完毕
					if(!totalLoading && !goodLoading && !middleLoading && !badLoading) {
						// 差评评论为0条，不显示数据
						if(0 == badComment) {
							totalList.setVisibility(View.GONE);
							goodList.setVisibility(View.GONE);
							middleList.setVisibility(View.GONE);
							badList.setVisibility(View.VISIBLE);
						} else if(0 == badCurSize) {
							//重新导入数据
							pageIndex = 0;
							commentType = 2 ;
							httpPost(true);
						}else {
							
							totalList.setVisibility(View.GONE);
							goodList.setVisibility(View.GONE);
							middleList.setVisibility(View.GONE);
							badList.setVisibility(View.VISIBLE);
						} 
					}
				// 全部
				}else if(3 == id) {
					// 判断是否刷新完毕
					if(!totalLoading && !goodLoading && !middleLoading && !badLoading) {
						// 全部评论为0条，不显示数据
						if(0 == totalComment) {
							totalList.setVisibility(View.VISIBLE);
							goodList.setVisibility(View.GONE);
							middleList.setVisibility(View.GONE);
							badList.setVisibility(View.GONE);
						} else if(0 == totalCurSize) {
							//重新导入数据
							pageIndex = 0;
							commentType = 3 ;
							httpPost(true);
						}else {
							
							totalList.setVisibility(View.VISIBLE);
							goodList.setVisibility(View.GONE);
							middleList.setVisibility(View.GONE);
							badList.setVisibility(View.GONE);
						} 
					}
				}
			}
		});
		
		// Initial fetch for good (0), or all (3) when there are no good comments; showOfflineToast
		// is true, so a network error shows a toast.
		httpPost(true);
		// 设置顶部标题
		setMiddleView(FmTmApplication.getInstance().
				getMiddleTextInActionBar(getString(R.string.FMComparePriceActivity_online_comment)));
	}
	
	@Override
	public void changeSkin() {
		
	}

	/**
	 * showOfflineToast is true for first-page loads and false for scroll paging, so only
	 * first-page failures toast. The body is a JSON string with goodsId, commType, pageIndex and a
	 * fixed author of 0.
	 */
	private void httpPost(final boolean showOfflineToast) {
		setLoading(commentType, true);
		// 取评论列表
		String content = "{\"goodsId\":\"" + goodsId
				+ "\",\"commType\":" + commentType + ",\"pageIndex\":" + pageIndex + ",\"author\":" + "0" + "}";
		JsonObjectRequest request = new JsonObjectRequest(this,
				"productComment", content, FmTmApplication.getInstance().getFMUtil(),
				new Listener<JSONObject>() {
					@Override
					public void onSuccess(JSONObject response) {
						
						// Clears the loading flag for whatever commentType is current now, before
						// resCode is even checked.
						setLoading(commentType, false);
						// If resCode cannot be read, an error dialog is shown and nothing else is
						// handled.
						int code=-1;
						String errmsg="";
						try
						{
							// errmsg is read only for non-zero codes. A non-zero response without
							// errmsg throws here and gets the generic data error dialog, which
							// closes the screen.
							code=response.getInt("resCode");
							if (code!=0) 
							{	
								 errmsg = response.getString("errmsg");
							}
							
						} catch(JSONException e) {
							dialog(getString(R.string.data_error));
							return;
						}

						if (code==0)
						{
							// Page 0 replaces the type's entity and rebuilds its list and adapter
							// through initLayout. Any other page is handed to addData on the
							// existing entity, which must already be loaded.
							if(0 == pageIndex){
								// 判断评论类型
								if(0 == commentType) {
									// 代表好评
									goodData = JSON.parseObject(response.toString(),
											new TypeReference<BaseEntity<FMShopCommentListEntity>>() {}).getResContent();
									// 判断是否正常返回
									if (goodData.getError() == 1) {
										dialog(getString(R.string.data_error));
										return;
									} else {
										initLayout();
									}
								} else if(1 == commentType) {
									//代表中评
									middleData = JSON.parseObject(response.toString(),
											new TypeReference<BaseEntity<FMShopCommentListEntity>>() {}).getResContent();
									// 判断是否正常返回
									if (middleData.getError() == 1) {
										dialog(getString(R.string.data_error));
										return;
									} else {
										initLayout();
									}
								} else if(2 == commentType) {
									//代表差评
									badData = JSON.parseObject(response.toString(),
											new TypeReference<BaseEntity<FMShopCommentListEntity>>() {}).getResContent();
									// 判断是否正常返回
									if (badData.getError() == 1) {
										dialog(getString(R.string.data_error));
										return;
									} else {
										initLayout();
									}
								} else if(3 == commentType) {
									//代表全部
									totalData = JSON.parseObject(response.toString(),
											new TypeReference<BaseEntity<FMShopCommentListEntity>>() {}).getResContent();
									// 判断是否正常返回
									if (totalData.getError() == 1) {
										dialog(getString(R.string.data_error));
										return;
									} else {
										initLayout();
									}
								}
							} else {
								// 判断评论类型
								if(0 == commentType) {
									// 代表好评
									goodData.addData(JSON.parseObject(response.toString(),
											new TypeReference<BaseEntity<FMShopCommentListEntity>>() {}).getResContent());
									// Refreshes goodCurSize before the next scroll computes a page
									// index from it.
									FlushGoodData();
									goodLoading = false;
									// 如果获得数据不正常，列表不需要再加载
									if(1 == goodData.getError() || 2 == goodData.getError()) {
										goodList.setOnScrollListener(null);
									}
								} else if(1 == commentType) {
									//代表中评
									middleData.addData(JSON.parseObject(response.toString(),
											new TypeReference<BaseEntity<FMShopCommentListEntity>>() {}).getResContent());
									FlushMiddleData();
									middleLoading = false;
									// 如果获得数据不正常，列表不需要再加载
									if(1 == middleData.getError() || 2 == middleData.getError()) {
										middleList.setOnScrollListener(null);
									}
								} else if(2 == commentType) {
									//代表差评
									badData.addData(JSON.parseObject(response.toString(),
											new TypeReference<BaseEntity<FMShopCommentListEntity>>() {}).getResContent());
									FlushBadData();
									badLoading = false;
									// 如果获得数据不正常，列表不需要再加载
									if(1 == badData.getError() || 2 == badData.getError()) {
										badList.setOnScrollListener(null);
									}
								} else if(3 == commentType) {
									//代表全部
									totalData.addData(JSON.parseObject(response.toString(),
											new TypeReference<BaseEntity<FMShopCommentListEntity>>() {}).getResContent());
									FlushTotalData();
									totalLoading = false;
									// 如果获得数据不正常，列表不需要再加载
									if(1 == totalData.getError() || 2 == totalData.getError()) {
										totalList.setOnScrollListener(null);
									}
								}
							}
						}else if(code==99) 
						{
							CustomDialog dialog = new CustomDialog(FMShopCommentActivity.this);
							dialog.setCancelable(false);
							dialog.setMessage(getString(R.string.client_data_error));
							dialog.setLeftButton(getString(R.string.i_know),
									new CustomDialog.OnLeftClickListener() {
										@Override
										public void onClickListener() {
											FmTmApplication.getInstance().exitAll();
										}
									});
							dialog.show();
						}else if (code==4) 
						{
							// resCode 4 shows the server's own errmsg text; like every dialog()
							// call, confirming it closes the screen.
							dialog(errmsg);	
						}else
						{
							// Any other non-zero resCode gets the generic data error dialog.
							dialog(getString(R.string.data_error));	
						}
					}

					@Override
					public void onError(FMutilsError error) {
				    	super.onError(error);
				    	// Clears the loading flag so menu taps and scroll paging work again after
				    	// a failure.
				    	setLoading(commentType, false);
				    	if(showOfflineToast){
				    		Toast.makeText(FMShopCommentActivity.this
							 , getString(R.string.home_offline_mode), 
							 Toast.LENGTH_SHORT).show();
				    	}
				    }});
		request.setForceUpdate(true);
		// Requests run on the queue created in onCreate, which onDestroy stops.
		mQueue.add(request);
	}
	
	private void initLayout() {
		// Looks up the four lists by the same ids onCreate used, then builds only the list for the
		// current commentType.
		totalList = (ListView) findViewById(R.id.totalList);
		goodList = (ListView) findViewById(R.id.goodList);
		middleList = (ListView) findViewById(R.id.middleList);
		badList = (ListView) findViewById(R.id.badList);
		
		if(0 == commentType){
			initGoodListData();
		} else if (1 == commentType) {
			initMiddleListData();
		} else if (2 == commentType) {
			initBadListData();
		} else if (3 == commentType) {
			initTotalListData();
		}
	}
	
	private void initGoodListData() {
		goodList.setVisibility(View.VISIBLE);
		middleList.setVisibility(View.GONE);
		badList.setVisibility(View.GONE);
		totalList.setVisibility(View.GONE);
		// 第一次刷新
		goodCurSize = goodData.getCommentList().size();
		goodAdapter = new FMShopCommentAdapter(FMShopCommentActivity.this, goodData.getCommentList());
		goodList.setAdapter(goodAdapter);
		goodList.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
				// 判断是否能刷新
				if (firstVisibleItem + visibleItemCount == totalItemCount) {
					goodIsRefreshFoot = true;
				} else {
					goodIsRefreshFoot = false;
				}
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				
				// Loads more only when scrolling has stopped, fewer rows are shown than
				// getTotalComments reports, and no good-comment request is pending.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
						&& goodAdapter.getCount() < goodData
								.getTotalComments() && !goodLoading) {
					// 判断是否能刷新
					if (goodIsRefreshFoot) {
						goodLoading = true;
						// Page index is rows loaded divided by page size. Example: 20 rows with
						// getPageNum 10 gives page 2. Integer division means a short last page
						// repeats its index.
						pageIndex = goodCurSize / goodData.getPageNum();
						commentType = 0;
						httpPost(false);
					}
				}
			}
		});
	}
	
	private void initMiddleListData() {
		goodList.setVisibility(View.GONE);
		middleList.setVisibility(View.VISIBLE);
		badList.setVisibility(View.GONE);
		totalList.setVisibility(View.GONE);
		// 第一次刷新
		middleCurSize = middleData.getCommentList().size();
		middleAdapter = new FMShopCommentAdapter(FMShopCommentActivity.this, middleData.getCommentList());
		middleList.setAdapter(middleAdapter);
		middleList.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
				// 判断是否能刷新
				if (firstVisibleItem + visibleItemCount == totalItemCount) {
					middleIsRefreshFoot = true;
				} else {
					middleIsRefreshFoot = false;
				}
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
						&& middleAdapter.getCount() < middleData
								.getTotalComments() && !middleLoading) {
					// 判断是否能刷新
					if (middleIsRefreshFoot) {
						middleLoading = true;
						// Example: 15 middle rows loaded with page size 10 gives page 1.
						pageIndex = middleCurSize / middleData.getPageNum();
						commentType = 1;
						httpPost(false);
					}
				}

			}
		});
	}
	
	private void initBadListData() {
		goodList.setVisibility(View.GONE);
		middleList.setVisibility(View.GONE);
		badList.setVisibility(View.VISIBLE);
		totalList.setVisibility(View.GONE);
		
		// 第一次刷新
		badCurSize = badData.getCommentList().size();
		badAdapter = new FMShopCommentAdapter(FMShopCommentActivity.this, badData.getCommentList());
		badList.setAdapter(badAdapter);
		badList.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
				// 判断是否能刷新
				if (firstVisibleItem + visibleItemCount == totalItemCount) {
					badIsRefreshFoot = true;
				} else {
					badIsRefreshFoot = false;
				}
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
						&& badAdapter.getCount() < badData
								.getTotalComments() && !badLoading) {
					// 判断是否能刷新
					if (badIsRefreshFoot) {
						badLoading = true;
						// The page index is computed from badCurSize, which FlushBadData updates
						// after each appended page.
						pageIndex = badCurSize / badData.getPageNum();
						commentType = 2;
						httpPost(false);
					}
				}

			}
		});
	}
	
	private void initTotalListData() {
		goodList.setVisibility(View.GONE);
		middleList.setVisibility(View.GONE);
		badList.setVisibility(View.GONE);
		totalList.setVisibility(View.VISIBLE);
		
		// 第一次刷新
		totalCurSize = totalData.getCommentList().size();
		totalAdapter = new FMShopCommentAdapter(FMShopCommentActivity.this, totalData.getCommentList());
		totalList.setAdapter(totalAdapter);
		totalList.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
				// 判断是否能刷新
				if (firstVisibleItem + visibleItemCount == totalItemCount) {
					totalIsRefreshFoot = true;
				} else {
					totalIsRefreshFoot = false;
				}
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
						&& totalAdapter.getCount() < totalData
								.getTotalComments() && !totalLoading) {
					// 判断是否能刷新
					if (totalIsRefreshFoot) {
						totalLoading = true;
						// Sets the shared pageIndex and commentType before httpPost, since the
						// request body and the callback both read these fields.
						pageIndex = totalCurSize / totalData.getPageNum();
						commentType = 3;
						httpPost(false);
					}
				}

			}
		});
	}
	
	// 刷新好评列表数据
	public void FlushGoodData() {
		// Sizes are refreshed first so the next page index reflects rows just added;
		// notifyDataSetChanged then redraws the adapter, which was built on this same comment
		// list.
		goodCurSize = goodData.getCommentList().size();
		goodAdapter.notifyDataSetChanged();
	}
	
	// 刷新中评列表数据
	public void FlushMiddleData() {
		middleCurSize = middleData.getCommentList().size();
		middleAdapter.notifyDataSetChanged();
	}
	
	// 刷新差评列表数据
	public void FlushBadData() {
		badCurSize = badData.getCommentList().size();
		badAdapter.notifyDataSetChanged();
	}
	
	// 刷新全部评论列表数据
	public void FlushTotalData() {
		totalCurSize = totalData.getCommentList().size();
		totalAdapter.notifyDataSetChanged();
	}
	
	// 设置对应评论类型的取数据状态
	private void setLoading(int type, boolean loading) {
		// Type codes outside 0–3 change no flag.
		if(0 == type) {
			goodLoading = loading;
		} else if(1 == type) {
			middleLoading = loading;
		} else if(2 == type) {
			badLoading = loading;
		} else if(3 == type) {
			totalLoading = loading;
		}
	}
	
	/**
	 * 对话框，确定后退出
	 * 
	 * @param str
	 *            提示信息
	 */
	private void dialog(String str) {
		// The dialog can't be cancelled; its only button calls exit(), so every error routed here
		// leaves the screen.
		CustomDialog dialog = new CustomDialog(FMShopCommentActivity.this);
		dialog.setCancelable(false);
		dialog.setMessage(str);
		dialog.setLeftButton(getString(R.string.ok),
				new CustomDialog.OnLeftClickListener() {
					@Override
					public void onClickListener() {
						exit();
					}
				});
		dialog.show();
	}
	
	/**
	 * 跳转到评论界面
	 */
	private void comment() {
		// Only continues when at least one of the IMEI and the UDID is non-empty; otherwise shows
		// a notice and returns.
		if (TextUtils.isEmpty(FmTmApplication.getInstance().getFMUtil().getImei())
				&& TextUtils.isEmpty(FmTmApplication.getInstance().getFMUtil().getUdid())) 
		{
			CustomDialog dialog = new CustomDialog(this);
			dialog.setMessage(getString(R.string.no_imei_udid));
			dialog.setLeftButton(getString(R.string.ok),null);
			dialog.show();
			return;
		}
		//判断用户是否登录
		if(FmTmApplication.getInstance().getUserFmuid()==0)
		{
			Intent intent = new Intent(this, FMCommentActivity.class);
			intent.putExtra("goodsId", goodsId);
			intent.putExtra("goodsName", goodsName);
			intent.putExtra("imageUrl", imageUrl);
			startActivity(intent);
		}
		else
		{
			CustomDialog dialog = new CustomDialog(this);
			dialog.setMessage(getString(R.string.login_msg));
			
			dialog.setLeftButton(getString(R.string.yes),
					new CustomDialog.OnLeftClickListener() {

						@Override
						public void onClickListener() {
							Intent intent = new Intent(FMShopCommentActivity.this,
									LoginActivity.class);
							startActivity(intent);
						}
					});
			
			// A null listener on "no" leaves the button to the dialog's own handling.
			dialog.setRightButton(getString(R.string.no),null);
			dialog.show();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 回退
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			exit();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	
	@Override
	public void onClick(View v) {
		// Only the comment and back view ids act; other ids fall through and do nothing.
		switch (v.getId()) {
		case R.id.comment:
			comment();
			break;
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
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops the request queue when the screen is destroyed.
		mQueue.stop();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    // The action bar home item exits the same way as the back key.
	    case android.R.id.home:
	    	exit();
	        return true;
	    }
	    return super.onOptionsItemSelected(item);
	}
}
