/*
 * Shows a price comparison page for one product, opened either by barcode or by goodsId. onCreate
 * reads its inputs from the saved state or the intent. It then parses a response it already has
 * (saved state or the data extra) or calls httpPost, and both paths end in initLayout. initLayout
 * fills mainLayout from the shared data field with a head, nearby prices, shops, online stores,
 * taobaolist rows and two comment sections. The static mHandler and onActivityResult later change
 * those same data objects and the reply lists through maps keyed by comment id, and dataStr keeps
 * the raw response so the page can be rebuilt from onSaveInstanceState.
 */
package com.albetra.parity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.android.Mobi.fmutils.FMutils;
import com.android.Mobi.fmutils.FMutilsError;
import com.android.Mobi.fmutils.Listener;
import com.android.Mobi.fmutils.RequestQueue;
import com.android.Mobi.fmutils.cache.SelfImageoader;
import com.android.Mobi.fmutils.image.NetBitmapworkImageView;
import com.android.Mobi.fmutils.image.NetworkImageView;
import com.android.Mobi.fmutils.request.JsonObjectRequest;
import com.android.Mobi.fmutils.toolbox.BitmapLoader;
import com.android.Mobi.fmutils.toolbox.ImageLoader;
import com.albetra.BaseActionBarActivity;
import com.albetra.FmTmApplication;
import com.albetra.R;
import com.albetra.compare.FMCaptureActivity;
import com.albetra.compare.FMNoGoodsPriceActivity;
import com.albetra.entity.BaseEntity;
import com.albetra.entity.FMComparePriceEntity;
import com.albetra.entity.FMComparePriceEshopListEntity;
import com.albetra.entity.FMComparePriceEshopListInfoEntity;
import com.albetra.entity.FMComparePriceFrindCommentListEntity;
import com.albetra.entity.FMComparePriceNearListInfoEntity;
import com.albetra.entity.FMComparePriceShopCommentListEntity;
import com.albetra.entity.FMComparePriceShopListEntity;
import com.albetra.entity.FMComparePriceShopListInfoEntity;
import com.albetra.entity.FMComparePriceShopListInfoSaleEntity;
import com.albetra.entity.FMFrindCommentListInfoEntity;
import com.albetra.entity.FMHistoryBarcodeEntity;
import com.albetra.entity.FMShopCommentListInfoEntity;
import com.albetra.entity.FMTaobaoListInfoEntity;
import com.albetra.entity.GoodsInfoEntity;
import com.albetra.entity.Location;
import com.albetra.entity.SimpleReplyEntity;
import com.albetra.entity.StartEntity;
import com.albetra.mine.account.LoginActivity;
import com.albetra.mine.history.FMHistoryBarcodeManager;
import com.albetra.plan.FMPlanListDialog;
import com.albetra.promotion.AusleseFromCompareActivity;
import com.albetra.util.DialogUtils;
import com.albetra.util.FMCollectManager;
import com.albetra.util.FMStatisticsManager;
import com.albetra.util.Share;
import com.albetra.view.CustomDialog;
import com.albetra.view.CustomDialog.OnLeftClickListener;
import com.albetra.view.CustomTextView;
import com.albetra.view.FMToast;
import com.albetra.view.ProgressDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * The activity is the click listener for most of its own static views, and onClick switches on the
 * view id. A view registered with setOnClickListener(this) needs a case in that switch, or its
 * clicks do nothing.
 */
public class FMComparePriceActivity extends BaseActionBarActivity implements OnClickListener {
	private View errorView;
	private View actionsView;
	private ProgressDialog pd;
	/**
	 * Launch source, read from the intent or the saved state, and -1 when the extra is absent. The
	 * only value tested here is 23, which makes the scan button close the page instead of opening
	 * the scanner.
	 */
	private int from;
	/**
	 * Static, so every instance of this activity shares it and it outlives them. initLayout
	 * overwrites it from the response, and the share action and reply listeners read it at click
	 * time, so they see the value from whichever page set it last.
	 */
	private static String goodsId;
	/**
	 * Result of doEncrypt(barcode); it is sent in the barcode request body.
	 */
	private String session;
	private String barcode;
	/**
	 * Starts empty and is replaced by the start entity's jiaid when one exists.
	 */
	private String userid = "";

	/**
	 * initLayout sets each flag when its section has no rows. noShop, noEshop and noNear together
	 * decide whether the no-price placeholder appears.
	 */
	private boolean noShop = false;
	private boolean noEshop = false;
	private boolean noNear = false;
	private boolean noTaobao = false;

	private LinearLayout mainLayout;

	private TextView planText;
	private ImageView planIcon;
	private TextView saleText;
	private TextView relatedSaleText;
	private ImageView relatedSaleIcon;

	private RelativeLayout cuxiao;
	private LinearLayout relatedSale;
	private ImageView like;

	private double longitude;
	private double latitude;

	private LinearLayout shopComment;
	private FMComparePriceFrindCommentListEntity feimaorComment;
	private LinearLayout feimaorCommentLayout;
	/**
	 * Both comment sections add to goodComment, while they assign totalComment, so after
	 * initLayout totalComment holds the count of the section that ran last.
	 */
	private int goodComment = 0;
	private int totalComment = 0;

	/**
	 * Avatar views and bitmaps of the friend comment rows, sized to the comment list on each
	 * build. Bitmaps left in the array are recycled at the start of the next build.
	 */
	private NetBitmapworkImageView[] feimaorImage;
	private Bitmap[] feimaorImageBitmap;
	/**
	 * Logo and picture views of the shop, online store, promotion and taobaolist rows, indexed
	 * like the list each was built from.
	 */
	private NetworkImageView[] shopImage, eShopImage, saleIcon, taobaoImage;
	private ImageLoader loader;
	private BitmapLoader cacheLoader;

	private RequestQueue mQueue;
	private Bitmap loading;
	private Bitmap load_fail;
	private Bitmap logo_load_fail;

	private SoundPool mSoundPool;

	/**
	 * Read from the application's display metrics when the object is constructed. It turns dp into
	 * pixels for the 12dp rank icons and the 60 and 121 dp text insets.
	 */
	private float density = FmTmApplication.getInstance().getFMUtil().getDisplayMetrics().density;

	private Bitmap bg;

	/**
	 * resContent of the last good response. initLayout, the click handlers and mHandler all read
	 * and change this one object, so it must be set before any of them run.
	 */
	private FMComparePriceEntity data;
	private NetworkImageView image;

	private int screenWidth = FmTmApplication.getInstance().getFMUtil()
			.getDisplayMetrics().widthPixels;

