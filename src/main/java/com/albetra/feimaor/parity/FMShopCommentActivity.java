/*
 * Shows a product's comments in four categories (good, middle, bad, all), each with its own
 * ListView, only one visible at a time and picked by commType. onCreate reads the product and its
 * counts from the Intent, fills the category menu, then calls loadComments(true) to send a JSON
 * request through CommentRequest. initLists dereferences the CommentList field for the current
 * commType, so that data must be set before it is called. The refresh methods then update the
 * visible list and drop its loading footer once every comment is shown. commType and pageIndex are
 * shared state that every request reads.
 */
package com.albetra.feimaor.parity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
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

import com.albetra.common.net.HttpTask;
import com.albetra.feimaor.FeimaorApplication;
import com.albetra.feimaor.R;
import com.albetra.feimaor.model.CommentList;
import com.albetra.feimaor.util.BitmapLoader;
import com.albetra.feimaor.view.CustomCommentMenusView;
import com.albetra.feimaor.view.DialogClickListener;
import com.albetra.feimaor.view.DialogClickListener2;
import com.albetra.feimaor.view.LoadingDialog;
import com.albetra.feimaor.view.MessageDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * 查看评论
 */
public class FMShopCommentActivity extends Activity implements View.OnClickListener{
	private CustomCommentMenusView menusView;
	private String goodsId, goodsName, imageUrl;
	LoadingDialog loadingDialog;
	HttpTask commentTask;
	ListView totalList, goodList, middleList, badList;
	CommentAdapter totalAdapter, goodAdapter, middleAdapter, badAdapter;
	boolean commentsLoaded;
	boolean listsReady;
	
	CommentList totalData;
	CommentList goodData;
	CommentList middleData;
	CommentList badData;
	/**
	 * Page number sent in every request; starts at 0.
	 */
	int pageIndex = 0;
	/**
	 * 评论类型  0好评 1中评 2差评 3全部
	 */
	int commType = 0;
	
	boolean totalLoaded = false;
	boolean goodLoaded = false;
	boolean middleLoaded = false;
	boolean badLoaded = false;
	
	/**
	 * Number of items each list currently shows, set from the data in initLists and the refresh
	 * methods.
	 */
	int totalCount = 0;
	int goodCount = 0;
	int middleCount = 0;
	int badCount = 0;
	
	/**
	 * Static, so it points at the handler of the most recently created instance of this activity.
	 */
	public static Handler callbackHandler;
	
	/**
	 * Category counts from the Intent; middleComment is derived, not passed in.
	 */
	int goodComment, middleComment, badComment, totalComment;
	
	LinearLayout totalFooter , goodFooter, middleFooter, badFooter;
	/**
	 * Each flag records whether that list's footer is attached, so a footer is added at most once
	 * and removed only when present.
	 */
	boolean totalFooterAdded = false, goodFooterAdded = false, middleFooterAdded = false, badFooterAdded = false;
	boolean dataReady;
	boolean refreshing;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, because window features cannot be requested after
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		
		setContentView(R.layout.shop_comment);
		FeimaorApplication.getInstance().addActivity(this);
		
		LinearLayout main = (LinearLayout) findViewById (R.id.main);
		int w = FeimaorApplication.getInstance().getScreenWidth();
		int h = FeimaorApplication.getInstance().getScreenHeight();
		
		// Sizes the root to the full screen in pixels; the RelativeLayout params assume the root's
		// parent is a RelativeLayout.
		main.setLayoutParams(new RelativeLayout.LayoutParams(w, h));
		
		BitmapLoader cacheManager = FeimaorApplication.getInstance().getCacheManager();
		int width = FeimaorApplication.getInstance().getScreenWidth();
		FeimaorApplication.getInstance().getScreenHeight();
		// Loaded through the shared cache so onDestroy can recycle it by the same resource id.
		Bitmap bg = cacheManager.loadBitmap(R.drawable.comment_bg2, width);
		main.setBackgroundDrawable(new BitmapDrawable(bg));
		
		Button commenImageButton = (Button) findViewById(R.id.comment);
		commenImageButton.setOnClickListener(this);
		// The comment button starts hidden, so its branch in onClick runs only once the button is
		// shown.
		commenImageButton.setVisibility(View.GONE);
		
