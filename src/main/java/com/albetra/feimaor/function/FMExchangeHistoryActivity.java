/*
 * Shows the user's exchange history and gift list as two ListViews that share one empty-state
 * area, with a two-item menu bar for switching. loadExchanges and loadGifts each post a paged
 * request whose callback gets this activity and the isLoading flag. showExchangeList and
 * showGiftList rebuild the visible list from scratch, while the refresh methods only update the
 * existing adapter and footer. Each list keeps its own page index, total, loading dialog and
 * footer flag. onCreate requests only the exchange list, and the request queue it creates is
 * stopped in onDestroy.
 */
package com.albetra.feimaor.function;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.Mobi.fmutils.RequestManager;
import com.android.Mobi.fmutils.RequestUrlBuilder;
import com.android.Mobi.fmutils.http.HttpRequest;
import com.android.Mobi.fmutils.image.ApiRequest;
import com.albetra.feimaor.FeimaorApplication;
import com.albetra.feimaor.R;
import com.albetra.feimaor.model.ExchangeResult;
import com.albetra.feimaor.model.GiftResult;
import com.albetra.feimaor.view.CustomDialog;
import com.albetra.feimaor.view.CustomMenusView;
import com.albetra.feimaor.view.LoadingDialog;

import java.util.ArrayList;
import java.util.List;

public class FMExchangeHistoryActivity extends Activity implements View.OnClickListener {

	RequestManager requestQueue;

	ApiRequest bitmapCache;

	private int screenWidth = FeimaorApplication.getInstance().getAppResources().getDisplayMetrics().widthPixels;

	private float screenDensity = FeimaorApplication.getInstance().getAppResources().getDisplayMetrics().density;

	ExchangeResult exchangeResult;

	/**
	 * Set to the list size each time the exchange list is shown or refreshed.
	 */
	int exchangeCount;

	private CustomMenusView menuView;

	//上面的包裹
	LinearLayout emptyLayout;
	ListView exchangeList;
	ExchangeAdapter exchangeAdapter;
	/**
	 * Sent as pageIndex in every exchange request; it starts at 0 and nothing in this class
	 * changes it.
	 */
	int pageIndex = 0;
	LoadingDialog loadingDialog = null;
	boolean exchangeRefreshing = false;
	ImageView emptyImage;
	TextView emptyTitle;
	TextView emptyMessage;
	LinearLayout exchangeFooterView;
	Bitmap emptyBitmap;
	/**
	 * Compared with exchangeResult.getCount() to decide whether to add the loading footer, and
	 * with the adapter count to decide when to remove it.
	 */
	int totalPages;
	boolean exchangeLoading;
	/**
	 * Keeps the footer from being added twice or removed when it is not attached.
	 */
	boolean exchangeFooterShown = false;
	//上面的包裹

	//下面的包裹
	GiftResult giftResult;
	int giftCount;
	ListView giftList;
	GiftAdapter giftAdapter;
	LinearLayout giftFooter;
	int giftPageIndex = 0;
	LoadingDialog giftLoadingDialog = null;
	boolean giftRefreshing = false;
	int giftTotalPages;
	boolean giftLoading;
	boolean giftFooterShown = false;
	//下面的包裹