	/**
	 * Public and static so that code holding the reference, such as the exit confirmation dialog,
	 * can post to it. Each onCreate replaces it with a handler bound to the new instance.
	 */
	public static Handler mHandler;
	private int id = -1;
	/**
	 * Stops showPlanList from starting the plan dialog twice before this activity resumes;
	 * onResume clears it.
	 */
	private boolean isShow = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.compare_price);

		// Each activity gets its own request queue, and the image loader runs on it. onDestroy
		// stops the queue, which ends both the price request and any pending image loads.
		mQueue = FMutils.newRequestQueue(this);
		loader = new SelfImageoader(mQueue, null);
		cacheLoader = FmTmApplication.getInstance().getLoader();

		FmTmApplication.getInstance().addActivity(this);

		Intent intent = getIntent();

		// A recreated activity takes its inputs from the saved bundle and puts the saved start
		// entity back into the application before userid is read from it below. A fresh start
		// reads the intent extras instead.
		if (savedInstanceState != null) {
			StartEntity startEntity = (StartEntity) savedInstanceState
					.getSerializable("startEntity");
			FmTmApplication.getInstance().setStartEntity(startEntity);
			from = savedInstanceState.getInt("from");
			goodsId = savedInstanceState.getString("goodsId");
			barcode = savedInstanceState.getString("barcode");
		} else {
			from = intent.getIntExtra("from", -1);
			goodsId = intent.getStringExtra("goodsId");
			barcode = intent.getStringExtra("barcode");
		}

		if (FmTmApplication.getInstance().getStartEntity() != null) {
			userid = FmTmApplication.getInstance().getStartEntity()
					.getUserInfo().getJiaid();
		}

		// A single stream on the music channel; onDestroy releases it.
		mSoundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Every case changes data in place. The rows that initLayout built captured these
				// same entity objects, so a changed isCollect is what the next row click passes
				// on. Cases 162 and 271 take an online store row index in arg1, and 2713 and 2714
				// take a taobaolist row index; an index outside the list throws.
				switch (msg.what) {
				case 162:
					// 收藏成功
					int pos = msg.arg1;
					String str = (String) msg.obj;
					data.getEshopPriceList().getEshoplist().get(pos)
							.setIsCollect(1);

					break;
				// The like icon changes together with isCollect, so the next call to collect()
				// takes the opposite action.
				case 321:
					// 取消收藏成功
					data.getGoodsInfo().setIsCollect(0);
					like.setBackgroundResource(R.mipmap.collect);

					break;
				case 271:
					// 取消收藏成功
					int pos2 = msg.arg1;
					String str2 = (String) msg.obj;
					data.getEshopPriceList().getEshoplist().get(pos2)
							.setIsCollect(0);

					break;
				case 123:
					// 收藏成功
					data.getGoodsInfo().setIsCollect(1);
					like.setBackgroundResource(R.mipmap.has_collected);
				break;
				
				case 2713:
					// 淘宝收藏成功
					int pos3 = msg.arg1;
					String str3 = (String) msg.obj;
					data.getTaobaolist().get(pos3).setIsCollect(1);
					
					break;
				case 2714:
					// 淘宝取消收藏成功
					int pos4 = msg.arg1;
					String str4 = (String) msg.obj;
					data.getTaobaolist().get(pos4).setIsCollect(0);
					
					break;
				case 22:
					FmTmApplication.getInstance().softwareCommentDialog(
							FMComparePriceActivity.this);
					break;
				// Resets the pending comment text, the grade and the reply text to the values
				// exit() tests for, then closes without asking again.
				case 3210:
					FmTmApplication.getInstance().setCommentText(null);
					FmTmApplication.getInstance().setGrade(5);
					FmTmApplication.getInstance().setReplyCommentText(null);
					exitActivity();
					break;
				// Runs exit() again, which asks again unless those three values were reset first.
				case 561:
					exit();
					break;
				case 2717:
					// 新增评论：更新统计并刷新评论区
					if (data != null) {
						// msg.obj must be a JSONObject holding one comment; fastjson parses it
						// again through its string form.
						JSONObject json = (JSONObject) msg.obj;
						if (json != null) {
							FMFrindCommentListInfoEntity item = JSON.parseObject(
									json.toString(),
									new TypeReference<FMFrindCommentListInfoEntity>() {
									});
							FMComparePriceFrindCommentListEntity feimaor = data
									.getFeimaoCommentList();
							// With no friend comment list yet, the parsed item is stored as the
							// list. Otherwise the counts are raised and the item is inserted into
							// the existing list.
							if (feimaor == null) {
								data.setFeimaoCommentList(item);
								data.getFeimaoCommentList();
							} else {
								// A grade over 3 counts as good and a grade under 2 as bad; grades
								// from 2 to 3 only raise the total. For example, grade 4 adds one
								// good and one total, while grade 2.5 adds only one total.
								float grade = item.getGrade();
								if (grade > 3.0f) {
									int good = feimaor.getFeimaorGoodComment() + 1;
									feimaor.setFeimaorGoodComment(good);
								} else if (grade < 2.0f) {
									int bad = feimaor.getFeimaorBadComment() + 1;
									feimaor.setFeimaorBadComment(bad);
								}
								int total = feimaor.getFeimaorTotalComment() + 1;
								feimaor.setFeimaorTotalComment(total);
								feimaor.insertComment(item);
							}

							// Only the friend comment container is emptied and refilled, so the
							// section keeps its place in mainLayout; addFeimaorComment reads the
							// raised counts from data. The shop comment section is hidden
							// afterwards.
							feimaorCommentLayout.removeAllViews();
							addFeimaorComment();

							if (shopComment != null) {
								shopComment.setVisibility(View.GONE);
							}
						}
					}
					break;
				}
				super.handleMessage(msg);
			}
		};

		// Both paths expect the whole response wrapper, with resContent inside, which is the same
		// string httpPost stores in dataStr. A string that parses to no resContent falls back to a
		// network request.
		if(savedInstanceState != null){
			dataStr = savedInstanceState.getString("data");
			if(!TextUtils.isEmpty(dataStr)){	
				data = JSON.parseObject(dataStr,
						new TypeReference<BaseEntity<FMComparePriceEntity>>() {
						}).getResContent();
				if(data != null){
					initLayout();
				}else{
					httpPost();
				}
			}else{
				httpPost();
			}
		}else{
			// A barcode launch may carry a fetched response in the data extra, but a goodsId
			// launch always goes to the network.
			if (!TextUtils.isEmpty(barcode)) {
				session = FmTmApplication.getInstance().getFMUtil()
						.doEncrypt(barcode);
				dataStr = intent.getStringExtra("data");
				if(!TextUtils.isEmpty(dataStr)){	
					data = JSON.parseObject(dataStr,
							new TypeReference<BaseEntity<FMComparePriceEntity>>() {
							}).getResContent();
					if(data != null){
						initLayout();
					}else{
						httpPost();
					}
				}else{
					httpPost();
				}
			} else {
				httpPost();
			}
		}

		View share = findViewById(R.id.compareShare);
		share.setOnClickListener(this);
		setMiddleView(FmTmApplication.getInstance().getMiddleTextInActionBar(
				getString(R.string.AlarmReceiver_feimaor)));

		// The location is read once; longitude and latitude stay 0 when the application has none.
		Location location = FmTmApplication.getInstance().getLocation();
		// 经纬度
		if (location != null) {
			longitude = location.getLongitude();
			latitude = location.getLatitude();
		}
		actionsView = findViewById(R.id.actions);
		// Any touch on the actions overlay hides it and consumes the event, so while the overlay
		// is shown no touch reaches the views beneath it.
		actionsView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				actionsView.setVisibility(View.GONE);
				return true;
			}
		});

		// The reload button inside errorView sends the request again through onClick.
		errorView = findViewById(R.id.error);
		findViewById(R.id.text_offline_reload).setOnClickListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// History is saved on every pause, not only on leaving, and uses the head image as it
		// currently is. A page whose data never loaded saves nothing.
		if (barcode != null && data != null) {
			// 保存当前数据到历史记录
			saveBarcodeHistory();
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// The actions item stays disabled until data exists. After loading, httpPost's success
		// path calls invalidateOptionsMenu so this runs again.
		menu.findItem(R.id.actions).setEnabled(data != null);
		return true;
	}

	/**
	 * The cache key is the MD5 string of the barcode, the same key the records inserted by
	 * initLayout carry, so all of them point at one cached picture. With an image URL the bitmap
	 * currently shown in image is saved, and nothing is saved when image has no drawable yet.
	 * Without a URL, the load_fail resource is saved.
	 */
	private void saveBarcodeHistory() {
		FMHistoryBarcodeManager manager = FMHistoryBarcodeManager.getInstance();

		String filepath = FmTmApplication.getInstance().getFMUtil()
				.getMD5Str(barcode);
		if (!data.getGoodsInfo().getImageUrl().isEmpty()) {
			BitmapDrawable pictureDrawable = image != null ? ((BitmapDrawable) image
					.getDrawable()) : null;
			if (pictureDrawable != null) {
				manager.saveToCache(filepath, pictureDrawable.getBitmap(),
						true);
			}
		} else {
			BitmapDrawable pictureDrawable = (BitmapDrawable) getResources()
					.getDrawable(R.mipmap.load_fail);
			if (pictureDrawable != null) {
				manager.saveToCache(filepath, pictureDrawable.getBitmap(),
						true);
			}

		}

		// Fields the page does not show are passed as 0, -1 or empty strings.
		FMHistoryBarcodeEntity historyEntity = new FMHistoryBarcodeEntity(0,
				barcode, data.getGoodsInfo().getGoodsName(), data
						.getGoodsInfo().getTotalprice(), filepath, "", -1,
				data.getGoodsInfo().getGoodsId(), "", "", "");
		manager.insertRecord(historyEntity);
	}

	/**
	 * Each call creates a new ProgressDialog. Dismissing it cancels every request tagged
	 * Compare_post, so backing out of the dialog abandons the load.
	 */
	private void httpPost() {

		pd = new ProgressDialog(this);

		String fid;
		String content;
		// goodsId requests use fid productPrice. Barcode requests use fid barcode and also count a
		// scan in the statistics. For barcode 123 the body becomes
		// {"barcode":"123","session":"..."}, with the doEncrypt result as the session.
		if (TextUtils.isEmpty(barcode)) {
			fid = "productPrice";
			content = "{\"goodsId\":\"" + goodsId + "\"}";
		} else {
			FMStatisticsManager.getInstance().setBarcodeTimes();
			fid = "barcode";
			session = FmTmApplication.getInstance().getFMUtil()
					.doEncrypt(barcode);
			content = "{\"barcode\":\"" + barcode + "\",\"session\":\""
					+ session + "\"}";
		}

		JsonObjectRequest request = new JsonObjectRequest(this, fid, content,
				FmTmApplication.getInstance().getFMUtil(),
				new Listener<JSONObject>() {

					@Override
					public void onPreExecute() {
						super.onPreExecute();
						pd.show();
						pd.setOnDismissListener(new OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialog) {
								mQueue.cancelAll("Compare_post");
							}
						});
						errorView.setVisibility(View.GONE);
					}

					@Override
					public void onSuccess(JSONObject response) {
						if (pd != null && pd.isShowing()) {
							pd.dismiss();
						}

						// optInt returns 0 when resCode is missing, so such a response takes the
						// success branch. errmsg is read for nonzero codes but never shown.
						int code = response.optInt("resCode");
						String msg = "";
						if (code != 0) {
							msg = response.optString("errmsg");
						}

						if (code == 0) {

							// dataStr is set only after parsing succeeds, so onSaveInstanceState
							// saves a string that parses again. A set error flag in the parsed
							// data ends in a dialog whose button leaves the page.
							data = JSON
									.parseObject(
											response.toString(),
											new TypeReference<BaseEntity<FMComparePriceEntity>>() {
											}).getResContent();
							dataStr = response.toString();
							
							if(data.getError()){ 
								dialog(getString(R.string.data_error));
							}else{
								initLayout();
								invalidateOptionsMenu();
							}
						}else if(code == 3){
								getSupportFragmentManager()
										.beginTransaction()
										.replace(R.id.mainLayout,
												new FMNoGoodsPriceActivity())
										.commit();
						} else if (code == 99) {
							// A dialog the user cannot cancel; its only button closes every
							// activity through exitAll.
							CustomDialog dialog = new CustomDialog(
									FMComparePriceActivity.this);
							dialog.setCancelable(false);
							dialog.setMessage(getString(R.string.client_data_error));
							dialog.setLeftButton(
									getString(R.string.i_know),
									new OnLeftClickListener() {
										@Override
										public void onClickListener() {
											FmTmApplication.getInstance()
													.exitAll();
										}
									});
							dialog.show();
						} else {
							dialog(getString(R.string.data_error));
						}
					}

					// On failure the offline view is shown, and its reload button calls httpPost
					// again.
					@Override
					public void onError(FMutilsError error) {
						super.onError(error);
						if (pd != null && pd.isShowing()) {
							pd.dismiss();
						}
						errorView.setVisibility(View.VISIBLE);
					}
				});

		// This tag ties the request to the dismiss listener above and to onStop, which both cancel
		// by it.
		request.setTag("Compare_post");
		request.setCacheExpireTime(TimeUnit.DAYS, 2000);

		mQueue.add(request);
	}
	
	/**
	 * Raw response JSON of the data on screen. It is saved in the instance state bundle and parsed
	 * again in onCreate.
	 */
	private String dataStr;

	/**
	 * Builds the page once per load by appending sections to mainLayout in a fixed order: head,
	 * nearby prices, shops, online stores, the no-price placeholder, taobaolist, friend comments,
	 * shop comments. It appends without clearing mainLayout first.
	 */
	@SuppressLint("NewApi")
	private void initLayout() {

		GoodsInfoEntity info = data.getGoodsInfo();
		// This local goodsId comes from the response and shadows the static field. The row click
		// listeners below capture this one; the static field gets it too, for the share and reply
		// actions, since a page opened by barcode has no goodsId from its intent.
		String goodsId = info.getGoodsId();
		FMComparePriceActivity.goodsId = goodsId;
		findViewById(R.id.scan).setOnClickListener(this);
		mainLayout = (LinearLayout) findViewById(R.id.mainLayout);

		LinearLayout head;
		// The empty head is used only when there is no image, no grade and no store of any kind,
		// for example a product with just a name and a barcode. If any one of these is present,
		// the full head is used.
		if (TextUtils.isEmpty(data.getGoodsInfo().getImageUrl())
				&& data.getGrade() == 0
				&& data.getGoodsInfo().getShopNum() == 0
				&& data.getGoodsInfo().getEshopNum() == 0
				&& data.getGoodsInfo().getTaobaoNum() == 0) {

			// The record is inserted here, and onPause inserts another one whose picture is the
			// load_fail resource, since the image URL is empty in this case.
			if (!TextUtils.isEmpty(barcode)) {
				String filepath = FmTmApplication.getInstance().getFMUtil()
						.getMD5Str(barcode);

				FMHistoryBarcodeEntity historyEntity = new FMHistoryBarcodeEntity(
						0, barcode, data.getGoodsInfo().getGoodsName(), data
								.getGoodsInfo().getTotalprice(), filepath, "",
						-1, data.getGoodsInfo().getGoodsId(), "", "", "");
				FMHistoryBarcodeManager.getInstance()
						.insertRecord(historyEntity);
			}

			head = (LinearLayout) LayoutInflater.from(this).inflate(
					R.layout.compare_price_head_empty, null);
			RelativeLayout goodsDetail = (RelativeLayout) head
					.findViewById(R.id.cuxiaoView);
			relatedSaleText = (TextView) head
					.findViewById(R.id.relatedSaleText);

			goodsDetail.setOnClickListener(this);

			CustomTextView name = (CustomTextView) head.findViewById(R.id.name);

			name.SetText(data.getGoodsInfo().getGoodsName());

			LinearLayout companyLayout = (LinearLayout) head
					.findViewById(R.id.companyLayout);
			LinearLayout authorLayout = (LinearLayout) head
					.findViewById(R.id.authorLayout);
			LinearLayout publishhouseLayout = (LinearLayout) head
					.findViewById(R.id.publishhouseLayout);

			TextView barcodeText = (TextView) head
					.findViewById(R.id.barcodeText);

			TextView companyText = (TextView) head
					.findViewById(R.id.companyText);

			TextView authorText = (TextView) head.findViewById(R.id.authorText);

			TextView publishhouseText = (TextView) head
					.findViewById(R.id.publishhouseText);

			TextView emptyHeadComment = (TextView) head
					.findViewById(R.id.empty_head_comment);

			emptyHeadComment.setOnClickListener(this);

			relatedSaleText.setText(data.getGoodsInfo()
					.getRelatedPromotionNum()
					+ getString(R.string.FMMyActivity_item));

			if (data.getGoodsInfo().getRelatedPromotionNum() == 0) {
				goodsDetail.setVisibility(View.GONE);
			}

			// Company and the book fields exclude each other. With a company, only the company
			// line shows; without one, author and publisher each show when they are non-empty.
			if (TextUtils.isEmpty(data.getGoodsInfo().getCompany())) {
				companyLayout.setVisibility(View.GONE);
				if (TextUtils.isEmpty(data.getGoodsInfo().getAuthor())) {
					authorLayout.setVisibility(View.GONE);
				} else {
					authorLayout.setVisibility(View.VISIBLE);
					authorText.setText(data.getGoodsInfo().getAuthor());
				}
				if (TextUtils.isEmpty(data.getGoodsInfo().getPublishhouse())) {
					publishhouseLayout.setVisibility(View.GONE);
				} else {
					publishhouseLayout.setVisibility(View.VISIBLE);
					publishhouseText.setText(data.getGoodsInfo()
							.getPublishhouse());
				}
			} else {
				companyText.setText(data.getGoodsInfo().getCompany());
				companyLayout.setVisibility(View.VISIBLE);
				authorLayout.setVisibility(View.GONE);
				publishhouseLayout.setVisibility(View.GONE);
			}

			barcodeText.setText(data.getGoodsInfo().getBarcode());

			mainLayout.addView(head);

			// The head is attached first, then these views are looked up inside it;
			// relatedSaleText is looked up again from the same head.
			planIcon = (ImageView) head.findViewById(R.id.planIcon);
			planText = (TextView) head.findViewById(R.id.planText);
			saleText = (TextView) head.findViewById(R.id.saleText);
			relatedSaleText = (TextView) head
					.findViewById(R.id.relatedSaleText);
			relatedSaleIcon = (ImageView) head
					.findViewById(R.id.relatedSaleIcon);

		} else {
			head = (LinearLayout) LayoutInflater.from(
					FmTmApplication.getInstance()).inflate(
					R.layout.compare_price_head, null);

			// planText, relatedSale, collect and like are looked up in the activity layout, not in
			// the inflated head, which is not attached yet. If compare_price lacks relatedSale,
			// collect or like, the calls on them below throw.
			planText = (TextView) findViewById(R.id.planText);
			saleText = (TextView) head.findViewById(R.id.saleText);
			relatedSaleText = (TextView) head
					.findViewById(R.id.relatedSaleText);
			relatedSaleIcon = (ImageView) head
					.findViewById(R.id.relatedSaleIcon);

			RelativeLayout goodsDetail = (RelativeLayout) head
					.findViewById(R.id.goodsDetail);

			LinearLayout collect = (LinearLayout) findViewById(R.id.collect);

			cuxiao = (RelativeLayout) head.findViewById(R.id.cuxiaoView);
			cuxiao.setOnClickListener(this);
			relatedSale = (LinearLayout) findViewById(R.id.relatedSale);
			relatedSaleText = (TextView) head
					.findViewById(R.id.relatedSaleText);

			like = (ImageView) findViewById(R.id.like);
			relatedSale.setOnClickListener(this);
			collect.setOnClickListener(this);
			goodsDetail.setOnClickListener(this);

			image = (NetworkImageView) head.findViewById(R.id.image);
			CustomTextView name = (CustomTextView) head.findViewById(R.id.name);
			TextView show = (TextView) head.findViewById(R.id.show);
			TextView headComment = (TextView) head
					.findViewById(R.id.head_comment);
			RatingBar star = (RatingBar) head.findViewById(R.id.star);
			TextView num = (TextView) head.findViewById(R.id.num);

			name.SetText(data.getGoodsInfo().getGoodsName());

			relatedSaleText.setText(data.getGoodsInfo()
					.getRelatedPromotionNum()
					+ getString(R.string.FMMyActivity_item));

			// like shows isCollect here, and the handler's cases 123 and 321 keep it in step
			// later.
			if (data.getGoodsInfo().getIsCollect() == 1) {
				like.setBackgroundResource(R.mipmap.has_collected);
			} else {
				like.setBackgroundResource(R.mipmap.collect);
			}
			// A grade of 0 shows as 3 stars; any other grade shows as it is.
			float grade = data.getGrade();
			if (0.0 == grade) {
				grade = 3f;
				star.setVisibility(View.VISIBLE);
				star.setRating(grade);
			} else {
				star.setVisibility(View.VISIBLE);
				star.setRating(grade);
			}

			if (data != null && show != null
					&& data.getFeimaoCommentList() != null) {
				show.setText(data.getFeimaoCommentList()
						.getFeimaorTotalComment()
						+ "条");
			}

			headComment.setOnClickListener(this);

			// Only positive counts are added, in the order shop, online, taobaolist. For counts 2,
			// 0 and 3, the text is 2 with the shop suffix followed by 3 with the taobao suffix.
			String shopText = "";
			if (data.getGoodsInfo().getShopNum()
					+ data.getGoodsInfo().getEshopNum()
					+ data.getGoodsInfo().getTaobaoNum() == 0) {
				num.setText(getString(R.string.FMMyCollectAdapter_noShop));
			} else {
				if (data.getGoodsInfo().getShopNum() > 0) {
					shopText = shopText
							+ data.getGoodsInfo().getShopNum()
							+ getString(R.string.FMCommentActivity_shopNum);
				}
				if (data.getGoodsInfo().getEshopNum() > 0) {
					shopText = shopText
							+ data.getGoodsInfo().getEshopNum()
							+ getString(R.string.FMCommentActivity_onlineNum);
				}
				if (data.getGoodsInfo().getTaobaoNum() > 0) {
					shopText = shopText
							+ data.getGoodsInfo().getTaobaoNum()
							+ getString(R.string.FMCommentActivity_taobaoNum);
				}
				num.setText(shopText);
			}

			String imageUrl = data.getGoodsInfo().getImageUrl();
			if (TextUtils.isEmpty(imageUrl)) {
				image.setVisibility(View.GONE);
			} else {
				image.setImageUrl(imageUrl, loader);
			}

			// Barcode pages record history as soon as they render, as well as in onPause.
			if (!TextUtils.isEmpty(barcode)) {
				String filepath = FmTmApplication.getInstance().getFMUtil()
						.getMD5Str(barcode);

				FMHistoryBarcodeEntity historyEntity = new FMHistoryBarcodeEntity(
						0, barcode, data.getGoodsInfo().getGoodsName(), data
								.getGoodsInfo().getTotalprice(), filepath, "",
						-1, data.getGoodsInfo().getGoodsId(), "", "", "");
				FMHistoryBarcodeManager.getInstance()
						.insertRecord(historyEntity);
			}

			mainLayout.addView(head);
		}

		// Only the full head assigns cuxiao, so for the empty head this check does nothing; that
		// head hides its own promotion view when the count is 0.
		if (data.getGoodsInfo().getRelatedPromotionNum() <= 0) {
			if (cuxiao != null) {
				cuxiao.setVisibility(View.GONE);
			}
		}

		List<FMComparePriceNearListInfoEntity> nearList = data
				.getNearPriceList();
		if (nearList != null) {
			if (nearList.size() > 0) {
				LinearLayout nearbyPrice = (LinearLayout) LayoutInflater.from(
						this).inflate(R.layout.compare_price_nearbyprice,
						mainLayout, false);
				LinearLayout nearbyList = (LinearLayout) nearbyPrice
						.findViewById(R.id.nearbyList);
				for (int i = 0; i < nearList.size(); i++) {
					RelativeLayout nearbyPriceItem = (RelativeLayout) LayoutInflater
							.from(this).inflate(
									R.layout.compare_price_nearbyprice_info,
									null);

					TextView title = (TextView) nearbyPriceItem
							.findViewById(R.id.title);
					TextView price = (TextView) nearbyPriceItem
							.findViewById(R.id.price);
					ImageView line = (ImageView) nearbyPriceItem
							.findViewById(R.id.line);

					title.setText(nearList.get(i).getShopName()
							+ getString(R.string.FMCommentActivity_area_price));
					price.setText(nearList.get(i).getPrice());
					// Separator rule used in every list here: a single row hides its line, and
					// otherwise only the last row does. For three rows, the lines under rows 0 and
					// 1 show and row 2's is hidden.
					if (nearList.size() == 1) {
						line.setVisibility(View.GONE);
					} else if (i != 0 && i == nearList.size() - 1) {
						line.setVisibility(View.GONE);
					}
					nearbyList.addView(nearbyPriceItem);
				}

				mainLayout.addView(nearbyPrice);
			} else {
				noNear = true;
			}
		} else {
			noNear = true;
		}

		FMComparePriceShopListEntity shop = data.getShopPriceList();
		if (shop != null) {
			List<FMComparePriceShopListInfoEntity> shopList = shop.getShoplist();
			if (shopList != null) {
				if (shopList.size() > 0) {
					LinearLayout supermarket = (LinearLayout) LayoutInflater
							.from(this).inflate(R.layout.compare_price_supermarket,
									mainLayout, false);
					TextView shopprice = (TextView) supermarket
							.findViewById(R.id.price);
					shopprice.setText(shop.getShopPrice());
					LinearLayout marketList = (LinearLayout) supermarket
							.findViewById(R.id.marketList);
					// Each shop row gets a logo tagged with its index, or the cs drawable when
					// there is no logo URL. It shows the pdm badge when pdmid is positive and gets
					// one inflated view per promotion.
					shopImage = new NetworkImageView[shopList.size()];
					for (int i = 0; i < shopList.size(); i++) {
						RelativeLayout supermarketItem = (RelativeLayout) LayoutInflater
								.from(this).inflate(
										R.layout.compare_price_supermarket_info, null);

						LinearLayout promotionList = (LinearLayout) supermarketItem
								.findViewById(R.id.promotionList);

						NetworkImageView logo = (NetworkImageView) supermarketItem
								.findViewById(R.id.logo);
						TextView shopName = (TextView) supermarketItem
								.findViewById(R.id.shopName);
						TextView price = (TextView) supermarketItem
								.findViewById(R.id.price);
						ImageView line = (ImageView) supermarketItem
								.findViewById(R.id.line);

						String logoUrl = shopList.get(i).getShopLogoUrl();

						shopImage[i] = logo;
						shopImage[i].setTag(i);
						if (!TextUtils.isEmpty(logoUrl)) {
							shopImage[i].setImageUrl(logoUrl, loader);
						} else {
							logo.setImageResource(R.drawable.cs);
						}
						shopName.setText(shopList.get(i).getShopName());
						if (shopList.get(i).getPdmid() > 0) {
							supermarketItem.findViewById(R.id.pdm).setVisibility(
									View.VISIBLE);
						}
						price.setText(shopList.get(i).getPrice());

						List<FMComparePriceShopListInfoSaleEntity> promotionlist = shopList
								.get(i).getPromotionList();

						if (promotionlist != null && promotionlist.size() > 0) {
							// saleIcon is allocated again for each shop that has promotions, so
							// after the loop it is sized for the last such shop.
							saleIcon = new NetworkImageView[promotionlist.size()];
							for (int j = 0; j < promotionlist.size(); j++) {

								RelativeLayout promotionItem = (RelativeLayout) LayoutInflater
										.from(this)
										.inflate(
												R.layout.compare_price_promotion_info,
												null);
								TextView descp = (TextView) promotionItem
										.findViewById(R.id.descp);

								TextView date = (TextView) promotionItem
										.findViewById(R.id.date);

								descp.setText(promotionlist.get(j)
										.getPromotionDescp());
								date.setText(promotionlist.get(j)
										.getPromotionDate());
								String picture = promotionlist.get(j)
										.getPromotionPicUrl();

								promotionList.addView(promotionItem);
							}

						}

						if (shopList.size() == 1) {
							line.setVisibility(View.GONE);
						} else if (i != 0 && i == shopList.size() - 1) {
							line.setVisibility(View.GONE);
						}
						// Each row opens the shop detail page for its own shopId through
						// shopClickListener.
						supermarketItem
								.setOnClickListener(new shopClickListener(shopList
										.get(i).getShopId()));

						marketList.addView(supermarketItem);
					}
					mainLayout.addView(supermarket);
				} else {
					noShop = true;
				}
			} else {
				noShop = true;
			}
		} else {
			noShop = true;
		}

		FMComparePriceEshopListEntity eshop = data.getEshopPriceList();
		if (eshop != null) {
			List<FMComparePriceEshopListInfoEntity> eshopList = eshop.getEshoplist();
			if (eshopList != null) {
				if (eshopList.size() > 0) {
					LinearLayout onlineStore = (LinearLayout) LayoutInflater
							.from(this).inflate(R.layout.compare_price_onlinestore,
									mainLayout, false);
					LinearLayout storeList = (LinearLayout) onlineStore
							.findViewById(R.id.storeList);
					TextView onlinePrice = (TextView) onlineStore
							.findViewById(R.id.price);
					onlinePrice.setText(eshop.getEshopPrice());

					eShopImage = new NetworkImageView[eshopList.size()];
					for (int i = 0; i < eshopList.size(); i++) {
						// position and item are copied into finals for the click closure. Rows
						// without a buy URL get no listener and cannot be clicked.
						final int position = i;
						final FMComparePriceEshopListInfoEntity item = eshopList
								.get(i);
						RelativeLayout onlineStoreItem = (RelativeLayout) LayoutInflater
								.from(this).inflate(
										R.layout.compare_price_onlinestore_info,
										null);
						LinearLayout layout = (LinearLayout) onlineStoreItem
								.findViewById(R.id.promotionList);
						NetworkImageView logo = (NetworkImageView) onlineStoreItem
								.findViewById(R.id.logo);
						TextView shopName = (TextView) onlineStoreItem
								.findViewById(R.id.shopName);
						TextView priceView = (TextView) onlineStoreItem
								.findViewById(R.id.price);
						TextView eshopName = (TextView) onlineStoreItem
								.findViewById(R.id.eshopName);
						ImageView line = (ImageView) onlineStoreItem
								.findViewById(R.id.line);

						String logoUrl = item.getShopLogoUrl();

						eShopImage[i] = logo;
						if (!TextUtils.isEmpty(logoUrl)) {
							eShopImage[i].setImageUrl(logoUrl, loader);
						} else {
							logo.setImageBitmap(logo_load_fail);
						}
						shopName.setText(item.getShopName());
						priceView.setText(item.getPrice());
						eshopName.setText(item.getEshopGoodsName());

						item.getIsCollect();

						if (eshopList.size() == 1) {
							line.setVisibility(View.GONE);
						} else if (i != 0 && i == eshopList.size() - 1) {
							line.setVisibility(View.GONE);
						}

						if (!TextUtils.isEmpty(item.getBuyUrl())) {

							onlineStoreItem
									.setOnClickListener(new OnClickListener() {
										@Override
										public void onClick(View v) {
											// The clicked row's index goes into a static field of
											// FMCollectManager before the item page starts.
											FMCollectManager.position = position;
											startOtherOnlineStoreItemActivity(
													goodsId, item);
										}
									});
						}
						storeList.addView(onlineStoreItem);
					}

					mainLayout.addView(onlineStore);
				} else {
					noEshop = true;
				}
			} else {
				noEshop = true;
			}
		} else {
			noEshop = true;
		}

		// When none of the three price sections has rows, a placeholder is shown, with the sale
		// price filled in only when one exists. The taobaolist section has no effect on this.
		if (noShop && noEshop && noNear) {
			LinearLayout nearbyPrice = (LinearLayout) LayoutInflater.from(this)
					.inflate(R.layout.compare_price_no_price, mainLayout, false);

			if (!TextUtils.isEmpty(data.getGoodsInfo().getSalePrice())) {
				TextView title = (TextView) nearbyPrice.findViewById(R.id.title);
				TextView price = (TextView) nearbyPrice.findViewById(R.id.price);
				title.setText(getString(R.string.FMComparePriceActivity_salePrice));
				price.setText(data.getGoodsInfo().getSalePrice());

			}

			mainLayout.addView(nearbyPrice);

		}

		List<FMTaobaoListInfoEntity> tList = data.getTaobaolist();
		if (tList != null) {
			if (tList.size() > 0) {

				LinearLayout taobao = (LinearLayout) LayoutInflater.from(this)
						.inflate(R.layout.compare_price_taobao, mainLayout, false);

				TextView taobaoprice = (TextView) taobao.findViewById(R.id.price);

				// The header count comes from getTaobaoNum, which can differ from the number of
				// rows listed below.
				taobaoprice.setText(data.getGoodsInfo().getTaobaoNum() + "个店铺");

				LinearLayout taobaoList = (LinearLayout) taobao
						.findViewById(R.id.taobaoList);

				RelativeLayout totalTaobao = (RelativeLayout) taobao
						.findViewById(R.id.totalTaobao);
				totalTaobao.setOnClickListener(this);

				taobaoImage = new NetworkImageView[tList.size()];
				for (int i = 0; i < tList.size(); i++) {
					final int position = i;
					// This local named data shadows the data field for the rest of the loop;
					// FMComparePriceActivity.this.data reaches the page data here.
					final FMTaobaoListInfoEntity data = tList.get(i);

					RelativeLayout taobaoItem = (RelativeLayout) LayoutInflater
							.from(this).inflate(R.layout.taobao_list_info, null);

					NetworkImageView image = (NetworkImageView) taobaoItem
							.findViewById(R.id.image);

					TextView name = (TextView) taobaoItem.findViewById(R.id.name);

					TextView price = (TextView) taobaoItem.findViewById(R.id.price);
					TextView shopName = (TextView) taobaoItem
							.findViewById(R.id.shopName);
					TextView deal = (TextView) taobaoItem.findViewById(R.id.deal);
					LinearLayout rank = (LinearLayout) taobaoItem
							.findViewById(R.id.rank);
					TextView fee = (TextView) taobaoItem.findViewById(R.id.fee);
					taobaoImage[i] = image;

					name.setText(data.getTaobaoGoodsName());

					price.setText(data.getPrice());
					shopName.setText(data.getTaobaoShopName());

					if (data.getDeal() > 0) {
						deal.setText(data.getDeal()
								+ getString(R.string.FMComparePriceActivity_jian));
					} else {
						deal.setText("");
					}

					if (data.getComment() > 0) {
					}

					// A fee of 0 shows a fixed label and keeps the layout background. A positive
					// fee shows the postage string, the amount and the yuan string, and a negative
					// fee shows nothing; both nonzero cases clear the background.
					if (data.getFee() == 0) {
						fee.setText("包邮");
					} else {
						if (data.getFee() > 0) {
							fee.setText(getString(R.string.FMMyTaobaoCollectAdapter_postage)
									+ data.getFee()
									+ getString(R.string.FMMyTaobaoCollectAdapter_yuan));
						} else {
							fee.setText("");
						}
						fee.setBackgroundResource(0);
					}

					rank.removeAllViews();

					// Rank 100 shows a single icon_tmall icon. Otherwise the range picks the icon
					// (1 to 5 red, 6 to 10 blue, 11 to 15 cap, 16 to 20 crown), and the count is
					// rank modulo 5, with exact multiples of 5 shown as 5. For example, rank 7
					// gives 2 blue icons, rank 10 gives 5 blue icons and rank 0 gives none.
					int rankNum = data.getRank();

					if (rankNum == 100) {
						ImageView icon = new ImageView(this);
						icon.setBackgroundResource(R.drawable.icon_tmall);
						LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(
								(int) (12 * density), (int) (12 * density));
						rank.addView(icon, iconParams);
					} else {
						int iconRes = 0;
						if (rankNum > 0 && rankNum <= 5) {
							iconRes = R.drawable.icon_red;
						} else if (rankNum > 5 && rankNum <= 10) {
							iconRes = R.drawable.icon_blue;
						} else if (rankNum > 10 && rankNum <= 15) {
							iconRes = R.drawable.icon_cap;
						} else if (rankNum > 15 && rankNum <= 20) {
							iconRes = R.drawable.icon_crown;
						}

						int iconCount;
						if (rankNum == 5 || rankNum == 10 || rankNum == 15
								|| rankNum == 20) {
							iconCount = 5;
						} else {
							iconCount = rankNum % 5;
						}

						// Icons are 12dp squares, converted to pixels with density; at density 3
						// that is 36 px.
						for (int j = 0; j < iconCount; j++) {
							ImageView icon = new ImageView(this);
							icon.setBackgroundResource(iconRes);
							LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(
									(int) (12 * density), (int) (12 * density));
							rank.addView(icon, iconParams);
						}

					}
					// The loading bitmap shows until the URL load ends. The error resource is set
					// before the URL so that a failed load can use it.
					image.setImageBitmap(loading);
					String imageUrl = data.getTaobaoGoodsPic();
					taobaoImage[i].setErrorImageResId(R.drawable.wares_load_fail);
					if (!TextUtils.isEmpty(imageUrl)) {
						taobaoImage[i].setImageUrl(imageUrl, loader);
					} else {
						image.setImageBitmap(load_fail);
					}

					// The click passes the row entity, whose isCollect the handler's cases 2713
					// and 2714 update, so the item page gets the current collect state.
					taobaoItem.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							FMCollectManager.position = position;
							startTaobaoItemActivity(goodsId, data);
						}
					});

					taobaoList.addView(taobaoItem);
				}

				mainLayout.addView(taobao);
			} else {
				noTaobao = true;
			}
		} else {
			noTaobao = true;
		}

		// A new container is made on each initLayout and kept in a field. Handler case 2717
		// empties and refills it, which keeps the friend comments between the taobaolist and shop
		// comment sections.
		feimaorCommentLayout = new LinearLayout(FMComparePriceActivity.this);
		feimaorCommentLayout.setOrientation(LinearLayout.VERTICAL);

		LinearLayout.LayoutParams feimaorCommentParams = new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		mainLayout.addView(feimaorCommentLayout, feimaorCommentParams);

		addFeimaorComment();

		FMComparePriceShopCommentListEntity comment = data.getCommentList();
		// The shop comment section is built only for a non-empty list. Otherwise shopComment stays
		// null, which the handler checks before hiding it.
		if (comment != null && comment.getCommlist().size() > 0) {

			goodComment = goodComment + comment.getGoodComment();
			totalComment = comment.getTotalComment();

			shopComment = (LinearLayout) LayoutInflater.from(this).inflate(
					R.layout.compare_price_shopcomment, mainLayout, false);
			TextView shopPrice = (TextView) shopComment.findViewById(R.id.price);

			shopPrice.setText(data.getGoodsInfo().getTotalComment()
					+ getString(R.string.comments));

			// Both the section header and its comment button go through onClick: the header to the
			// shop comment page, the button to comment().
			View totalShopComment = shopComment.findViewById(R.id.shopComment);
			totalShopComment.setOnClickListener(this);
			shopComment.findViewById(R.id.comment).setOnClickListener(this);
			// 进入评论详情页
			LinearLayout shopList = (LinearLayout) shopComment
					.findViewById(R.id.shopList);

			for (int i = 0; i < comment.getCommlist().size(); i++) {
				FMShopCommentListInfoEntity item = comment.getCommlist().get(i);
				RelativeLayout shopCommentItem = (RelativeLayout) LayoutInflater
						.from(this).inflate(
								R.layout.compare_price_shopcomment_info, null);

				TextView shopName = (TextView) shopCommentItem
						.findViewById(R.id.name);
				TextView shopDate = (TextView) shopCommentItem
						.findViewById(R.id.date);
				CustomTextView shopDetail = (CustomTextView) shopCommentItem
						.findViewById(R.id.detail);
				TextView shopFrom = (TextView) shopCommentItem
						.findViewById(R.id.from);
				RatingBar shopStar = (RatingBar) shopCommentItem
						.findViewById(R.id.star);
				ImageView view = (ImageView) shopCommentItem
						.findViewById(R.id.line);

				// 截取部分文字
				String detailText = item.getDetail();
				TextPaint paint = shopDetail.getPaint();
				// 得到使用该paint写上text的时候,像素为多少
				float len = paint.measureText(detailText);
				DisplayMetrics displayMetrics = FmTmApplication.getInstance()
						.getFMUtil().getDisplayMetrics();
				// 判断字符串的长度和textview的长度的关系
				if (len > (displayMetrics.widthPixels - 60 * density) * 3) {
					String cutText = detailText;
					// The cut keeps the prefix just before the first length j whose text plus
					// "...>>" measures over the budget. If no prefix does, the full text is kept
					// without the suffix.
					for (int j = 0; j < detailText.length(); j++) {
						float cutWidth = paint.measureText(detailText.substring(0, j)
								+ "...>>");
						if (cutWidth > (displayMetrics.widthPixels - 60 * density) * 3) {
							cutText = detailText.substring(0, Math.max(0, j - 1)) + "...>>";
							break;
						}
					}

					shopDetail.SetText(cutText);
					shopDetail.setVisibility(View.VISIBLE);
					shopDetail.setOnClickListener(new textClickListener(true,
							detailText, 60));

				} else {
					shopDetail.SetText(detailText);
				}

				shopName.setText(item.getPostBy());

				shopDate.setText(item.getDate());

				String fromText = item.getFrom();
				if (TextUtils.isEmpty(fromText)) {
					shopFrom.setVisibility(View.GONE);
				} else {
					shopFrom.setVisibility(View.VISIBLE);
					shopFrom.setText(getString(R.string.come_from) + fromText);
				}

				// Shop comments hide the stars only for exactly 0, while friend comments hide them
				// for 0 or below.
				float grade = item.getGrade();
				if (grade == 0.0) {
					shopStar.setVisibility(View.GONE);
				} else {
					shopStar.setVisibility(View.VISIBLE);
					shopStar.setRating(grade);
				}

				shopList.addView(shopCommentItem);
			}

			mainLayout.addView(shopComment);
		}

	}

	/**
	 * Reply list state, keyed by comment id and shared by addFeimaorComment and onActivityResult.
	 * The maps hold each comment's reply container, its toggle view, 1 for collapsed or 0 for
	 * expanded, and every reply TextView in order. A second comment with the same id overwrites
	 * the first one's entries.
	 */
	private Map<Integer, LinearLayout> replyOfReplys = new HashMap<Integer, LinearLayout>();
	private Map<Integer, TextView> moreReplys = new HashMap<Integer, TextView>();
	private Map<Integer, Integer> just3 = new HashMap<Integer, Integer>();
	private Map<Integer, List<TextView>> allReplyTexts = new HashMap<Integer, List<TextView>>();
	/**
	 * Builds the friend comment section into feimaorCommentLayout from data. initLayout calls it,
	 * and handler case 2717 calls it again after emptying the container, which is why bitmaps from
	 * the previous build are recycled first.
	 */
	private void addFeimaorComment() {
		if (feimaorImageBitmap != null) {
			for (int i = 0; i < feimaorImageBitmap.length; i++) {
				if ( feimaorImageBitmap[i] != null && !feimaorImageBitmap[i].isRecycled()) {
					feimaorImageBitmap[i].recycle();
					feimaorImageBitmap[i] = null;
				}
			}
		}

		this.feimaorComment = data.getFeimaoCommentList();
		// The section appears when there is a friend list, or when there is no shop comment list
		// at all; in the second case it shows the noPrice view instead of rows. A friend list with
		// no comments adds the section with neither rows nor placeholder.
		if (this.feimaorComment != null || data.getCommentList() == null) {
			LinearLayout frindComment;
			frindComment = (LinearLayout) LayoutInflater.from(this).inflate(
					R.layout.compare_price_frindcomment, feimaorCommentLayout, false);
			LinearLayout frindList = (LinearLayout) frindComment
					.findViewById(R.id.frindList);

			frindComment.findViewById(R.id.comment).setOnClickListener(this);
			
			if(this.feimaorComment != null){
				List<FMFrindCommentListInfoEntity> latestComments = this.feimaorComment.getCommlist();
				int numberOfLatestComments = latestComments.size();
				if (feimaorComment.getCommlist().size() > 0) {
					goodComment = goodComment
							+ feimaorComment.getFeimaorGoodComment();
					totalComment = feimaorComment.getFeimaorTotalComment();
	
					TextView frindPrice = (TextView) frindComment
							.findViewById(R.id.price);
					frindPrice.setText(totalComment + "条评论");
					
					LinearLayout totalFrindComment;
					totalFrindComment = (LinearLayout) frindComment
								.findViewById(R.id.frindComment);
					
					// The link to all friend comments shows only when the total is at least the
					// number of comments delivered in this list.
					if (totalComment >= numberOfLatestComments){
						totalFrindComment.setVisibility(View.VISIBLE);
						totalFrindComment.setOnClickListener(this);
					}
					
					
					feimaorImage = new NetBitmapworkImageView[feimaorComment
							.getCommlist().size()];
					feimaorImageBitmap = new Bitmap[feimaorComment.getCommlist()
							.size()];
					for (int i = 0; i < feimaorComment.getCommlist().size(); i++) {
						 final FMFrindCommentListInfoEntity item = feimaorComment
								.getCommlist().get(i);
						
						 RelativeLayout frindCommentItem = (RelativeLayout) LayoutInflater
								.from(this).inflate(
										R.layout.compare_price_frindcomment_info,
										null);
						 NetBitmapworkImageView frindImage = (NetBitmapworkImageView) frindCommentItem
								.findViewById(R.id.image);
						TextView frindName = (TextView) frindCommentItem
								.findViewById(R.id.name);
						TextView frindDate = (TextView) frindCommentItem
								.findViewById(R.id.date);
						CustomTextView frindDetail = (CustomTextView) frindCommentItem
								.findViewById(R.id.detail);
						TextView frindFrom = (TextView) frindCommentItem
								.findViewById(R.id.from);
						RatingBar frindStar = (RatingBar) frindCommentItem
								.findViewById(R.id.star);
						LinearLayout replyOfReply = (LinearLayout) frindCommentItem
								.findViewById(R.id.reply_of_reply);
						// Each comment registers its reply container under its id before its
						// replies are built, so onActivityResult can find it later.
						int commid = item.getCommid();
						replyOfReplys.put(commid, replyOfReply);
						TextView replyImage = (TextView) frindCommentItem
								.findViewById(R.id.reply);
						
						// The reply button answers the comment itself, so its id is passed twice,
						// once as the parent and once as the target.
						replyImage.setOnClickListener(new OnClickListener() {
								
								@Override
								public void onClick(View v) {
									FMReplyActivity.commentReplyActivity(
										FMComparePriceActivity.this, goodsId,
										item.getCommid(),
										item.getCommid(), item.getFmUid(),
										item.getPostBy());
								}
								
							});
						List<SimpleReplyEntity> reply = item.getReplylist();
						int commentId = item.getCommid();
						List<TextView> replyOfReplyTexts = initReplyOfReplyTexts(reply, commentId);
						allReplyTexts.put(commentId, replyOfReplyTexts);
						if(replyOfReplyTexts.size() > 0){
							frindCommentItem.findViewById(R.id.replies_divider).setVisibility(View.VISIBLE);
							replyOfReply.setVisibility(View.VISIBLE);
							// With more than three replies, only the first three are added. The
							// rest wait in allReplyTexts, and a toggle view follows them in the
							// collapsed state.
							if(replyOfReplyTexts.size() > 3){
								for(int j = 0 ; j < 3 ; j++){
									replyOfReply.addView(replyOfReplyTexts.get(j));
								}
								just3.put(commid, 1);
								TextView more = new TextView(this);
								more.setText("查看所有回复>");
								more.setGravity(Gravity.CENTER);
								moreReplys.put(commid, more);
								replyOfReply.addView(more);
								more.setOnClickListener(new OnClickListener() {
									
									@Override
									public void onClick(View v) {
										// Expanding removes the toggle, appends replies from index
										// 3 onward and puts the toggle back last. Collapsing
										// removes the child at index 3 once per extra reply, and
										// each removal shifts the next child into index 3. For
										// example, r0 r1 r2 r3 r4 toggle becomes r0 r1 r2 toggle.
										List<TextView> allReplies = allReplyTexts.get(commid);
										if(just3.get(commid) != null && just3.get(commid) == 1){
											just3.put(commid, 0);
											replyOfReply.removeView(more);
											for(int j = 3 ; j < allReplies.size() ; j++) {
												replyOfReply.addView(allReplies.get(j));
											}
											more.setText("收回更多>>");
											replyOfReply.addView(more);
										}else{
											just3.put(commid, 1);
											more.setText("更多回复>>");
											for(int j = 3 ; j < allReplies.size() ; j++) {
												replyOfReply.removeViewAt(3);
											}
										}
										
									}
								});
							}else{
								for(int j = 0 ; j < replyOfReplyTexts.size() ; j++) {
									replyOfReply.addView(replyOfReplyTexts.get(j));
								}
							}
						}else{
							replyOfReply.setVisibility(View.GONE);
						}						
						// Guest comments always get the tourists_head circle. Others get the
						// user_head circle as a default, which the rounded picture replaces when a
						// URL exists.
						feimaorImage[i] = frindImage;
						
						if(item.getGuest() ==  1){
							frindName.setText(getString(R.string.tourist));
							frindImage.setDefaultImageBitmap(cacheLoader.loadCircle(R.drawable.tourists_head, density));
						}else{
							frindName.setText(item.getPostBy());
							String imageUrl = item.getPicurl();
							
							frindImage.setDefaultImageBitmap(cacheLoader.loadCircle(R.drawable.user_head, density));
							
							if (TextUtils.isEmpty(imageUrl)) {
								frindImage.setDefaultImageBitmap(cacheLoader.loadCircle(R.drawable.user_head, density));
							} else {
								frindImage.setcornerImageUrl(imageUrl, loader, density);
								
							}	
						}

						

						// 截取部分文字
						String detailText = item.getDetail();
						TextPaint paint = frindDetail.getPaint();
						// 得到使用该paint写上text的时候,像素为多少
						float len = paint.measureText(detailText);
						DisplayMetrics displayMetrics = FmTmApplication
								.getInstance().getFMUtil().getDisplayMetrics();
						// 判断字符串的长度和textview的长度的关系
						if (len > (displayMetrics.widthPixels - 121 * density) * 3) {
							String cutText = detailText;
							for (int j = 0; j < detailText.length(); j++) {
								float cutWidth = paint.measureText(detailText.substring(0,
										j) + "...>>");
								if (cutWidth > (displayMetrics.widthPixels - 121 * density) * 3) {
									cutText = detailText.substring(0, Math.max(0, j - 1)) + "...>>";
									break;
								}
							}

							frindDetail.SetText(cutText);
							frindDetail.setVisibility(View.VISIBLE);
							frindDetail.setOnClickListener(new textClickListener(true,
									detailText, 121));

						} else {
							frindDetail.SetText(detailText);
							// Short text turns clicking off on the detail view, so it has no
							// expand action.
							frindDetail.setClickable(false);
						}

						frindDate.setText(item.getDate());

						String fromText = item.getFrom();
						if (TextUtils.isEmpty(fromText)) {
							frindFrom.setVisibility(View.GONE);
						} else {
							frindFrom.setVisibility(View.VISIBLE);
							frindFrom.setText(getString(R.string.come_from)
									+ fromText);
						}

						float grade = item.getGrade();
						if (grade <= 0.0) {
							frindStar.setVisibility(View.GONE);
						} else {
							frindStar.setVisibility(View.VISIBLE);
							frindStar.setRating(grade);
						}
						
						// Only the first row is wrapped in a vertical LinearLayout before being
						// added.
						if(i == 0){
							LinearLayout vertical = new LinearLayout(FMComparePriceActivity.this);
							vertical.setOrientation(LinearLayout.VERTICAL);
							vertical.addView(frindCommentItem);
							frindList.addView(vertical);
						}else{
							frindList.addView(frindCommentItem);
						}
					}//for end
				}
			}else{
				frindList.setVisibility(View.GONE);
				frindComment.findViewById(R.id.noPrice).setVisibility(
						View.VISIBLE);
			}
			
			feimaorCommentLayout.addView(frindComment);
		}
	}
	/**
	 * Builds one TextView per reply in list order, and an empty list gives an empty result. The
	 * toggle code depends on this order, since it treats index 3 and later as the replies that can
	 * be hidden.
	 */
	private List<TextView> initReplyOfReplyTexts(List<SimpleReplyEntity> replys,int commid){
		List<TextView> replyOfReplyTexts = new ArrayList<TextView>();
		for(int i = 0 ; i < replys.size() ; i++){
			SimpleReplyEntity replyEntity = replys.get(i);
			TextView tv = initOneReplyOfReplyText(replyEntity,commid);	
			replyOfReplyTexts.add(tv);
		}
		return replyOfReplyTexts;
	}
	/**
	 * Builds the text as poster, a reply connective, target, a colon and detail, with empty names
	 * replaced by a fixed guest label. Spans color the poster gray, the connective blue and the
	 * target gray, and the detail keeps the 0xFF333333 text color. For a 3-character poster the
	 * spans cover [0,3), [3,5) and then the target's length from 5.
	 */
	private TextView initOneReplyOfReplyText(SimpleReplyEntity replyEntity,final int commid){
		String postBy = replyEntity.getPostBy();
		if(TextUtils.isEmpty(postBy)){
			postBy = "游客";
		}
		String replyTo = replyEntity.getReplyTo();
		if(TextUtils.isEmpty(replyTo)){
			replyTo = "游客";
		}
		String detail = replyEntity.getDetail();
		String text = postBy + "回复" + replyTo + "：" + detail;
		final TextView tv = (TextView) getLayoutInflater().inflate(R.layout.item_reply, null);
		tv.setTextSize(14);
		tv.setTextColor(0xFF333333);
		SpannableStringBuilder style = new SpannableStringBuilder(text);  
		style.setSpan(new ForegroundColorSpan(0xFF666666), 0, postBy.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		style.setSpan(new ForegroundColorSpan(0xFF33BDF5), postBy.length(), postBy.length() + "回复".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		style.setSpan(new ForegroundColorSpan(0xFF666666), (postBy + "回复").length(), (postBy + "回复").length() + replyTo.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		tv.setText(style);
		// Tapping a reply answers that reply: commid names the parent comment, while the reply's
		// own commentId, uid and poster name the target.
		tv.setOnClickListener(new OnClickListener() {
				
			@Override
			public void onClick(View v) {
				FMReplyActivity.commentReplyActivity(
					FMComparePriceActivity.this, goodsId,
					commid,
					replyEntity.getCommentId(), replyEntity.getFmUid(),
					replyEntity.getPostBy());
			}
				
		});
		return tv;
	}
	/**
	 * A dialog the user cannot cancel, whose OK button runs exit(); after a data error, leaving
	 * the page is the only way out of it.
	 */
	private void dialog(String msg) {
		CustomDialog dialog = new CustomDialog(FMComparePriceActivity.this);
		dialog.setCancelable(false);
		dialog.setMessage(msg);
		dialog.setLeftButton(getString(R.string.ok), new OnLeftClickListener() {
			@Override
			public void onClickListener() {
				exit();
			}
		});
		dialog.show();
	}

	/**
	 * A dialog the user can cancel, whose OK button only closes it.
	 */
	private void dialog2(String msg) {
		CustomDialog dialog = new CustomDialog(FMComparePriceActivity.this);
		dialog.setMessage(msg);
		dialog.setLeftButton(getString(R.string.ok), null);
		dialog.show();
	}

	/**
	 * Returns true only for a logged-in user on a device that has an IMEI or a UDID. With neither
	 * id it shows a message, and without a user it offers the login page. Both false paths return
	 * at once, so the caller does not retry after login.
	 */
	private boolean checkLogin() {
		if (TextUtils.isEmpty(FmTmApplication.getInstance().getFMUtil()
				.getImei())
				&& TextUtils.isEmpty(FmTmApplication.getInstance().getFMUtil()
						.getUdid())) {
			dialog2(getString(R.string.no_imei_udid));
			return false;
		} else {
			if (FmTmApplication.getInstance().getUserFmuid() != 0) {
				return true;
			} else {
				CustomDialog dialog = new CustomDialog(
						FMComparePriceActivity.this);
				dialog.setMessage(getString(R.string.login_msg));
				dialog.setLeftButton(getString(R.string.yes),
						new OnLeftClickListener() {

							@Override
							public void onClickListener() {
								Intent login = new Intent(
										FMComparePriceActivity.this,
										LoginActivity.class);
								startActivity(login);
								overridePendingTransition(
										R.anim.bottom_in, R.anim.top_out);

							}
						});
				dialog.setRightButton(getString(R.string.no),null);
				dialog.show();

				return false;
			}
		}
	}

	/**
	 * Toggles the product's collect state through FMCollectManager. This method changes neither
	 * isCollect nor the like icon; the handler's cases 123 and 321 do that. The cancel call takes
	 * the id wrapped in double quotes.
	 */
	private void collect() {

		if (checkLogin()) {
			if (this.data.getGoodsInfo().getIsCollect() == 1) {
				// 取消商品收藏
				FMCollectManager.cancelCollect(FMComparePriceActivity.this,
						"\"" + this.data.getGoodsInfo().getGoodsId() + "\"", 0);
			} else {
				// 收藏商品
				FMCollectManager.addCollect(FMComparePriceActivity.this,
						this.data.getGoodsInfo().getGoodsId());
			}
		}
	}

	/**
	 * Needs a device id but no login. It opens FMCommentActivity with from 7 and the product's
	 * image, id and name.
	 */
	private void comment() {

		if (TextUtils.isEmpty(FmTmApplication.getInstance().getFMUtil()
				.getImei())
				&& TextUtils.isEmpty(FmTmApplication.getInstance().getFMUtil()
						.getUdid())) {
			dialog2(getString(R.string.no_imei_udid));
		} else {
			Intent comment = new Intent(FMComparePriceActivity.this,
					FMCommentActivity.class);
			comment.putExtra("from", 7);
			comment.putExtra("imageUrl", this.data.getGoodsInfo()
					.getImageUrl());
			comment.putExtra("goodsId", this.data.getGoodsInfo()
					.getGoodsId());
			comment.putExtra("goodsName", this.data.getGoodsInfo()
					.getGoodsName());
			startActivity(comment);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back goes through exit(), so pending comment input is confirmed before leaving.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exit();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		case R.id.scan:
			// from 23 makes the scan button close this page. Other launches open FMCaptureActivity
			// with from 7 and the scan action.
			if (from == 23) {
				exit();
			} else {

				Intent scan = new Intent(this, FMCaptureActivity.class);
				scan.putExtra("from", 7);
				scan.setAction("com.google.zxing.client.android.SCAN");
				startActivity(scan);
				
			}
			break;

		// The relatedSale view toggles the collect state, and the collect view below opens the
		// plan list; both hide the actions overlay first.
		case R.id.relatedSale:

			actionsView.setVisibility(View.GONE);

			collect();
			break;

		case R.id.compareShare:
			actionsView.setVisibility(View.GONE);
			// The first ten characters of the timestamp are split on '-' and the three parts
			// joined, so a value shaped yyyy-MM-dd becomes yyyyMMdd in the share name, next to the
			// static goodsId. This needs at least ten characters, three parts, and a start entity
			// for the jiaid.
			String timestamp = FmTmApplication.getInstance().getTimestamp()
					.substring(0, 10);
			String[] time = timestamp.split("-");
			String url = "http://www.share.example/nsharefm.action?name=g_"
					+ goodsId + "_" + time[0] + time[1] + time[2] + "&jiaid="
					+ FmTmApplication.getInstance().getStartEntity()
							.getUserInfo().getJiaid();
			new Share(this, url, data.getGoodsInfo().getImageUrl(), data
					.getGoodsInfo().getGoodsName(), goodsId, 15);
			break;

		case R.id.collect:

			actionsView.setVisibility(View.GONE);

			showPlanList();

		break;
		
		// Opens the full friend comment list with the counts held in data, which handler case 2717
		// may have raised since loading.
		case R.id.frindComment:
			Intent frindComment = new Intent(
					FMComparePriceActivity.this,
					FMFrindCommentActivity.class);
			frindComment.putExtra("goodsId", this.data
					.getGoodsInfo().getGoodsId());
			frindComment.putExtra("totalComment",
					this.data.getFeimaoCommentList()
							.getFeimaorTotalComment());
			frindComment.putExtra("goodComment",
					this.data.getFeimaoCommentList()
							.getFeimaorGoodComment());
			frindComment.putExtra("badComment",
					this.data.getFeimaoCommentList()
							.getFeimaorBadComment());
			frindComment.putExtra("imageUrl", this.data
					.getGoodsInfo().getImageUrl());
			frindComment.putExtra("goodsName", this.data
					.getGoodsInfo().getGoodsName());
	
			startActivity(frindComment);
			break;

		case R.id.comment:
		case R.id.head_comment:
		case R.id.empty_head_comment:
			comment();
			break;
		// The detail page opens when at least one of name, barcode, company or description URL is
		// present; otherwise a toast is shown.
		case R.id.goodsDetail:
			// 进入商品详情
			if (TextUtils.isEmpty(this.data.getGoodsInfo().getGoodsName())
					&& TextUtils.isEmpty(this.data.getGoodsInfo().getBarcode())
					&& TextUtils.isEmpty(this.data.getGoodsInfo().getCompany())
					&& TextUtils.isEmpty(this.data.getGoodsInfo().getDescpUrl())) {
				FMToast.makeText(
						FMComparePriceActivity.this,
						getString(R.string.FMComparePriceActivity_noGoods_msg),
						Toast.LENGTH_SHORT).show();
			} else {
				Intent goodsDetail = new Intent(FMComparePriceActivity.this,
						FMGoodsDetailActivity.class);
				goodsDetail.putExtra("goodsName",
						this.data.getGoodsInfo().getGoodsName());
				goodsDetail
						.putExtra("barcode", this.data.getGoodsInfo().getBarcode());
				goodsDetail.putExtra("company", this.data.getGoodsInfo().getCompany());
				goodsDetail.putExtra("author", this.data.getGoodsInfo().getAuthor());
				goodsDetail.putExtra("publishhouse", this.data.getGoodsInfo().getPublishhouse());
				goodsDetail.putExtra("descpUrl", this.data.getGoodsInfo()
						.getDescpUrl());
				startActivity(goodsDetail);
			}
			break;
		case R.id.cuxiaoView:
			// The view is hidden when the count is 0, and the count is checked again here before
			// launching.
			if (this.data.getGoodsInfo().getRelatedPromotionNum() > 0) {
				// 进入商品关联促销
				Intent relatedSale = new Intent(FMComparePriceActivity.this,
						AusleseFromCompareActivity.class);
				relatedSale.putExtra("goodsid", this.data.getGoodsInfo()
						.getGoodsId());
				startActivity(relatedSale);
			}
			break;
		// Reads its counts from getCommentList. This view exists only when that list was
		// non-empty, so the list is present here.
		case R.id.shopComment:
			// 进入评论详情页
			Intent shopComment = new Intent(FMComparePriceActivity.this,
					FMShopCommentActivity.class);
			shopComment.putExtra("goodsId", this.data.getGoodsInfo()
					.getGoodsId());
			shopComment.putExtra("totalComment", this.data.getCommentList()
					.getTotalComment());
			shopComment.putExtra("goodComment", this.data.getCommentList()
					.getGoodComment());
			shopComment.putExtra("badComment", this.data.getCommentList()
					.getBadComment());
			shopComment.putExtra("imageUrl", this.data.getGoodsInfo()
					.getImageUrl());
			shopComment.putExtra("goodsName", this.data.getGoodsInfo()
					.getGoodsName());
			startActivity(shopComment);
			break;
		case R.id.totalTaobao:
			// 进入淘宝汇总页面
			Intent taobao = new Intent(FMComparePriceActivity.this,
					FMTaobaoActivity.class);
			taobao.putExtra("goodsId", this.data.getGoodsInfo().getGoodsId());
			startActivity(taobao);
			break;

		case R.id.back:
			exit();
			break;

		case R.id.text_offline_reload:
			httpPost();
			break;
		}
	}

	/**
	 * Opens FMPlanListDialog with the product id and name. When a total price exists, it also
	 * passes a remark made of the price label and that price.
	 */
	private void showPlanList() {
		
		if (data != null) {// 显示列表
			if (!isShow) {
				isShow = true;
				Intent intent = new Intent(this, FMPlanListDialog.class);
				intent.putExtra("goodsId", data.getGoodsInfo().getGoodsId());
				intent.putExtra("goodsName", data.getGoodsInfo().getGoodsName());
				if (data.getGoodsInfo().getTotalprice() != null) {
					intent.putExtra(
							"remark",
							getString(R.string.FMCaptureActivity_price)
									+ data.getGoodsInfo().getTotalprice());
				}
				startActivity(intent);
				overridePendingTransition(android.R.anim.fade_in,
						android.R.anim.fade_out);
			}
		}
	
	}

	@Override
	public void onResume() {
		super.onResume();
		// Each resume allows the plan list again, shows planIcon when the empty head built it, and
		// counts another barcode use in the statistics.
		isShow = false;

		if (planIcon != null) {
			planIcon.setVisibility(View.VISIBLE);
		}

		FMStatisticsManager.getInstance().setBarcodeTimes();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Stopping the queue ends the price request and the image loads owned by this activity;
		// the sound pool is then released and cleared.
		mQueue.stop();

		if (mSoundPool != null) {
			mSoundPool.release();
			mSoundPool = null;
		}
	}

	/**
	 * Holds one shop id per row and opens FMShopDetailActivity with it under the key shopID.
	 */
	class shopClickListener implements OnClickListener {

		private String shopID;

		public shopClickListener(String shopID) {
			this.shopID = shopID;
		}

		@Override
		public void onClick(View v) {
			Intent shopDetail = new Intent(FMComparePriceActivity.this,
					FMShopDetailActivity.class);
			shopDetail.putExtra("shopID", shopID);
			startActivity(shopDetail);
		}

	}

	/**
	 * Created and registered in onStart and unregistered in onStop. Each start makes a new
	 * receiver, so the two calls must stay paired, or unregisterReceiver throws.
	 */
	private BroadcastReceiver receiver;

	@Override
	protected void onStart() {
		super.onStart();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.albetra.feimaor");
		receiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// Loads background/1.jpg from the cache path and, when it loads, sizes the root
				// view to the screen and sets the bitmap as its background. A failed load leaves
				// bg at its previous value, which is applied again if set.
				String path = FmTmApplication.getInstance().getCachePath()
						+ File.separator + "background/" + 1 + ".jpg";
				try {
					bg = cacheLoader.loadBitmap(path);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (bg != null) {
					RelativeLayout main = (RelativeLayout) findViewById(R.id.main);
					main.setLayoutParams(new RelativeLayout.LayoutParams(
							FmTmApplication.getInstance().getScreenWidth(),
							FmTmApplication.getInstance().getScreenHeight()));
					main.setBackgroundDrawable(new BitmapDrawable(bg));
				}

			}
		};

		registerReceiver(receiver, intentFilter);
		
	}

	@Override
	protected void onStop() {
		super.onStop();

		unregisterReceiver(receiver);

		// Stopping also cancels the price request, and returning to the page does not send it
		// again.
		mQueue.cancelAll("Compare_post");

	}

	/**
	 * Leaves at once when there is no pending comment text, the grade is still 5 and there is no
	 * reply text. Otherwise it shows the exit confirmation with mHandler, whose case 3210 resets
	 * those values and leaves.
	 */
	@Override
	public void exit() {
		if (TextUtils.isEmpty(FmTmApplication.getInstance().getCommentText())
				&& FmTmApplication.getInstance().getGrade() == 5
				&& TextUtils.isEmpty(FmTmApplication.getInstance()
						.getReplyCommentText())) {

			exitActivity();
		} else {
			DialogUtils.showExitSureDialog(this, mHandler,3);
		}
	}
	/**
	 * Hands closing this activity to the application object.
	 */
	private void exitActivity() {
		FmTmApplication.getInstance().exit(this);
	}
	/**
	 * Handles a posted reply, acting only for requestCode 1 with resultCode 1. It finds the friend
	 * comment with the returned replyCommentId, appends a reply built from the extras, and adds a
	 * matching TextView to allReplyTexts and the screen. The first match ends the search, and an
	 * unknown id changes nothing.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent result) {
		if(1 == requestCode && 1 == resultCode){
			Bundle bundle = result.getExtras();
			int commid = bundle.getInt("replyCommentId");
			Iterator<FMFrindCommentListInfoEntity> iterator = feimaorComment.getCommlist().iterator();
			FMFrindCommentListInfoEntity entity;
			while(iterator.hasNext()){
				entity = iterator.next();
				if(entity.getCommid() != commid){
					continue;
				}
				List<SimpleReplyEntity> replies = entity.getReplylist();
				final SimpleReplyEntity reply = new SimpleReplyEntity();
				reply.setPostBy(bundle.getString("postBy"));
				reply.setFmUid(bundle.getInt("fmUid"));
				reply.setReplyTo(bundle.getString("replyTo"));
				reply.setDetail(bundle.getString("detail"));
				reply.setCommentId(bundle.getInt("commentId"));
				replies.add(reply);
				entity.setReplylist(replies);
				TextView tv = initOneReplyOfReplyText(reply,commid);
				allReplyTexts.get(commid).add(tv);
				// Up to three replies show in full, so the new view is simply added and the
				// container made visible. The fourth reply adds the toggle for the first time,
				// already expanded with all four replies shown.
				if(replies.size() <= 3){
					if(replyOfReplys.get(commid).getVisibility() != View.VISIBLE){
						replyOfReplys.get(commid).setVisibility(View.VISIBLE);
					}
					replyOfReplys.get(commid).addView(tv);
				}else if(replies.size() == 4){
					replyOfReplys.get(commid).addView(tv);
					TextView more = new TextView(this);
					more.setText("收回更多>>");
					more.setGravity(Gravity.CENTER);
					moreReplys.put(commid, more);
					replyOfReplys.get(commid).addView(more);
					just3.put(commid, 0);
					more.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							List<TextView> allReplies = allReplyTexts.get(commid);
							if(just3.get(commid) != null && just3.get(commid) == 1){
								just3.put(commid, 0);
								replyOfReplys.get(commid).removeView(more);
								for(int j = 3 ; j < allReplyTexts.get(commid).size() ; j++) {
									replyOfReplys.get(commid).addView(allReplyTexts.get(commid).get(j));
								}
								more.setText("收回更多>>");
								replyOfReplys.get(commid).addView(more);
							}else{
								just3.put(commid, 1);
								more.setText("更多回复>>");
								for(int j = 3 ; j < allReplyTexts.get(commid).size() ; j++) {
									replyOfReplys.get(commid).removeViewAt(3);
								}
							}
							
						}
					});
				}else{
					TextView more = moreReplys.get(commid);
					// just3 holding 1 means collapsed. All replies are expanded, so
					// the new one becomes visible at the end.
					if(just3.get(commid) != null && just3.get(commid) == 1){
						just3.put(commid, 0);
						replyOfReplys.get(commid).removeView(more);
						for(int j = 3 ; j < allReplyTexts.get(commid).size() ; j++) {
							replyOfReplys.get(commid).addView(allReplyTexts.get(commid).get(j));
						}
						more.setText("收回更多>>");
						replyOfReplys.get(commid).addView(more);
					}else{
						// When expanded, the new reply goes just before the toggle, which stays
						// last.
						replyOfReplys.get(commid).removeView(more);
						replyOfReplys.get(commid).addView(tv);
						replyOfReplys.get(commid).addView(more);
					}
				}
				break;
			}
		}
	}

	/**
	 * Saves what onCreate reads back on recreation. dataStr lets the page rebuild from the saved
	 * response without a request, and a null dataStr makes it request again.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putSerializable("startEntity", FmTmApplication.getInstance()
				.getStartEntity());
		outState.putInt("from", from);
		outState.putString("goodsId", goodsId);
		outState.putString("barcode", barcode);
		outState.putString("data", dataStr);
	}
	
	/**
	 * Switches a CustomTextView between the full text (flag true, up to 100 lines) and the cut
	 * three-line form (flag false). Each click installs a listener with the opposite flag. inset
	 * is the dp padding used in the cut budget.
	 */
	public class textClickListener implements OnClickListener {

		private boolean flag;
		private String fullText;
		private int inset;

		public textClickListener(boolean flag, String fullText, int inset) {
			this.flag = flag;
			this.fullText = fullText;
			this.inset = inset;
		}

		@Override
		public void onClick(View v) {

			CustomTextView detail = (CustomTextView) v;

			if (flag) {
				detail.SetText(fullText);
				detail.setMaxLine(100);
				detail.setOnClickListener(new textClickListener(false, fullText,
						inset));
			} else {
				// Collapsing works out the cut again for this view. Text within the budget keeps
				// its full form and is only limited to three lines; with a 2700 px budget, text
				// measuring 2500 px stays whole.
				detail.setVisibility(View.VISIBLE);
				TextPaint paint = detail.getPaint();
				// 得到使用该paint写上text的时候,像素为多少
				float len = paint.measureText(fullText);
				DisplayMetrics displayMetrics = FmTmApplication.getInstance()
						.getFMUtil().getDisplayMetrics();
				// 判断字符串的长度和textview的长度的关系
				if (len > (displayMetrics.widthPixels - inset * density) * 3) {
					String cutText = fullText;
					for (int i = 0; i < fullText.length(); i++) {
						float cutWidth = paint.measureText(fullText.substring(0, i)
								+ "...>>");
						if (cutWidth > (displayMetrics.widthPixels - inset * density) * 3) {
							cutText = fullText.substring(0, Math.max(0, i - 1)) + "...>>";
							break;
						}
					}
					detail.SetText(cutText);
				}

				detail.setMaxLine(3);
				detail.setOnClickListener(new textClickListener(true, fullText,
						inset));
			}

		}
	}
	//弹出我的功能列表
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		getMenuInflater().inflate(R.menu.compare, menu);
		{
			Resources resources = getResources();

			ColorStateList tint = resources.getColorStateList(R.color.menu_item_icon);

			// The more icon is wrapped with DrawableCompat so the menu_item_icon color list can
			// tint it. DST_IN keeps the icon's own colors and multiplies them by the tint's alpha,
			// so tint entries act only through their alpha.
			Drawable actionsIcon = DrawableCompat.wrap(ResourcesCompat
					.getDrawable(resources, R.drawable.more, null));
			DrawableCompat.setTintList(actionsIcon, tint);
			DrawableCompat.setTintMode(actionsIcon, PorterDuff.Mode.DST_IN);

			menu.findItem(R.id.actions).setIcon(actionsIcon);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled = false;
		switch (item.getItemId()) {

		case android.R.id.home:
			exit();
			handled = true;
			break;

		// This item toggles the overlay, and a touch on the overlay itself hides it again.
		case R.id.actions:
			
			actionsView
					.setVisibility(actionsView.getVisibility() == View.VISIBLE ? View.GONE
							: View.VISIBLE);
			
			handled = true;
			
			break;
		}

		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
		
	}

	@Override
	public void changeSkin() {
		
	}
	
	/**
	 * Launches TaobaoItemActivity with from 7, the item URL, collection true, the goodsId that
	 * initLayout captured, the row's item id and its current isCollect.
	 */
	private void startTaobaoItemActivity(String goodsId, FMTaobaoListInfoEntity data) {
		Intent intent = new Intent(this,
				TaobaoItemActivity.class);
		
		// int from,String url,boolean collection
		intent.putExtra("from", 7);
		intent.putExtra("url",data.getTaobaourl());
		intent.putExtra("collection", true);
		intent.putExtra("GOODS_ID", goodsId);
		intent.putExtra("TAOBAO_GOODS_ID",
				data.getTaobaoGoodsId());
		intent.putExtra("IS_COLLECT",
				data.getIsCollect());
	
		
		startActivity(intent);
	}
	/**
	 * Launches OtherOnlineStoreItemActivity with from 7, the buy URL, collection true, the
	 * captured goodsId and the row's collect state, item id, name, price and shop brand id.
	 */
	private void startOtherOnlineStoreItemActivity(String goodsId, FMComparePriceEshopListInfoEntity item) {
		Intent intent = new Intent(this,
				OtherOnlineStoreItemActivity.class);
		
		// int from,String url,boolean collection
		intent.putExtra("from", 7);
		intent.putExtra("url",item.getBuyUrl());
		intent.putExtra("collection", true);
		intent.putExtra("GOODS_ID", goodsId);
		intent.putExtra("IS_COLLECT",
				item.getIsCollect());
		intent.putExtra("ESHOP_GOODS_ID",
				item.getEshopGoodsId());
		intent.putExtra("ESHOP_GOODS_NAME",
				item.getEshopGoodsName());
		intent.putExtra("PRICE",
				item.getPrice());
		intent.putExtra("SHOP_BRAND_ID",
				item.getShopbrandid());
		startActivity(intent);
	}
	
}