		callbackHandler = new CallbackHandler(this);
		
		Intent intent = getIntent();
		goodsId = intent.getStringExtra("goodsId");
		goodsName = intent.getStringExtra("goodsName");
		imageUrl = intent.getStringExtra("imageUrl");
		goodComment = intent.getIntExtra("goodComment", 0);
		badComment = intent.getIntExtra("badComment", 0);
		totalComment = intent.getIntExtra("totalComment", 0);
		// Example: total 10, good 6, bad 1 gives middle 10 - 6 - 1 = 3. Missing extras default to
		// 0.
		middleComment = totalComment - goodComment - badComment;
		
		
		//默认显示好评，没有好评时显示全部
		if(goodComment == 0) {
			commType = 3;
		}
		
		// Both lists follow the commType order 0 good, 1 middle, 2 bad, 3 all, and are passed to
		// the menu together with commType.
		List<String> names = new ArrayList<String>();
		List<String> params = new ArrayList<String>();
		
		names.add(getString(R.string.FMFrindCommentActivity_goodcomment));
		names.add(getString(R.string.FMComparePriceActivity_middlecomment));
		names.add(getString(R.string.FMComparePriceActivity_badcomment));
		names.add(getString(R.string.FMComparePriceActivity_totalcomment));
		
		// Builds the decimal text of the count, e.g. 6 becomes "6".
		params.add(new StringBuilder(String.valueOf(goodComment)).toString());
		params.add(new StringBuilder(String.valueOf(middleComment)).toString());
		params.add(new StringBuilder(String.valueOf(badComment)).toString());
		params.add(new StringBuilder(String.valueOf(totalComment)).toString());
		
		menusView=(CustomCommentMenusView)findViewById(R.id.menusView);
		menusView.setMenusText(names, params,commType);
		
		menusView.setOnClickListener(new MenusClickListener(this));
		