	public static Handler handler;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.function_exchangehistory_layout);

		this.requestQueue = RequestUrlBuilder.newRequestQueue(FMExchangeHistoryActivity.this);
		this.bitmapCache = FeimaorApplication.getInstance().getBitmapCache();
		FeimaorApplication.getInstance().addActivity(FMExchangeHistoryActivity.this);

		LinearLayout contentView = (LinearLayout) findViewById(R.id.ll_relativeLayout);
		// The content area uses the application's content width and height, and the background
		// bitmap is scaled to the screen width by that same content height.
		contentView.setLayoutParams(
				new RelativeLayout.LayoutParams(FeimaorApplication.getInstance().getContentWidth(), FeimaorApplication.getInstance().getContentHeight()));
		RelativeLayout titleLayout = (RelativeLayout) findViewById(R.id.ll_headerLayout);
		Bitmap contentBackground = this.bitmapCache.getScaledResourceBitmap(R.drawable.background2, screenWidth, FeimaorApplication.getInstance().getContentHeight());
		if(contentBackground != null) { // 设置页面背景图片
			@SuppressWarnings("deprecation")
			BitmapDrawable background = new BitmapDrawable(contentBackground);
			contentView.setBackgroundDrawable(background);
		}
		Bitmap titleBackground = this.bitmapCache.getResourceBitmap(R.drawable.titlebg);
		if(titleBackground != null) { // 设置标题背景
			@SuppressWarnings("deprecation")
			BitmapDrawable titleBackgroundDrawable = new BitmapDrawable(titleBackground);
			titleLayout.setBackgroundDrawable(titleBackgroundDrawable);
		}

		// Every onCreate assigns a new HistoryHandler here, so this static field refers to the
		// newest instance.
		handler = new HistoryHandler(FMExchangeHistoryActivity.this);

		Button backButton = (Button) findViewById(R.id.ll_back);
		backButton.setOnClickListener(this);

		emptyLayout = (LinearLayout) findViewById(R.id.eh_empty_area);
		emptyImage = (ImageView) findViewById(R.id.eh_empty_image);
		emptyTitle = (TextView) findViewById(R.id.eh_empty_title);
		emptyMessage = (TextView) findViewById(R.id.eh_empty_message);
		exchangeList = (ListView) findViewById(R.id.eh_exchangelist);
		giftList = (ListView) findViewById(R.id.eh_giftlist);

		List<String> buttonList = new ArrayList<String>();
		buttonList.add(getString(R.string.shake_popup5));
		buttonList.add(getString(R.string.shake_popup6));

		menuView = (CustomMenusView) findViewById(R.id.eh_menubar);
		menuView.setMenusText(buttonList, 0);

		menuView.setOnClickListener(new MenuClickListener(FMExchangeHistoryActivity.this));

		// At start only the exchange list is requested, with a loading dialog.
		loadExchanges(true);
	}

	/**
	 * 加载用户交换数据
	 */
	final void loadExchanges(boolean isLoading) { // 获取用户交换数据
		// isLoading decides whether a loading dialog is created, and the same flag is passed to
		// the callback.
		if(isLoading) {
			this.loadingDialog = new LoadingDialog(FMExchangeHistoryActivity.this);
		}
		// The body carries only the current page index, for example {"pageIndex":0} on the first
		// request.
		String contentBody = "{\"pageIndex\":"+pageIndex+"}";
		HttpRequest request = new HttpRequest(
				RequestUrlBuilder.buildUrl(FMExchangeHistoryActivity.this, "myexchange", FeimaorApplication.getInstance().getAppResources()),
				contentBody,
				new ExchangeRequestCallback(FMExchangeHistoryActivity.this, isLoading)
		);
        request.setTag((Object)"EXXH_post");
        request.prepare();
        requestQueue.add(request);
	}

	/**
	 * Works like loadExchanges against the "mygift" endpoint, using giftPageIndex,
	 * giftLoadingDialog and its own request tag.
	 */
	final void loadGifts(boolean isLoading) { // 获取用户礼品数据
		if(isLoading) {
			this.giftLoadingDialog = new LoadingDialog(FMExchangeHistoryActivity.this);
		}
		String contentBody = "{\"pageIndex\":"+giftPageIndex+"}";
		HttpRequest request = new HttpRequest(
				RequestUrlBuilder.buildUrl(FMExchangeHistoryActivity.this, "mygift", FeimaorApplication.getInstance().getAppResources()),
				contentBody,
				new GiftRequestCallback(FMExchangeHistoryActivity.this, isLoading)
		);
        request.setTag((Object)"EXCH_MON");
        request.prepare();
        requestQueue.add(request);
	}

	/**
	 * With zero entries the exchange list is hidden too, and the empty area shows the no-exchange
	 * image and texts in its place.
	 */
	final void showExchangeList() { // 显示交换列表，无数据时显示空页面
		exchangeList.setVisibility(View.VISIBLE);
		giftList.setVisibility(View.GONE);
		if(this.exchangeResult.getList().size() <= 0) {
			exchangeList.setVisibility(View.GONE);
			emptyLayout.setVisibility(View.VISIBLE);
			emptyBitmap = this.bitmapCache.getResourceBitmap(R.drawable.no_exchange);
			emptyImage.setImageBitmap(emptyBitmap);
			emptyTitle.setText(getString(R.string.no_exchange_title));
			emptyMessage.setText(getString(R.string.no_exchange_message));
		} else {
			emptyLayout.setVisibility(View.GONE);
		}
		exchangeCount = this.exchangeResult.getList().size();
		// A footer with a spinning progress image is added when totalPages exceeds getCount() and
		// no footer is attached, for example 50 against 20. It is removed once totalPages is no
		// longer larger.
		if(totalPages > this.exchangeResult.getCount() && !exchangeFooterShown) {
			// 还有更多数据，添加加载中的底部视图
			exchangeFooterView = (LinearLayout) LayoutInflater.from(getApplicationContext()).inflate(R.layout.list_footer, null);
			ImageView progressImage = (ImageView) exchangeFooterView.findViewById(R.id.footer_progress);
			Animation animation = AnimationUtils.loadAnimation(FMExchangeHistoryActivity.this, R.anim.rotate);
			animation.setInterpolator(new LinearInterpolator());
			progressImage.startAnimation(animation);
			exchangeList.addFooterView(exchangeFooterView);
			exchangeFooterShown = true;
		} else if(totalPages <= this.exchangeResult.getCount() && exchangeFooterShown) {
			exchangeFooterShown = false;
			exchangeList.removeFooterView(exchangeFooterView);
		}
		// Every call makes a new adapter and scroll listener. setAdapter runs after the footer
		// change, since older ListView versions need addFooterView to come before setAdapter.
		exchangeAdapter = new ExchangeAdapter(FMExchangeHistoryActivity.this, this.exchangeResult.getList());
		exchangeList.setAdapter(exchangeAdapter);
		exchangeList.setOnScrollListener(new ExchangeScrollListener(FMExchangeHistoryActivity.this));
	}

	/**
	 * Keeps the existing adapter and does nothing until showExchangeList has made one. It drops
	 * the footer once the adapter holds at least totalPages items.
	 */
	public final void refreshExchangeList() { // 在本地数据改变时，刷新列表
		exchangeCount = this.exchangeResult.getList().size();
		if(exchangeAdapter != null) {
			if(exchangeAdapter.getCount() >= totalPages) {
				if(exchangeFooterShown) {
					exchangeFooterShown = false;
					exchangeList.removeFooterView(exchangeFooterView);
				}
			}
			exchangeAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Applies the same rules as showExchangeList to the gift list, using the gift fields and the
	 * no-gift image and texts.
	 */
	final void showGiftList() { // 显示礼品列表，无数据时显示空页面
		exchangeList.setVisibility(View.GONE);
		giftList.setVisibility(View.VISIBLE);
		if(this.giftResult.getList().size() <= 0) {
			giftList.setVisibility(View.GONE);
			emptyLayout.setVisibility(View.VISIBLE);
			emptyBitmap = this.bitmapCache.getResourceBitmap(R.drawable.no_gift);
			emptyImage.setImageBitmap(emptyBitmap);
			emptyTitle.setText(getString(R.string.no_gift_title));
			emptyMessage.setText(getString(R.string.no_gift_message));
		} else {
			emptyLayout.setVisibility(View.GONE);
		}
		giftCount = this.giftResult.getList().size();
		if(giftTotalPages > this.giftResult.getCount() && !giftFooterShown) {
			// 还有更多数据，添加加载中的底部视图
			giftFooter = (LinearLayout) LayoutInflater.from(getApplicationContext()).inflate(R.layout.list_footer, null);
			ImageView progressImage = (ImageView) giftFooter.findViewById(R.id.footer_progress);
			Animation animation = AnimationUtils.loadAnimation(FMExchangeHistoryActivity.this, R.anim.rotate);
			animation.setInterpolator(new LinearInterpolator());
			progressImage.startAnimation(animation);
			giftList.addFooterView(giftFooter);
			giftFooterShown = true;
		} else if(giftTotalPages <= this.giftResult.getCount() && giftFooterShown) {
			giftFooterShown = false;
			giftList.removeFooterView(giftFooter);
		}
		giftAdapter = new GiftAdapter(FMExchangeHistoryActivity.this, this.giftResult.getList());
		giftList.setAdapter(giftAdapter);
		giftList.setOnScrollListener(new GiftScrollListener(FMExchangeHistoryActivity.this));
	}

	/**
	 * Gift counterpart of refreshExchangeList; the adapter count is compared against
	 * giftTotalPages.
	 */
	public final void refreshGiftList() { // 在本地数据改变时，刷新列表
		giftCount = this.giftResult.getList().size();
		if(giftAdapter != null) {
			if(giftAdapter.getCount() >= giftTotalPages) {
				if(giftFooterShown) {
					giftFooterShown = false;
					giftList.removeFooterView(giftFooter);
				}
			}
			giftAdapter.notifyDataSetChanged();
		}
	}

	final void showMessageDialog(String message) { // 显示不可取消的提示对话框
		CustomDialog dialog = new CustomDialog(FMExchangeHistoryActivity.this);
		dialog.setContentText(message);
		dialog.setCancelable(false);
		dialog.setConfirmButton(getString(R.string.confirm), new DialogConfirmListener(FMExchangeHistoryActivity.this));
		dialog.show();
	}

	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.ll_back:
				FeimaorApplication.getInstance().finishActivity(this);
				break;
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is routed through the application's finishActivity, like the back button, and
		// returning true consumes the event.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			FeimaorApplication.getInstance().finishActivity(FMExchangeHistoryActivity.this);
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	public void onResume() {
		super.onResume();
	}

	final void closePage() { // 关闭当前页面
		FeimaorApplication.getInstance().finishActivity(FMExchangeHistoryActivity.this);
	}

	public void onDestroy() {
		super.onDestroy();
		// Stops the queue created in onCreate, so each activity instance ends its own queue.
		this.requestQueue.stop();
	}
}