		loadComments(true);
	}

	final void loadComments(boolean foreload) {
		
		// With foreload false no dialog is created, so the request runs without blocking the
		// screen.
		if (foreload) {
			loadingDialog = new LoadingDialog(this);
			loadingDialog.show();
			loadingDialog.setOnDismissListener(new LoadingDismissListener(this));
		}
		
		// Example: goodsId "123", commType 0, pageIndex 0 gives
		// {"goodsId":"123","commType":0,"pageIndex":0,"author":0}; goodsId is inserted without
		// escaping.
		String cParams = "{\"goodsId\":\"" + goodsId + "\",\"commType\":" + commType + ",\"pageIndex\":" + pageIndex + ",\"author\":0}";
		commentTask = new CommentRequest(this, this, FeimaorApplication.getInstance().getOpCodeA(), FeimaorApplication.getInstance().getUtil(), foreload);
		commentTask.execute("productComment", cParams, cParams, true);
	}
	
	/**
	 * 按当前评论类型显示对应列表，数据未取完时加上加载中的底部视图
	 */
	final void initLists() {
		totalList = (ListView) findViewById(R.id.totalList);
		goodList = (ListView) findViewById(R.id.goodList);
		middleList = (ListView) findViewById(R.id.middleList);
		badList = (ListView) findViewById(R.id.badList);
		((Button) findViewById(R.id.back)).setOnClickListener(this);
		
		// Each branch shows one list, hides the other three, and reads only the data field for
		// that category; any other commType value changes nothing.
		if (commType == 0) {
			goodList.setVisibility(View.VISIBLE);
			middleList.setVisibility(View.GONE);
			badList.setVisibility(View.GONE);
			totalList.setVisibility(View.GONE);
			goodCount = goodData.getItems().size();
			// A footer is needed only when more comments exist than one page holds. Example:
			// totalCount 25, pageSize 10 gives 25 > 10, so the spinner is added. The flag stops a
			// repeat call from adding a second one.
			if (goodData.getTotalCount() > goodData.getPageSize() && !goodFooterAdded) {
				goodFooter = (LinearLayout) LayoutInflater.from(getApplicationContext()).inflate(R.layout.bottom_progress_bar, null);
				ImageView loading = (ImageView) goodFooter.findViewById(R.id.loading);
				// The linear interpolator keeps the loading image turning at a steady speed.
				Animation animation = AnimationUtils.loadAnimation(this, R.anim.loading);
				animation.setInterpolator(new LinearInterpolator());
				loading.startAnimation(animation);
				// The footer is added before setAdapter, which older Android versions require for
				// list footers.
				goodList.addFooterView(goodFooter);
				goodFooterAdded = true;
			}
			// A new adapter is built on each call; refreshGoodList later notifies this adapter
			// after more items arrive.
			goodAdapter = new CommentAdapter(this, goodData.getItems());
			goodList.setAdapter(goodAdapter);
			// The scroll listener is attached only to the list being shown.
			goodList.setOnScrollListener(new GoodScrollListener(this));
		} else if (1 == commType) {
			goodList.setVisibility(View.GONE);
			middleList.setVisibility(View.VISIBLE);
			badList.setVisibility(View.GONE);
			totalList.setVisibility(View.GONE);
			middleCount = middleData.getItems().size();
			if (middleData.getTotalCount() > middleData.getPageSize() && !middleFooterAdded) {
				middleFooter = (LinearLayout) LayoutInflater.from(getApplicationContext()).inflate(R.layout.bottom_progress_bar, null);
				ImageView loading = (ImageView) middleFooter.findViewById(R.id.loading);
				Animation animation = AnimationUtils.loadAnimation(this, R.anim.loading);
				animation.setInterpolator(new LinearInterpolator());
				loading.startAnimation(animation);
				middleList.addFooterView(middleFooter);
				middleFooterAdded = true;
			}
			middleAdapter = new CommentAdapter(this, middleData.getItems());
			middleList.setAdapter(middleAdapter);
			middleList.setOnScrollListener(new MiddleScrollListener(this));
		} else if (2 == commType) {
			goodList.setVisibility(View.GONE);
			middleList.setVisibility(View.GONE);
			badList.setVisibility(View.VISIBLE);
			totalList.setVisibility(View.GONE);
			badCount = badData.getItems().size();
			if (badData.getTotalCount() > badData.getPageSize() && !badFooterAdded) {
				badFooter = (LinearLayout) LayoutInflater.from(getApplicationContext()).inflate(R.layout.bottom_progress_bar, null);
				ImageView loading = (ImageView) badFooter.findViewById(R.id.loading);
				Animation animation = AnimationUtils.loadAnimation(this, R.anim.loading);
				animation.setInterpolator(new LinearInterpolator());
				loading.startAnimation(animation);
				badList.addFooterView(badFooter);
				badFooterAdded = true;
			}
			badAdapter = new CommentAdapter(this, badData.getItems());
			badList.setAdapter(badAdapter);
			badList.setOnScrollListener(new BadScrollListener(this));
		} else if (3 == commType) {
			goodList.setVisibility(View.GONE);
			middleList.setVisibility(View.GONE);
			badList.setVisibility(View.GONE);
			totalList.setVisibility(View.VISIBLE);
			totalCount = totalData.getItems().size();
			if (totalData.getTotalCount() > totalData.getPageSize() && !totalFooterAdded) {
				totalFooter = (LinearLayout) LayoutInflater.from(getApplicationContext()).inflate(R.layout.bottom_progress_bar, null);
				ImageView loading = (ImageView) totalFooter.findViewById(R.id.loading);
				Animation animation = AnimationUtils.loadAnimation(this, R.anim.loading);
				animation.setInterpolator(new LinearInterpolator());
				loading.startAnimation(animation);
				totalList.addFooterView(totalFooter);
				totalFooterAdded = true;
			}
			totalAdapter = new CommentAdapter(this, totalData.getItems());
			totalList.setAdapter(totalAdapter);
			totalList.setOnScrollListener(new TotalScrollListener(this));
		}
	}
	
	/**
	 * Recounts the good items, redraws the list and removes the footer once the adapter holds
	 * every comment. Example: totalCount 25 and 25 items shown gives 25 >= 25, so the footer goes
	 * and the flag clears.
	 */
	public final void refreshGoodList() {
		goodCount = goodData.getItems().size();
		goodAdapter.notifyDataSetChanged();
		if (goodAdapter.getCount() >= goodData.getTotalCount() && goodFooterAdded) {
			goodFooterAdded = false;
			goodList.removeFooterView(goodFooter);
		}
	}
	
	/**
	 * Same steps as refreshGoodList, applied to the middle list, its data and its footer.
	 */
	public final void refreshMiddleList() {
		middleCount = middleData.getItems().size();
		middleAdapter.notifyDataSetChanged();
		if (middleAdapter.getCount() >= middleData.getTotalCount() && middleFooterAdded) {
			middleFooterAdded = false;
			middleList.removeFooterView(middleFooter);
		}
	}
	
	/**
	 * Same steps as refreshGoodList, applied to the bad list, its data and its footer.
	 */
	public final void refreshBadList() {
		badCount = badData.getItems().size();
		badAdapter.notifyDataSetChanged();
		if (badAdapter.getCount() >= badData.getTotalCount() && badFooterAdded) {
			badFooterAdded = false;
			badList.removeFooterView(badFooter);
		}
	}
	
	/**
	 * Same steps as refreshGoodList, applied to the list of all comments.
	 */
	public final void refreshTotalList() {
		totalCount = totalData.getItems().size();
		totalAdapter.notifyDataSetChanged();
		if (totalAdapter.getCount() >= totalData.getTotalCount() && totalFooterAdded) {
			totalFooterAdded = false;
			totalList.removeFooterView(totalFooter);
		}
	}
	
	final void showErrorDialog(String message) {
		MessageDialog dialog = new MessageDialog(this);
		// Not cancelable, so the dialog closes only through its OK button and
		// ErrorDialogClickListener.
		dialog.setCancelable(false);
		dialog.setMessage(message);
		dialog.setButton(getString(R.string.ok), new ErrorDialogClickListener(this));
		dialog.show();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				FeimaorApplication.getInstance().removeActivity(FMShopCommentActivity.this);
				result = true;
				break;
			default :
				result = super.onKeyDown(keyCode, event);
				break;
		}
		return result;
	}
	
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			FeimaorApplication.getInstance().removeActivity(this);
			break;
			
 		case R.id.comment:
			// Commenting needs a device id: if both IMEI and UDID are empty, a notice is shown and
			// nothing else happens.
			if(TextUtils.isEmpty(FeimaorApplication.getInstance().getUtil().getImei()) && TextUtils.isEmpty(FeimaorApplication.getInstance().getUtil().getUdid())) {
				MessageDialog noImeiUdid = new MessageDialog(this);
				noImeiUdid.setMessage(getString(R.string.no_imei_udid));
				noImeiUdid.setButton(getString(R.string.ok), (DialogClickListener) null);
				noImeiUdid.show();
				return;
			}
			
			final String token = FeimaorApplication.getInstance().getUser().getAccount().getToken();
			// An empty token means no login: the dialog's yes button goes to LoginClickListener
			// and no has no listener.
			if (TextUtils.isEmpty(token)) {
				MessageDialog d = new MessageDialog(this);
				d.setMessage(getString(R.string.login_msg));
				d.setButton(getString(R.string.yes), new LoginClickListener(this));
				d.setButton(getString(R.string.no), (DialogClickListener2) null);
				d.show();
				return;
			}
			// Opens the comment editor for the same product, passing on the values this screen
			// received.
			Intent i1 = new Intent(this, FMCommentActivity.class);
			i1.putExtra("goodsId", goodsId);
			i1.putExtra("goodsName", goodsName);
			i1.putExtra("imageUrl", imageUrl);
			startActivity(i1);
			break;
		}
		
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	/**
	 * Ends the screen the same way as the back button.
	 */
	final void closeActivity() {
		FeimaorApplication.getInstance().removeActivity(this);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		 BitmapLoader cacheManager = FeimaorApplication.getInstance().getCacheManager();
		 // Frees the background loaded in onCreate, looked up by the same resource id.
		 cacheManager.recycleBitmap(R.drawable.comment_bg2);
	}
}
