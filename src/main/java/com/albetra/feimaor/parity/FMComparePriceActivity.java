/*
 * Shows a price comparison screen for one product, found either by barcode or by goods id from the
 * launching Intent. onCreate either rebuilds the product from JSON passed in the "data" extra or
 * starts a ProductTask through loadGoodsData. In both cases showGoodsInfo then inflates sections
 * and stacks them into contentLayout: a header, then nearby, supermarket, online store and Taobao
 * prices, then friend comments, shop comments and a footer. Image loads are started per row, with
 * the row index, against parallel ImageView and Bitmap arrays that onDestroy later recycles.
 * Click, key, shake and lifecycle callbacks share goodsInfo, the comment totals and the
 * planDialogOpen flag.
 */
package com.albetra.feimaor.parity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.albetra.common.net.HttpTask;
import com.albetra.feimaor.FeimaorApplication;
import com.albetra.feimaor.R;
import com.albetra.feimaor.compare.FMCaptureActivity;
import com.albetra.feimaor.compare.FMWebviewActivity;
import com.albetra.feimaor.entity.FriendComment;
import com.albetra.feimaor.entity.FriendCommentList;
import com.albetra.feimaor.entity.GoodsItem2;
import com.albetra.feimaor.entity.HistoryItem;
import com.albetra.feimaor.entity.NearbyPrice;
import com.albetra.feimaor.entity.OnlineStoreInfo;
import com.albetra.feimaor.entity.OnlineStoreItem;
import com.albetra.feimaor.entity.PromotionItem;
import com.albetra.feimaor.entity.SessionTask;
import com.albetra.feimaor.entity.ShopComment;
import com.albetra.feimaor.entity.ShopCommentList;
import com.albetra.feimaor.entity.SupermarketInfo;
import com.albetra.feimaor.entity.SupermarketItem;
import com.albetra.feimaor.my.HistoryManager;
import com.albetra.feimaor.plan.FMPlanListDialog;
import com.albetra.feimaor.util.BitmapLoader;
import com.albetra.feimaor.util.BitmapUtil;
import com.albetra.feimaor.util.CacheManager;
import com.albetra.feimaor.util.OrientationSensor;
import com.albetra.feimaor.util.ShareSender;
import com.albetra.feimaor.view.CustomTextView;
import com.albetra.feimaor.view.DialogClickListener;
import com.albetra.feimaor.view.DialogClickListener2;
import com.albetra.feimaor.view.LoadingDialog;
import com.albetra.feimaor.view.MessageDialog;
import com.albetra.feimaor.view.ToastUtil;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 比价
 */
public class FMComparePriceActivity extends Activity implements SensorEventListener, View.OnClickListener {

	/**
	 * Coordinates are read once from the application when the activity is constructed, and every
	 * product request built in loadGoodsData sends them.
	 */
	private double longitude = FeimaorApplication.getInstance().getLongitude();
	private double latitude = FeimaorApplication.getInstance().getLatitude();

	/**
	 * showGoodsInfo sets each flag when its section's data is null or empty. The no-price layout
	 * is added only when all four are true.
	 */
	private boolean noSupermarketData = false;
	private boolean noOnlineStoreData = false;
	private boolean noNearbyData = false;
	private boolean noTaobaoData = false;
	/**
	 * Good and total comment counts, summed over the shop and friend comment lists. The share
	 * click turns their ratio into the percentage shown in the share text.
	 */
	private float goodCommentSum = 0;
	private float totalCommentSum = 0;

	/**
	 * Screen width in pixels, read at construction time. onCreate uses it to choose thumbSize.
	 */
	int screenWidth = FeimaorApplication.getInstance().getDeviceUtil().getDisplayMetrics().widthPixels;
	LinearLayout contentLayout;
	/**
	 * Target size passed to BitmapUtil.scaleBitmap for the small placeholders and the tourist
	 * head. It is set in onCreate before any of those images are scaled.
	 */
	int thumbSize;

	/** 要比较的商品 */
	SessionTask goodsInfo;
	/**
	 * Source code taken from the "from" extra, or -1 when the extra is absent. When it equals 23,
	 * the scan button closes this screen instead of opening the scanner.
	 */
	private int fromSource;
	private String goodsId;
	String barcode;
	/**
	 * Encrypted form of the barcode, produced by the device util. Barcode requests send it
	 * alongside the barcode itself.
	 */
	private String session;

	/**
	 * Refers to the ProductTask started by the most recent loadGoodsData call.
	 */
	HttpTask requestTask;

	/**
	 * shareText is the full share sentence. shareDetailText is the same sentence, but with the
	 * goods name shortened whenever the full sentence exceeds 140 characters.
	 */
	private String shareText;
	private String shareDetailText;

	private BroadcastReceiver refreshReceiver;
	/**
	 * Public and static, so it can be reached without an instance. Each onCreate replaces it with
	 * a UiHandler bound to the newest instance.
	 */
	public static Handler uiHandler;
	/**
	 * onResume checks this flag and clears it. When it was true, onResume asks the application to
	 * refresh this activity.
	 */
	public static boolean refreshPending = false;

	LoadingDialog loadingDialog;

	/**
	 * 评论总结提示
	 */
	private TextView commentSummaryView;

	/**
	 * 朋友评论区
	 */
	LinearLayout commentContainer;

	/**
	 * 点亮按钮
	 */
	ImageView likeButton;

	/** 幻灯片播放 */
	AnimationDrawable shankAnimation;
	/**
	 * Four frames of the header animation. showGoodsInfo decodes them, and onDestroy recycles
	 * them, but only when shankAnimation was built.
	 */
	private Bitmap[] shankBitmaps;

	/** UI变量 */
	private Bitmap loadingBitmap; // 加载默认图片
	private Bitmap downloadingBitmap; // 下载默认图片
	Bitmap loadFailBitmap; // 加载失败默认图片
	private Bitmap smallLoadingBitmap; // 加载默认图片
	private Bitmap smallDownloadingBitmap; // 小图片
	Bitmap smallLoadFailBitmap; // 加载失败小图片
	Bitmap logoFailBitmap; // logo加载失败默认图片
	private Bitmap touristHeadBitmap;
	Bitmap spareBitmap;
	private Bitmap[] spareBitmaps;

	/**
	 * The downloaded product image. loadGoodsImage reuses it when it is not null instead of
	 * starting another download.
	 */
	Bitmap goodsBitmap;
	/**
	 * Each Bitmap array has the same length as its matching ImageView array in the next group.
	 * Loads are started with row index i, which matches slot i in both arrays, and onDestroy
	 * recycles whatever bitmap each slot holds.
	 */
	Bitmap[] supermarketBitmaps;
	Bitmap[] onlineStoreBitmaps;
	Bitmap[] friendCommentBitmaps;
	Bitmap[] promotionBitmaps;
	Bitmap[] taobaoBitmaps;

	ImageView goodsImage;
	ImageView[] supermarketLogos;
	ImageView[] onlineStoreLogos;
	ImageView[] friendCommentImages;
	ImageView[] promotionImages;
	ImageView[] taobaoImages;
	private ImageView shankIconView;

	String extraText;

	/**
	 * Display density, used to turn dp sizes such as 12, 16 and 30 into pixels. For example, at
	 * density 1.5, 12 dp becomes 18 px.
	 */
	float density = FeimaorApplication.getInstance().getDeviceUtil().getDisplayMetrics().density;

	/**
	 * Sound id returned by SoundPool.load. It stays -1 until onCreate loads the shake sound.
	 */
	int shakeSoundId = -1;
	SoundPool soundPool;

	/**
	 * Prevents opening the plan list dialog twice. The collect click and onShake set it when they
	 * open the dialog, and every onResume clears it so the dialog can open again after the user
	 * returns.
	 */
	private boolean planDialogOpen = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView; Android refuses them once the
		// content has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.compare_price);

		// 注册Activity
		FeimaorApplication.getInstance().addActivity(this);

		// 大一点的屏幕用20，其他用30
		if (screenWidth >= 480) {
			thumbSize = 20;
		} else {
			thumbSize = 30;
		}
		contentLayout = (LinearLayout) findViewById(R.id.mainLayout);

		// 设置整体背景
		final RelativeLayout main = (RelativeLayout) findViewById(R.id.main);
		// The root layout is sized to the full screen size the application reports. Its background
		// is loaded through the shared BitmapLoader at screen width, and onDestroy releases it by
		// resource id rather than recycling it.
		int bgWidth = FeimaorApplication.getInstance().getScreenWidth();
		int bgHeight = FeimaorApplication.getInstance().getScreenHeight();
		final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(bgWidth, bgHeight);
		main.setLayoutParams(params);
		BitmapLoader bmpLoader = FeimaorApplication.getInstance().getBitmapLoader();
		int bgImageWidth = FeimaorApplication.getInstance().getScreenWidth();
		FeimaorApplication.getInstance().getScreenHeight();
		final Bitmap bg = bmpLoader.loadBitmap(R.drawable.home_bg, bgImageWidth);
		main.setBackgroundDrawable(new BitmapDrawable(bg));
		final RelativeLayout bottom = (RelativeLayout) findViewById(R.id.bottom);

		// The bottom bar background also comes from the BitmapLoader, and onDestroy releases it by
		// resource id as well.
		Bitmap b = FeimaorApplication.getInstance().getBitmapLoader().decodeBitmap(R.drawable.esau_barcode_bg);
		bottom.setBackgroundDrawable(new BitmapDrawable(b));

		// 声明SoundPool,准备摇一摇声音
		soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
		// A pool of one stream is enough for the single shake sound. The id returned here is kept
		// in shakeSoundId.
		shakeSoundId = soundPool.load(this, R.raw.shake_twice, 1);

		// 传入值
		final Intent intent = getIntent();
		// 获取信息来源
		fromSource = intent.getIntExtra("from", -1);
		// 获得商品GoodsId
		goodsId = intent.getStringExtra("goodsId");
		// 获得条码
		barcode = intent.getStringExtra("barcode");

		// 图片加载失败时显示图片
		logoFailBitmap = BitmapUtil.decodeResource(R.drawable.logo_load_fail);
		// 默认加载失败、默认加载中文
		loadingBitmap = FeimaorApplication.getInstance().getBitmapLoader().loadBitmap(R.drawable.wares_loading);
		// The three full-size placeholders come from the BitmapLoader, so onDestroy releases them
		// by id. logoFailBitmap is decoded by BitmapUtil, so this activity owns it and recycles it
		// directly.
		loadFailBitmap = FeimaorApplication.getInstance().getBitmapLoader().loadBitmap(R.drawable.wares_load_fail);
		downloadingBitmap = FeimaorApplication.getInstance().getBitmapLoader().loadBitmap(R.drawable.wares_downloading);

		// The small placeholders are decoded fresh and scaled to thumbSize. They therefore belong
		// to this activity, and onDestroy recycles each one.
		smallLoadingBitmap = BitmapUtil.scaleBitmap(BitmapUtil.decodeResource(R.drawable.wares_loading), thumbSize);
		smallLoadFailBitmap = BitmapUtil.scaleBitmap(BitmapUtil.decodeResource(R.drawable.wares_load_fail), thumbSize);
		smallDownloadingBitmap = BitmapUtil.scaleBitmap(BitmapUtil.decodeResource(R.drawable.wares_downloading), thumbSize);
		touristHeadBitmap = BitmapUtil.scaleBitmap(BitmapUtil.decodeResource(R.drawable.tourists_head), thumbSize);

		// 注册handler
		uiHandler = new UiHandler(this);

		// 有条码且有缓存数据时直接显示；否则请求数据
		if (TextUtils.isEmpty(barcode)) { // 没条码
			// 载入数据
			loadGoodsData();
		} else { // 有条码
			// The session is computed here as well because the cached-data path never calls
			// loadGoodsData, which is where it is otherwise set.
			session = FeimaorApplication.getInstance().getDeviceUtil().doEncrypt(barcode);

			// The "data" extra carries a product that was already fetched, as JSON. When it is
			// present, no network request is made.
			String data = intent.getStringExtra("data");
			if (TextUtils.isEmpty(data)) { // 没有缓存数据
				loadGoodsData();
			} else { // 有缓存数据
				JSONObject obj = null;
				try {
					// If parsing fails, only the stack trace is printed, and obj is still null
					// when it is handed to SessionTask.
					obj = new JSONObject(data);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				goodsInfo = new SessionTask(obj);
				if (goodsInfo != null) {
					showGoodsInfo();
				} else { // 缓存数据为空
					loadGoodsData();
				}
			}
		}
	}

	/**
	 * 加载价格比较页面上显示的商品信息
	 */
	final void loadGoodsData() {
		// 显示加载动画，并处理取消
		loadingDialog = new LoadingDialog(this);
		// The loading dialog is shown before the request starts. LoadingDismissListener receives
		// its dismissal.
		loadingDialog.show();
		loadingDialog.setOnDismissListener(new LoadingDismissListener(this));

		String method;
		String params;
		// Without a barcode, the request uses method "productPrice" with the goods id, giving
		// params such as {"goodsId":"g1","longitude":116.3,"latitude":39.9}. With a barcode, it
		// uses method "barcode" and sends the barcode and session instead.
		if (TextUtils.isEmpty(barcode)) { // 条码为空，走商品id分支
			method = "productPrice";
			params = "{\"goodsId\":\"" + goodsId + "\",\"longitude\":" + longitude + ",\"latitude\":" + latitude + "}";
		} else {
			// Only the barcode branch clears the CacheManager cache before it requests.
			CacheManager.getInstance().clearCache();

			method = "barcode";
			session = FeimaorApplication.getInstance().getDeviceUtil().doEncrypt(barcode);
			params = "{\"barcode\":\"" + barcode + "\",\"session\":\"" + session + "\",\"longitude\":" + longitude + ",\"latitude\":" + latitude + "}";
		}
		// The task receives this activity twice, plus the data server and the device util. It is
		// stored in requestTask before execute is called, so the field always refers to the
		// request now running.
		final ProductTask task = new ProductTask(this, this, FeimaorApplication.getInstance().getDataServer(), FeimaorApplication.getInstance().getDeviceUtil());
		requestTask = task;
		task.execute(method, params, params, true);
	}

	/**
	 * 显示商品信息
	 */
	final void showGoodsInfo() {
		// The back and scan buttons both dispatch by view id into this activity's onClick.
		final Button backBtn = (Button) findViewById(R.id.back);
		final Button scanBtn = (Button) findViewById(R.id.scan);
		backBtn.setOnClickListener(this);
		scanBtn.setOnClickListener(this);

		// 晃动抖动图
		shankBitmaps = new Bitmap[4];

		LinearLayout linear;

		// The sparse header is used only when there is no image URL, the rating is 0 and both the
		// shop and online counts are 0. If any one of these is present, the full header is used
		// instead.
		if (TextUtils.isEmpty(goodsInfo.getImageUrl()) && goodsInfo.getRating() == 0 && goodsInfo.getShopCount() == 0 && goodsInfo.getOnlineCount() == 0) {
			// 保存历史记录
			if (!TextUtils.isEmpty(barcode)) {
				// History is written only for barcode lookups. The entry holds the barcode, name,
				// price, the MD5 of the barcode and the server goods id. The full header writes
				// the same entry when the image URL is empty or no-image mode is on.
				String goodsId = FeimaorApplication.getInstance().getDeviceUtil().getMD5Str(barcode);
				final HistoryItem item = new HistoryItem(0, barcode, goodsInfo.getName(), goodsInfo.getPrice(), goodsId, "", -1, goodsInfo.getGoodsId(), "", "", "");
				HistoryManager.getInstance().add(item);
			}
			// 加载带晃动抖动图效果的Head布局
			linear = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.compare_price_head_empty, null);

			shankIconView = (ImageView) linear.findViewById(R.id.shankIcon);
			// 组装幻灯片
			if (shankAnimation == null) {
				// Frames are decoded and added only while shankAnimation is null, at 200 ms each.
				// Because setOneShot(false) is set, the four frames loop.
				AnimationDrawable frameAnimation = new AnimationDrawable();

				// The index selects shank1 through shank4, in order.
				for (int i = 0; i < shankBitmaps.length; i++) {
					int resId = 0;
					if (i == 0) {
						resId = R.drawable.shank1;
					} else if (i == 1) {
						resId = R.drawable.shank2;
					} else if (i == 2) {
						resId = R.drawable.shank3;
					} else if (i == 3) {
						resId = R.drawable.shank4;
					}
					shankBitmaps[i] = BitmapUtil.decodeResource(resId);
					final Drawable drawable = new BitmapDrawable(shankBitmaps[i]);
					frameAnimation.addFrame(drawable, 200);
					frameAnimation.setOneShot(false);
				}
				shankIconView.setImageDrawable(frameAnimation);
				// shankAnimation holds the drawable that the view now draws. Its non-null value
				// later tells onDestroy that shankBitmaps were decoded.
				shankAnimation = (AnimationDrawable) shankIconView.getDrawable();
			}
			// Because it is posted with a 10 ms delay, the runnable runs later on the main thread,
			// after this method and the layout it builds have returned.
			shankIconView.postDelayed(new ShankStartRunnable(this), 10);

			// 设置子控件监听
			RelativeLayout goodsDetail = (RelativeLayout) linear.findViewById(R.id.goodsDetail);
			LinearLayout collectLinear = (LinearLayout) linear.findViewById(R.id.collect);
			LinearLayout shareLinear = (LinearLayout) linear.findViewById(R.id.share);
			RelativeLayout relatedSale = (RelativeLayout) linear.findViewById(R.id.relatedSale);
			likeButton = (ImageView) linear.findViewById(R.id.like);
			// The like, related sale, share, collect and goods detail views all dispatch by view
			// id into onClick.
			likeButton.setOnClickListener(this);

			relatedSale.setOnClickListener(this);
			shareLinear.setOnClickListener(this);
			collectLinear.setOnClickListener(this);
			goodsDetail.setOnClickListener(this);

			// 商品名称
			final CustomTextView goodsName = (CustomTextView) linear.findViewById(R.id.name);
			goodsName.setContent(goodsInfo.getName());
			// 纸质图书明细
			final LinearLayout companyLayout = (LinearLayout) linear.findViewById(R.id.companyLayout);
			final LinearLayout authorLayout = (LinearLayout) linear.findViewById(R.id.authorLayout);
			final LinearLayout publishhouseLayout = (LinearLayout) linear.findViewById(R.id.publishhouseLayout);
			final TextView barcodeTextView = (TextView) linear.findViewById(R.id.barcodeText);
			final TextView companyTextView = (TextView) linear.findViewById(R.id.companyText);
			final TextView authorTextView = (TextView) linear.findViewById(R.id.authorText);
			final TextView publishhouseTextView = (TextView) linear.findViewById(R.id.publishhouseText);

			// Like state 1 selects the highlighted icon; any other value shows the normal one.
			if (goodsInfo.getLikeState() == 1) {
				likeButton.setBackgroundResource(R.drawable.sel_icon_like);
			} else {
				likeButton.setBackgroundResource(R.drawable.icon_like);
			}
			// 如果厂商为空，不显示厂商
			if (TextUtils.isEmpty(goodsInfo.getCompany())) {
				// Company and book details exclude each other. With a company, the author and
				// publisher rows are hidden. Without one, the author row and the publisher row
				// each appear only when their text is non-empty.
				companyLayout.setVisibility(View.GONE);

				// 如果作者为空，不显示作者
				if (TextUtils.isEmpty(goodsInfo.getAuthor())) {
					authorLayout.setVisibility(View.GONE);
				} else {
					authorLayout.setVisibility(View.VISIBLE);
					authorTextView.setText(goodsInfo.getAuthor());
				}
				// 如果出版社为空，不显示出版社
				if (TextUtils.isEmpty(goodsInfo.getPublishHouse())) {
					publishhouseLayout.setVisibility(View.GONE);
				} else {
					publishhouseLayout.setVisibility(View.VISIBLE);
					publishhouseTextView.setText(goodsInfo.getPublishHouse());
				}
			} else {
				// 商品厂商
				companyTextView.setText(goodsInfo.getCompany());
				companyLayout.setVisibility(View.VISIBLE);

				authorLayout.setVisibility(View.GONE);
				publishhouseLayout.setVisibility(View.GONE);
			}
			// 商品条码
			barcodeTextView.setText(goodsInfo.getBarcode());

			// The related sale row appears only for a positive sale count. It shows the count
			// followed by the item unit string, so 3 becomes "3" plus FMMyActivity_item.
			if (goodsInfo.getSaleCount() > 0) {
				relatedSale.setVisibility(View.VISIBLE);
				final TextView relatedSaleNum = (TextView) linear.findViewById(R.id.saleText);
				final String salesText = String.valueOf(goodsInfo.getSaleCount()) + getString(R.string.FMMyActivity_item);
				relatedSaleNum.setText(salesText);
			} else {
				relatedSale.setVisibility(View.GONE);
			}

			contentLayout.addView(linear);
		} else {
			// 加载Head布局
			linear = (LinearLayout) LayoutInflater.from(FeimaorApplication.getInstance()).inflate(R.layout.compare_price_head, null);

			// 晃动抖动图
			shankIconView = (ImageView) linear.findViewById(R.id.shankIcon);

			// 组装幻灯片
			if (shankAnimation == null) {
				AnimationDrawable frameAnimation = new AnimationDrawable();

				for (int i = 0; i < shankBitmaps.length; i++) {
					int resId = 0;
					if (i == 0) {
						resId = R.drawable.shank1;
					} else if (i == 1) {
						resId = R.drawable.shank2;
					} else if (i == 2) {
						resId = R.drawable.shank3;
					} else if (i == 3) {
						resId = R.drawable.shank4;
					}
					shankBitmaps[i] = BitmapUtil.decodeResource(resId);
					final Drawable drawable = new BitmapDrawable(shankBitmaps[i]);
					frameAnimation.addFrame(drawable, 200);
					frameAnimation.setOneShot(false);
				}
				shankIconView.setImageDrawable(frameAnimation);
				shankAnimation = (AnimationDrawable) shankIconView.getDrawable();
			}
			shankIconView.postDelayed(new ShankStartRunnable2(this), 10);

			// 设置子控件监听
			RelativeLayout goodsDetail = (RelativeLayout) linear.findViewById(R.id.goodsDetail);
			LinearLayout collectLinear = (LinearLayout) linear.findViewById(R.id.collect);
			LinearLayout shareLinear = (LinearLayout) linear.findViewById(R.id.share);
			RelativeLayout relatedSale = (RelativeLayout) linear.findViewById(R.id.relatedSale);
			likeButton = (ImageView) linear.findViewById(R.id.like);
			likeButton.setOnClickListener(this);

			relatedSale.setOnClickListener(this);
			shareLinear.setOnClickListener(this);
			collectLinear.setOnClickListener(this);
			goodsDetail.setOnClickListener(this);

			// 商品图片
			goodsImage = (ImageView) linear.findViewById(R.id.image);
			// 商品名称
			final CustomTextView goodsName = (CustomTextView) linear.findViewById(R.id.name);
			// 推荐人数
			final TextView goodsRecommend = (TextView) linear.findViewById(R.id.show);
			// 商品星级
			final RatingBar goodsRating = (RatingBar) linear.findViewById(R.id.star);
			// 商家数量
			final TextView goodsShare = (TextView) linear.findViewById(R.id.num);

			goodsName.setContent(goodsInfo.getName());

			if (goodsInfo.getLikeState() == 1) {
				likeButton.setBackgroundResource(R.drawable.sel_icon_like);
			} else {
				likeButton.setBackgroundResource(R.drawable.icon_like);
			}

			// 商品评级
			float rating = goodsInfo.getRating();
			// 如果评级为0
			if (0 == rating) {
				// A rating of 0 still shows the bar, filled to a default of 3 stars. The recommend
				// text is hidden in both branches.
				goodsRecommend.setVisibility(View.GONE);
				goodsRating.setVisibility(View.VISIBLE);
				goodsRating.setRating((float) 3.0);
			} else {
				goodsRecommend.setVisibility(View.GONE);
				goodsRating.setVisibility(View.VISIBLE);
				goodsRating.setRating(rating);
			}
			// 商家数量
			String numTxt = "";
			// The store summary adds the shop, online and Taobao counts. With shop 2, online 3 and
			// Taobao 0, the text is "2" + shopNum + "3" + onlineNum. When all three are 0, the
			// no-shop string is shown instead.
			final int num = goodsInfo.getShopCount() + goodsInfo.getOnlineCount() + goodsInfo.getTaobaoCount();
			if (num == 0) {
				final String none = getString(R.string.FMMyCollectAdapter_noShop);
				goodsShare.setText(none);
			} else {
				if (goodsInfo.getShopCount() > 0) {
					numTxt += goodsInfo.getShopCount() + getString(R.string.FMCommentActivity_shopNum);
				}
				if (goodsInfo.getOnlineCount() > 0) {
					numTxt += goodsInfo.getOnlineCount() + getString(R.string.FMCommentActivity_onlineNum);
				}
				if (goodsInfo.getTaobaoCount() > 0) {
					numTxt += goodsInfo.getTaobaoCount() + getString(R.string.FMCommentActivity_taobaoNum);
				}
				goodsShare.setText(numTxt);
			}

			if (goodsInfo.getSaleCount() > 0) {
				relatedSale.setVisibility(View.VISIBLE);
				final TextView relatedSaleNum = (TextView) linear.findViewById(R.id.saleText);
				final String salesText = String.valueOf(goodsInfo.getSaleCount()) + getString(R.string.FMMyActivity_item);
				relatedSaleNum.setText(salesText);
			} else {
				relatedSale.setVisibility(View.GONE);
			}

			// 如果图片地址为空
			if (TextUtils.isEmpty(goodsInfo.getImageUrl())) {
				// 将图片布局隐藏
				((RelativeLayout) linear.findViewById(R.id.imageLayout)).setVisibility(View.GONE);

				// 保存历史记录
				if (!TextUtils.isEmpty(barcode)) {
					// Without an image URL, the image block is hidden and the history entry is
					// written here.
					String goodsId = FeimaorApplication.getInstance().getDeviceUtil().getMD5Str(barcode);
					final HistoryItem item = new HistoryItem(0, barcode, goodsInfo.getName(), goodsInfo.getPrice(), goodsId, "", -1, goodsInfo.getGoodsId(), "", "", "");
					HistoryManager.getInstance().add(item);
				}
			} else {
				// 商品图片
				if (FeimaorApplication.getInstance().isNoImageMode()) {
					// 保存历史记录
					if (!TextUtils.isEmpty(barcode)) {
						String goodsId = FeimaorApplication.getInstance().getDeviceUtil().getMD5Str(barcode);
						final HistoryItem item = new HistoryItem(0, barcode, goodsInfo.getName(), goodsInfo.getPrice(), goodsId, "", -1, goodsInfo.getGoodsId(), "", "", "");
						HistoryManager.getInstance().add(item);
					}

					// In no-image mode, the download placeholder is shown and a tap on it is
					// handled by GoodsImageClickListener. Otherwise loadGoodsImage starts the
					// download immediately.
					goodsImage.setImageBitmap(downloadingBitmap);
					goodsImage.setOnClickListener(new GoodsImageClickListener(this));
				} else {
					loadGoodsImage();
				}
			}

			contentLayout.addView(linear);
		}

		// 附近比价
		final List<NearbyPrice> nearbyPrices = goodsInfo.getNearbyPrices();
		// A null list and an empty list both set noNearbyData and add no section.
		if (nearbyPrices != null) {
			if (nearbyPrices.size() > 0) {
				linear = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.compare_price_nearbyprice, null);

				// 销售信息列表
				final LinearLayout nearbyPriceListLinear = (LinearLayout) linear.findViewById(R.id.nearbyList);

				// 添加附近比价布局～ View
				for (int i = 0; i < nearbyPrices.size(); i++) {
					RelativeLayout classLConvertView = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.compare_price_nearbyprice_info, null);
					// 商圈名称
					final TextView title = (TextView) classLConvertView.findViewById(R.id.title);
					// 商圈价格
					final TextView textView = (TextView) classLConvertView.findViewById(R.id.price);
					// 分割线
					final ImageView line = (ImageView) classLConvertView.findViewById(R.id.line);

					// 显示商圈名称
					title.setText(new StringBuilder(String.valueOf(nearbyPrices.get(i).getAreaName())).append(getString(R.string.FMCommentActivity_area_price)).toString());
					// 显示商圈价格
					textView.setText(nearbyPrices.get(i).getPrice());

					// Row backgrounds form one rounded group. A single row uses list_item_bg with
					// no divider. With more rows, the first gets the top background, the last gets
					// the bottom one with its divider hidden, and the rest get the center one. For
					// three rows that is top, center, bottom.
					if (nearbyPrices.size() == 1) {
						line.setVisibility(View.GONE);
						classLConvertView.setBackgroundResource(R.drawable.list_item_bg);
					} else {
						if (i == 0) {
							classLConvertView.setBackgroundResource(R.drawable.list_top_info_bg);
						} else if (i == nearbyPrices.size() - 1) {
							// 去掉分割线
							line.setVisibility(View.GONE);
							classLConvertView.setBackgroundResource(R.drawable.list_bottom_info_bg);
						} else {
							classLConvertView.setBackgroundResource(R.drawable.list_center_info_bg);
						}
					}
					nearbyPriceListLinear.addView(classLConvertView);
				}

				contentLayout.addView(linear);
			} else {
				noNearbyData = true;
			}
		} else {
			noNearbyData = true;
		}

		// 超市比价
		final SupermarketInfo supermarketInfo = goodsInfo.getSupermarkets();
		if (supermarketInfo != null) {
			// 超市列表
			final List<SupermarketItem> supermarketItems = supermarketInfo.getItems();
			if (supermarketItems != null) {
				if (supermarketItems.size() > 0) {
					// 加载超市比价布局
					linear = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.compare_price_supermarket, null);

					// 最低价格
					final TextView minPrice = (TextView) linear.findViewById(R.id.price);
					// The section header shows the server's minimum price string as it is.
					minPrice.setText(supermarketInfo.getMinPrice());

					// 销售信息列表
					final LinearLayout marketListLayout = (LinearLayout) linear.findViewById(R.id.marketList);

					// Both arrays are sized to the supermarket row count. Each row's logo view is
					// stored at its index before its load starts with that same index.
					supermarketLogos = new ImageView[supermarketItems.size()];
					supermarketBitmaps = new Bitmap[supermarketItems.size()];

					// 添加超市比价布局～ View
					for (int i = 0; i < supermarketItems.size(); i++) {
						RelativeLayout classSConvertView = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.compare_price_supermarket_info, null);
						LinearLayout classSPromotionConvertView = (LinearLayout) classSConvertView.findViewById(R.id.promotionList);
						// 商家logo
						final ImageView logo = (ImageView) classSConvertView.findViewById(R.id.logo);
						// 商家名称
						final TextView shopName = (TextView) classSConvertView.findViewById(R.id.shopName);
						// 商品价格
						final TextView price = (TextView) classSConvertView.findViewById(R.id.price);
						// 分割线
						final ImageView line = (ImageView) classSConvertView.findViewById(R.id.line);

						// 显示商家logo
						final String logoUrl = supermarketItems.get(i).getLogoUrl();
						supermarketLogos[i] = logo;
						// A row with an empty logo URL shows logoFailBitmap directly and starts no
						// load.
						if (!TextUtils.isEmpty(logoUrl)) {
							new NameTextWatcher(this, this, FeimaorApplication.getInstance().getImageServer(), FeimaorApplication.getInstance().getDeviceUtil()).load(logoUrl, i);
						} else {
							logo.setImageBitmap(logoFailBitmap);
						}
						// 显示商家名称
						shopName.setText(supermarketItems.get(i).getShopName());
						// 显示商品价格
						price.setText(supermarketItems.get(i).getPrice());

						// 添加促销信息列表
						final List<PromotionItem> promotionItems = supermarketItems.get(i).getPromotions();
						if (promotionItems != null && promotionItems.size() > 0) {
							// These promotion arrays are replaced for each supermarket that has
							// promotions. Each load inside uses the promotion index k within that
							// supermarket.
							promotionImages = new ImageView[promotionItems.size()];
							promotionBitmaps = new Bitmap[promotionItems.size()];
							for (int k = 0; k < promotionItems.size(); k++) {
								RelativeLayout promotionConvertView = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.compare_price_promotion_info, null);
								// 促销简述
								final TextView descp = (TextView) promotionConvertView.findViewById(R.id.descp);
								// 促销Logo
								final ImageView saleImage = (ImageView) promotionConvertView.findViewById(R.id.saleImage);
								// 有效日期
								final TextView date = (TextView) promotionConvertView.findViewById(R.id.date);

								// 显示促销简述
								descp.setText(promotionItems.get(k).getDescription());
								// 显示有效日期
								date.setText(promotionItems.get(k).getDate());

								// 显示促销logo
								final String saleUrl = promotionItems.get(k).getImageUrl();
								promotionImages[k] = saleImage;
								// A promotion without an image URL keeps the layout's own
								// saleImage content.
								if (!TextUtils.isEmpty(saleUrl)) {
									new PlanItemClickListener(this, this, FeimaorApplication.getInstance().getImageServer(), FeimaorApplication.getInstance().getDeviceUtil()).load(saleUrl, k);
								}

								// 将促销信息添加至促销布局列表
								classSPromotionConvertView.addView(promotionConvertView);
							}
						}

						// Same rounded grouping as the nearby rows: a single row with no divider,
						// otherwise top, center and bottom backgrounds.
						if (supermarketItems.size() == 1) {
							line.setVisibility(View.GONE);
							classSConvertView.setBackgroundResource(R.drawable.list_item_bg);
						} else {
							if (i == 0) {
								classSConvertView.setBackgroundResource(R.drawable.list_top_info_bg);
							} else if (i == supermarketItems.size() - 1) {
								// 去掉分割线
								line.setVisibility(View.GONE);
								classSConvertView.setBackgroundResource(R.drawable.list_bottom_info_bg);
							} else {
								classSConvertView.setBackgroundResource(R.drawable.list_center_info_bg);
							}
						}
						// Tapping a supermarket row goes to SupermarketClickListener with that
						// row's link URL.
						classSConvertView.setOnClickListener(new SupermarketClickListener(this, supermarketItems.get(i).getLinkUrl()));

						marketListLayout.addView(classSConvertView);
					}

					contentLayout.addView(linear);
				} else {
					noSupermarketData = true;
				}
			} else {
				noSupermarketData = true;
			}
		} else {
			noSupermarketData = true;
		}

		// 网站比价
		final OnlineStoreInfo onlineStoreInfo = goodsInfo.getOnlineStores();
		if (onlineStoreInfo != null) {
			final List<OnlineStoreItem> onlineStoreItems = onlineStoreInfo.getItems();
			if (onlineStoreItems != null) {
				if (onlineStoreItems.size() > 0) {
					// 加载网站比价布局
					linear = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.compare_price_onlinestore, null);

					// 销售信息列表
					final LinearLayout storeListLayout = (LinearLayout) linear.findViewById(R.id.storeList);

					// 最低价格
					final TextView minPrice = (TextView) linear.findViewById(R.id.price);
					minPrice.setText(onlineStoreInfo.getMinPrice());

					onlineStoreLogos = new ImageView[onlineStoreItems.size()];
					onlineStoreBitmaps = new Bitmap[onlineStoreItems.size()];

					// 添加网站比价布局～ View
					for (int i = 0; i < onlineStoreItems.size(); i++) {
						final OnlineStoreItem storeItem = onlineStoreItems.get(i);
						RelativeLayout storeConvertView = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.compare_price_onlinestore_info, null);
						storeConvertView.findViewById(R.id.promotionList);
						// 商家logo
						final ImageView logo = (ImageView) storeConvertView.findViewById(R.id.logo);
						// 商家名称
						final TextView shopName = (TextView) storeConvertView.findViewById(R.id.shopName);
						// 商品价格
						final TextView price = (TextView) storeConvertView.findViewById(R.id.price);
						// 商品品名
						final TextView eshopName = (TextView) storeConvertView.findViewById(R.id.eshopName);
						// 更新时间
						final TextView updateTime = (TextView) storeConvertView.findViewById(R.id.updateTime);
						// 收藏按钮
						final Button collectBtn = (Button) storeConvertView.findViewById(R.id.buy);
						// 分割线
						final ImageView line = (ImageView) storeConvertView.findViewById(R.id.line);

						// 显示商家logo
						final String logoUrl = storeItem.getLogoUrl();
						onlineStoreLogos[i] = logo;
						if (!TextUtils.isEmpty(logoUrl)) {
							new ExitEditRunnable(this, this, FeimaorApplication.getInstance().getImageServer(), FeimaorApplication.getInstance().getDeviceUtil()).load(logoUrl, i);
						} else {
							logo.setImageBitmap(logoFailBitmap);
						}
						// 显示商家名称
						shopName.setText(storeItem.getShopName());
						// 显示商品价格
						price.setText(storeItem.getPrice());
						// 显示商家店名
						eshopName.setText(storeItem.getEshopName());

						// The collect id is stored as the button's tag. The listener receives the
						// row index and the item, and collect state 1 shows the selected icon.
						int collect = storeItem.getCollectState();
						collectBtn.setTag(storeItem.getCollectId());
						collectBtn.setOnClickListener(new DuplicateNameRunnable(this, i, storeItem));
						if (collect == 1) {
							collectBtn.setBackgroundResource(R.drawable.icon_collect_sel);
						} else {
							collectBtn.setBackgroundResource(R.drawable.icon_collect_normal);
						}

						if (onlineStoreItems.size() == 1) {
							line.setVisibility(View.GONE);
							storeConvertView.setBackgroundResource(R.drawable.list_item_bg);
						} else {
							if (i == 0) {
								storeConvertView.setBackgroundResource(R.drawable.list_top_info_bg);
							} else if (i == onlineStoreItems.size() - 1) {
								line.setVisibility(View.GONE);
								storeConvertView.setBackgroundResource(R.drawable.list_bottom_info_bg);
							} else {
								storeConvertView.setBackgroundResource(R.drawable.list_center_info_bg);
							}
						}

						// A store with no URL hides its update time and gets no row click.
						// Otherwise PlanListAdapter receives the store URL as the row's click
						// listener.
						if (TextUtils.isEmpty(storeItem.getUrl())) {
							updateTime.setVisibility(View.GONE);
						} else {
							storeConvertView.setOnClickListener(new PlanListAdapter(this, storeItem.getUrl()));
						}

						storeListLayout.addView(storeConvertView);
					}

					contentLayout.addView(linear);
				} else {
					noOnlineStoreData = true;
				}
			} else {
				noOnlineStoreData = true;
			}
		} else {
			noOnlineStoreData = true;
		}

		// 获取淘宝比价
		final List<GoodsItem2> taobaoItems = goodsInfo.getTaobaoItems();
		if (taobaoItems != null) {
			if (taobaoItems.size() > 0) {
				linear = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.compare_price_taobao, null);

				// 淘宝销售信息列表
				final LinearLayout taobaoLinear = (LinearLayout) linear.findViewById(R.id.taobaoList);

				// 全部淘宝点击区域
				final RelativeLayout totalTaobao = (RelativeLayout) linear.findViewById(R.id.totalTaobao);

				// The section header area opens the full Taobao list through onClick.
				totalTaobao.setOnClickListener(this);

				taobaoImages = new ImageView[taobaoItems.size()];
				taobaoBitmaps = new Bitmap[taobaoItems.size()];

				// 添加淘宝比价布局～ View
				for (int i = 0; i < taobaoItems.size(); i++) {
					final GoodsItem2 taobaoItem = taobaoItems.get(i);
					RelativeLayout classTConvertView = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.taobao_list_info, null);
					RelativeLayout classTSubConvertView = (RelativeLayout) classTConvertView.findViewById(R.id.main);
					// 商品图片
					final ImageView iamge = (ImageView) classTConvertView.findViewById(R.id.image);
					// 商品名称
					final CustomTextView name = (CustomTextView) classTConvertView.findViewById(R.id.name);
					// 商品价格
					final TextView goodsPrice = (TextView) classTConvertView.findViewById(R.id.price);
					// 销售店铺
					final TextView shopName = (TextView) classTConvertView.findViewById(R.id.shopName);
					// 成交
					final TextView deal = (TextView) classTConvertView.findViewById(R.id.deal);
					// 星级
					final LinearLayout rankLinear = (LinearLayout) classTConvertView.findViewById(R.id.rank);
					// 评论
					final TextView comment = (TextView) classTConvertView.findViewById(R.id.comment);
					// 邮费
					final TextView fee = (TextView) classTConvertView.findViewById(R.id.fee);
					// 地址
					final TextView locate = (TextView) classTConvertView.findViewById(R.id.locate);
					// 收藏
					final ImageView imageCollect = (ImageView) classTConvertView.findViewById(R.id.collect);

					taobaoImages[i] = iamge;

					// 显示商品名称
					name.setContent(taobaoItem.getName());
					// 显示商品价格
					goodsPrice.setText(taobaoItem.getPrice());
					// 显示商家名称
					shopName.setText(taobaoItem.getShopName());
					// 显示发货地址
					locate.setText(taobaoItem.getLocation());

					// 显示成交
					if (taobaoItem.getDealCount() > 0) {
						String dealText = getString(R.string.FMComparePriceActivity_deal) + taobaoItem.getDealCount() + getString(R.string.FMComparePriceActivity_jian);
						deal.setText(dealText);
					} else {
						deal.setText("");
					}
					// 显示评论
					if (taobaoItem.getCommentCount() > 0) {
						final String commentText = getString(R.string.FMComparePriceActivity_comment) + taobaoItem.getCommentCount();
						comment.setText(commentText);
					} else {
						comment.setText("");
					}
					// 显示邮费
					if (taobaoItem.getPostFee() == 0) {
						// A post fee of 0 shows the free badge, sized 30 by 16.6 dp, with no text.
						// The layout params are rebuilt so that fee stays vertically centred to
						// the right of comment.
						fee.setText("");
						RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) (30 * density), (int) (16.6 * density));
						params.addRule(RelativeLayout.CENTER_VERTICAL);
						params.addRule(RelativeLayout.RIGHT_OF, comment.getId());
						fee.setLayoutParams(params);
						fee.setBackgroundResource(R.drawable.free_bg);
					} else {
						// A positive fee shows the postage prefix, the amount and the yuan suffix,
						// so 12 becomes prefix + "12" + suffix. A negative fee shows nothing. Both
						// cases clear the badge and go back to wrap-content params.
						if (taobaoItem.getPostFee() > 0) {
							String postFee = getString(R.string.FMMyTaobaoCollectAdapter_postage) + taobaoItem.getPostFee() + getString(R.string.FMMyTaobaoCollectAdapter_yuan);
							fee.setText(postFee);
						} else {
							fee.setText("");
						}
						fee.setBackgroundResource(0);

						RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
						params.addRule(RelativeLayout.CENTER_VERTICAL);
						params.addRule(RelativeLayout.RIGHT_OF, comment.getId());
						fee.setLayoutParams(params);
					}

					int collect = taobaoItem.getCollectState();
					imageCollect.setTag(taobaoItem.getCollectId());
					imageCollect.setOnClickListener(new StartLoadingRunnable(this, i, taobaoItem));
					if (collect == 1) {
						imageCollect.setBackgroundResource(R.drawable.icon_collect_sel);
					} else {
						imageCollect.setBackgroundResource(R.drawable.icon_collect_normal);
					}

					// 显示星级
					rankLinear.removeAllViews();
					// Rank 100 shows a single Tmall icon. Other ranks choose an icon by band of
					// five: 1–5 red, 6–10 blue, 11–15 cap, 16–20 crown.
					final int rank = taobaoItem.getRank();
					// 如果是天猫商品
					if (rank == 100) {
						final ImageView star = new ImageView(this);
						star.setBackgroundResource(R.drawable.icon_tmall);
						final LayoutParams params = new LayoutParams((int) (12 * density), (int) (12 * density));
						rankLinear.addView(star, params);
					} else {
						int resId = 0;
						if (rank > 0 && rank <= 5) {
							resId = R.drawable.icon_red;
						} else if (rank > 5 && rank <= 10) {
							resId = R.drawable.icon_blue;
						} else if (rank > 10 && rank <= 15) {
							resId = R.drawable.icon_cap;
						} else if (rank > 15 && rank <= 20) {
							resId = R.drawable.icon_crown;
						}

						// 计算等级图标的个数
						int ranks = 0;
						// The icon count is rank mod 5, except that 5, 10, 15 and 20 are forced to
						// 5 because their remainder is 0. So rank 7 gives two blue icons, rank 15
						// gives five cap icons, and rank 0 gives none.
						if (rank == 5 || rank == 10 | rank == 15 | rank == 20) {
							ranks = 5;
						} else {
							ranks = rank % 5;
						}

						for (int j = 0; j < ranks; j++) {
							final ImageView star = new ImageView(this);
							star.setBackgroundResource(resId);
							final LayoutParams params = new LayoutParams((int) (12 * density), (int) (12 * density));
							rankLinear.addView(star, params);
						}
					}

					// 显示商品图片
					iamge.setImageBitmap(loadingBitmap);

					// The loading placeholder is already set. An empty URL replaces it with
					// loadFailBitmap; otherwise TaobaoImageTask loads the image for index i.
					final String image = taobaoItem.getImageUrl();
					if (!TextUtils.isEmpty(image)) {
						new TaobaoImageTask(this, this, FeimaorApplication.getInstance().getImageServer(), FeimaorApplication.getInstance().getDeviceUtil()).load(image, i);
					} else {
						iamge.setImageBitmap(loadFailBitmap);
					}

					// 不论多少，不显示分割线，均修改为圆角
					classTSubConvertView.setBackgroundResource(0);
					// Taobao rows never use a divider. Only the first row gets the top background
					// and every later row the center one, with a 1 dp bottom padding between them.
					classTSubConvertView.setPadding(0, 0, 0, (int) (1 * density));
					if (i == 0) {
						classTConvertView.setBackgroundResource(R.drawable.list_top_nor_bg);
					} else {
						classTConvertView.setBackgroundResource(R.drawable.list_center_nor_bg);
					}

					// A row click hands the item URL to PlanListAdapter, just as the online store
					// rows do.
					classTConvertView.setOnClickListener(new PlanListAdapter(this, taobaoItem.getUrl()));

					taobaoLinear.addView(classTConvertView);
				}

				contentLayout.addView(linear);
			} else {
				noTaobaoData = true;
			}
		} else {
			noTaobaoData = true;
		}

		// 如果比价和淘宝都没有，显示价格区域
		if (noSupermarketData && noOnlineStoreData && noNearbyData && noTaobaoData) {
			// 加载无比价布局
			linear = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.compare_price_no_price, null);

			// The sale price title and value are filled in only when a sale price string exists;
			// otherwise the layout's own text stays.
			if (!TextUtils.isEmpty(goodsInfo.getSalePrice())) {
				// 售价标题
				final TextView title = (TextView) linear.findViewById(R.id.title);
				// 售价
				final TextView minPrice = (TextView) linear.findViewById(R.id.price);

				title.setText(getString(R.string.FMComparePriceActivity_salePrice));
				minPrice.setText(goodsInfo.getSalePrice());
			}

			contentLayout.addView(linear);
		}

		// 初始化朋友评论区
		commentContainer = new LinearLayout(this);
		// The container is added at this point, before showFriendComments fills it. This keeps
		// friend comments above shop comments in the page order.
		commentContainer.setOrientation(LinearLayout.VERTICAL);
		final LayoutParams paramz = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		contentLayout.addView(commentContainer, paramz);

		// 获取朋友评论
		showFriendComments();

		// 获取商家评论
		final ShopCommentList shopCommentList = goodsInfo.getShopComments();
		// Shop comments are shown only for a positive total count. Their good and total counts are
		// added to the share sums before any row is built.
		if (shopCommentList != null) {
			if (shopCommentList.getTotalCount() > 0) {
				goodCommentSum += shopCommentList.getGoodCount();
				totalCommentSum += shopCommentList.getTotalCount();

				// 加载商家评论布局
				linear = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.compare_price_shopcomment, null);

				// 设置子控件点击监听
				RelativeLayout shopComment = (RelativeLayout) linear.findViewById(R.id.shopComment);
				shopComment.setOnClickListener(this);

				// 销售信息列表
				final LinearLayout shopListLayout = (LinearLayout) linear.findViewById(R.id.shopList);

				// 添加商家评论布局～ View
				for (int i = 0; i < shopCommentList.getComments().size(); i++) {
					// Each list entry is cast to ShopComment, so the list must hold only that
					// type.
					final ShopComment shopComent = (ShopComment) shopCommentList.getComments().get(i);

					RelativeLayout classCConvertView = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.compare_price_shopcomment_info, null);
					// 用户名称
					final TextView userName = (TextView) classCConvertView.findViewById(R.id.name);
					// 时间
					final TextView commentTime = (TextView) classCConvertView.findViewById(R.id.date);
					// 评论内容
					final CustomTextView commentContent = (CustomTextView) classCConvertView.findViewById(R.id.detail);
					// 来自
					final TextView commentFrom = (TextView) classCConvertView.findViewById(R.id.from);
					// 星级
					final RatingBar commentStar = (RatingBar) classCConvertView.findViewById(R.id.star);
					// 分割线
					classCConvertView.findViewById(R.id.line);

					// Long comments are cut to about three lines. The limit is three times the
					// screen width minus 60 dp; for a width of 480 px at density 1.5 that is (480
					// - 90) * 3 = 1170 px of measured text.
					final String shopCommentNoStrip = shopComent.getContent();

					// 超过三行时截断
					final TextPaint paint = commentContent.getPaint();
					final float width = paint.measureText(shopCommentNoStrip);
					final DisplayMetrics outMetrics = FeimaorApplication.getInstance().getDeviceUtil().getDisplayMetrics();
					if (width > (outMetrics.widthPixels - (80 - 20) * density) * 3) {
						String commentText = shopCommentNoStrip;
						// The scan stops at the first prefix length j whose text plus "...>>"
						// measures over the limit, and shows that prefix with the marker. The tap
						// listener receives the full text and 60.
						for (int j = 0; j < shopCommentNoStrip.length(); j++) {
							if (paint.measureText(shopCommentNoStrip.substring(0, j) + "...>>") > (outMetrics.widthPixels - (80 - 20) * density) * 3) {
								commentText = shopCommentNoStrip.substring(0, j) + "...>>";
								break;
							}
						}
						commentContent.setContent(commentText);
						commentContent.setVisibility(View.VISIBLE);
						commentContent.setOnClickListener(new DateChangeListener(this, true, shopCommentNoStrip, 60));
					} else {
						commentContent.setContent(shopCommentNoStrip);
					}
					// 显示用户名称
					userName.setText(shopComent.getUserName());
					// 显示评论时间
					commentTime.setText(shopComent.getDate());
					// 显示来自
					final String from = shopComent.getFrom();
					if (TextUtils.isEmpty(from)) {
						commentFrom.setVisibility(View.GONE);
					} else {
						commentFrom.setVisibility(View.VISIBLE);
						commentFrom.setText(new StringBuilder(String.valueOf(getString(R.string.come_from))).append(from).toString());
					}
					// 显示星级
					float rating = shopComent.getRating();
					// A rating of 0 hides the stars for that comment.
					if (rating == 0) {
						commentStar.setVisibility(View.GONE);
					} else {
						commentStar.setVisibility(View.VISIBLE);
						commentStar.setRating(rating);
					}

					// The first comment is wrapped with a summary line inside a container that has
					// the top background; later rows get the center background. With good 5,
					// middle 0 and bad 2, the summary reads good label "5" item, then bad label
					// "2" item. When all three counts are 0, the summary is hidden.
					if (i == 0) {
						// 显示评论统计
						final TextView summaryView = new TextView(this);
						String totlaNum = "";
						if (shopCommentList.getGoodCount() > 0) {
							totlaNum += getString(R.string.good_comment);
							totlaNum += String.valueOf(shopCommentList.getGoodCount()) + getString(R.string.item) + " ";
						}
						if (shopCommentList.getMiddleCount() > 0) {
							totlaNum += getString(R.string.middle_comment);
							totlaNum += String.valueOf(shopCommentList.getMiddleCount()) + getString(R.string.item) + " ";
						}
						if (shopCommentList.getBadCount() > 0) {
							totlaNum += getString(R.string.bad_comment);
							totlaNum += String.valueOf(shopCommentList.getBadCount()) + getString(R.string.item);
						}
						if (shopCommentList.getGoodCount() == 0 && shopCommentList.getMiddleCount() == 0 && shopCommentList.getBadCount() == 0) {
							summaryView.setVisibility(View.GONE);
						}

						summaryView.setText(totlaNum);
						summaryView.setBackgroundResource(R.drawable.comments_show_bg);
						summaryView.setTextColor(Color.RED);
						summaryView.setPadding(10, 0, 0, 0);
						summaryView.setTextSize(14.0f);
						summaryView.setGravity(Gravity.CENTER);
						final LayoutParams layParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
						layParams.setMargins((int) (16 * density), (int) (8 * density), (int) (16 * density), (int) (4 * density));
						LinearLayout sumLinear = new LinearLayout(this);
						sumLinear.setOrientation(LinearLayout.VERTICAL);
						sumLinear.addView(summaryView, layParams);
						sumLinear.addView(classCConvertView);
						sumLinear.setBackgroundResource(R.drawable.list_top_nor_bg);
						shopListLayout.addView(sumLinear);
					} else {
						classCConvertView.setBackgroundResource(R.drawable.list_center_nor_bg);
						shopListLayout.addView(classCConvertView);
					}
				}

				contentLayout.addView(linear);
			}
		}

		// 底部布局
		linear = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.compare_price_footer, null);
		// The footer always holds the error report row. The advisory row appears only for a
		// positive advisory count, shown as that count plus the item unit.
		RelativeLayout shopAdvisory = (RelativeLayout) linear.findViewById(R.id.shopAdvisory);
		RelativeLayout informationError = (RelativeLayout) linear.findViewById(R.id.informationError);

		informationError.setOnClickListener(this);
		shopAdvisory.setOnClickListener(this);

		// 显示商家咨询
		if (goodsInfo.getAdvisoryCount() > 0) {
			shopAdvisory.setVisibility(View.VISIBLE);
			final TextView shopadVisory = (TextView) linear.findViewById(R.id.advisoryText);
			final String count = String.valueOf(goodsInfo.getAdvisoryCount()) + getString(R.string.item);
			shopadVisory.setText(count);
		} else {
			shopAdvisory.setVisibility(View.GONE);
		}

		contentLayout.addView(linear);
	}

	/**
	 * 展示朋友评论
	 */
	final void showFriendComments() {
		// Avatars from a previous call are recycled first, because the arrays below are replaced
		// with new ones sized for the current list.
		if (friendCommentBitmaps != null) {
			for (int d = 0; d < friendCommentBitmaps.length; d++) {
				if (friendCommentBitmaps[d] != null) {
					if (!friendCommentBitmaps[d].isRecycled()) {
						friendCommentBitmaps[d].recycle();
						friendCommentBitmaps[d] = null;
					}
				}
			}
		}

		final FriendCommentList friendCommentList = goodsInfo.getFriendComments();
		if (friendCommentList != null) {
			if (friendCommentList.getTotalCount() > 0) {
				// Friend comment counts feed the same share sums as the shop comments.
				goodCommentSum += friendCommentList.getGoodCount();
				totalCommentSum += friendCommentList.getTotalCount();

				// 加载朋友评论布局
				final LinearLayout linear = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.compare_price_frindcomment, null);

				// 加载评论按钮
				LinearLayout commentLinear = (LinearLayout) linear.findViewById(R.id.comment);
				// 设置子控件点击监听
				LinearLayout friendCommentLayout = (LinearLayout) linear.findViewById(R.id.frindComment);
				friendCommentLayout.setOnClickListener(this);
				commentLinear.setOnClickListener(this);

				// 评论列表
				final LinearLayout frindListLayout = (LinearLayout) linear.findViewById(R.id.frindList);

				// Both arrays are sized to the comment count. loadFriendAvatar indexes them by the
				// row number.
				friendCommentImages = new ImageView[friendCommentList.getComments().size()];
				friendCommentBitmaps = new Bitmap[friendCommentList.getComments().size()];

				// 添加朋友评论布局～ View
				for (int i = 0; i < friendCommentList.getComments().size(); i++) {
					final FriendComment friend = (FriendComment) friendCommentList.getComments().get(i);

					RelativeLayout classFConvertView = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.compare_price_frindcomment_info, null);
					// 用户头像
					final ImageView userImage = (ImageView) classFConvertView.findViewById(R.id.image);
					// 用户名称
					final TextView userName = (TextView) classFConvertView.findViewById(R.id.name);
					// 时间
					final TextView commentTime = (TextView) classFConvertView.findViewById(R.id.date);
					// 评论内容
					final CustomTextView commentContent = (CustomTextView) classFConvertView.findViewById(R.id.detail);
					// 来自
					final TextView fromTxt = (TextView) classFConvertView.findViewById(R.id.from);
					// 星级
					final RatingBar star = (RatingBar) classFConvertView.findViewById(R.id.star);
					// 赞踩数
					final TextView voteCount = (TextView) classFConvertView.findViewById(R.id.voteText);
					// 投票按钮
					final ImageButton vote = (ImageButton) classFConvertView.findViewById(R.id.voteBtn);
					// 游客标志
					final TextView tourists = (TextView) classFConvertView.findViewById(R.id.tourists);
					// 分割线
					classFConvertView.findViewById(R.id.line);

					// The vote button's listener receives the comment id and the row index.
					vote.setOnClickListener(new CancelEditRunnable(this, friend.getCommentId(), i));

					// 获取赞和踩
					final int zan = friend.getUpCount();
					final int cai = friend.getDownCount();
					// Vote text lists up and down counts only when they are positive. With up 4
					// and down 0 it is the zan label followed by "(4)  "; with both 0 it is empty.
					// The comment id is also stored as the text view's tag.
					String zancai = "";
					if (zan > 0) {
						zancai += getString(R.string.FMComparePriceActivity_zan) + "(" + zan + ")  ";
					}
					if (cai > 0) {
						zancai += getString(R.string.FMComparePriceActivity_cai) + "(" + cai + ")";
					}
					// 显示点赞数
					voteCount.setTag(friend.getCommentId());
					voteCount.setText(zancai);

					// 显示用户头像
					friendCommentImages[i] = userImage;

					final int tourist = friend.getTouristFlag();
					// Tourist flag 1 shows the tourist name and the shared tourist head and starts
					// no avatar load. For any other flag, the tourist badge is hidden.
					if (tourist == 1) {
						userName.setText(getString(R.string.tourist));
						userImage.setImageBitmap(touristHeadBitmap);
						tourists.setVisibility(View.VISIBLE);
					} else {
						tourists.setVisibility(View.GONE);
						// 显示用户名称
						userName.setText(friend.getUserName());
						final String headUrl = friend.getAvatarUrl();
						// 加载默认头片
						userImage.setImageBitmap(smallLoadingBitmap);
						if (TextUtils.isEmpty(headUrl)) {
							userImage.setImageBitmap(smallLoadFailBitmap);
						} else {
							if (FeimaorApplication.getInstance().isNoImageMode()) {
								userImage.setImageBitmap(smallDownloadingBitmap);
								userImage.setOnClickListener(new RefreshHandler(this, headUrl, i));
							} else {
								loadFriendAvatar(headUrl, i);
							}
						}
					}

					final String friendCommentNoStrip = friend.getContent();
					final TextPaint paint = commentContent.getPaint();
					final float width = paint.measureText(friendCommentNoStrip);
					final DisplayMetrics outMetrics = FeimaorApplication.getInstance().getDeviceUtil().getDisplayMetrics();

					// Uses the same three-line cut as the shop comments, but takes 140 dp off the
					// width instead of 60. At 480 px and density 1.5 the limit is (480 - 210) * 3
					// = 810 px, and the tap listener receives 140.
					if (width > (outMetrics.widthPixels - 140 * density) * 3) {
						String commentText = friendCommentNoStrip;
						for (int j = 0; j < friendCommentNoStrip.length(); j++) {
							if (paint.measureText(friendCommentNoStrip.substring(0, j) + "...>>") > (outMetrics.widthPixels - 140 * density) * 3) {
								commentText = friendCommentNoStrip.substring(0, j) + "...>>";
								break;
							}
						}
						commentContent.setContent(commentText);
						commentContent.setVisibility(View.VISIBLE);
						commentContent.setOnClickListener(new DateChangeListener(this, true, friendCommentNoStrip, 140));
					} else {
						commentContent.setContent(friendCommentNoStrip);
					}
					// 显示评论时间
					commentTime.setText(friend.getDate());
					// 显示来自
					final String from = friend.getFrom();
					if (TextUtils.isEmpty(from)) {
						fromTxt.setVisibility(View.GONE);
					} else {
						fromTxt.setVisibility(View.VISIBLE);
						fromTxt.setText(new StringBuilder(String.valueOf(getString(R.string.come_from))).append(from).toString());
					}
					// 显示星级
					float rating = friend.getRating();
					// Any rating at or below 0 hides the stars.
					if (rating <= 0) {
						star.setVisibility(View.GONE);
					} else {
						star.setVisibility(View.VISIBLE);
						star.setRating(rating);
					}

					if (i == 0) {
						// The commentSummaryView field keeps the summary line built for the first
						// friend comment.
						commentSummaryView = new TextView(this);
						String totlaNum = "";
						if (friendCommentList.getGoodCount() > 0) {
							totlaNum += getString(R.string.good_comment);
							totlaNum += String.valueOf(friendCommentList.getGoodCount()) + getString(R.string.item) + " ";
						}
						if (friendCommentList.getMiddleCount() > 0) {
							totlaNum += getString(R.string.middle_comment);
							totlaNum += String.valueOf(friendCommentList.getMiddleCount()) + getString(R.string.item) + " ";
						}
						if (friendCommentList.getBadCount() > 0) {
							totlaNum += getString(R.string.bad_comment);
							totlaNum += String.valueOf(friendCommentList.getBadCount()) + getString(R.string.item);
						}
						if (friendCommentList.getGoodCount() == 0 && friendCommentList.getMiddleCount() == 0 && friendCommentList.getBadCount() == 0) {
							commentSummaryView.setVisibility(View.GONE);
						}
						commentSummaryView.setText(totlaNum);
						commentSummaryView.setBackgroundResource(R.drawable.comments_show_bg);
						commentSummaryView.setTextColor(Color.RED);
						commentSummaryView.setPadding(10, 0, 0, 0);
						commentSummaryView.setTextSize(14.0f);
						commentSummaryView.setGravity(Gravity.CENTER);
						final LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
						params.setMargins((int) (16 * density), (int) (8 * density), (int) (16 * density), (int) (4 * density));
						final LinearLayout sumLinear = new LinearLayout(this);
						sumLinear.setOrientation(LinearLayout.VERTICAL);
						sumLinear.addView(commentSummaryView, params);
						sumLinear.addView(classFConvertView);
						sumLinear.setBackgroundResource(R.drawable.list_top_nor_bg);
						frindListLayout.addView(sumLinear);
					} else {
						classFConvertView.setBackgroundResource(R.drawable.list_center_nor_bg);
						frindListLayout.addView(classFConvertView);
					}
				}

				commentContainer.addView(linear);
			} else {
				// A zero total and a null list both show the empty layout. Tapping it opens the
				// comment page through onClick.
				final LinearLayout linear = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.compare_price_frindcomment_empty, null);

				// 设置子控件的监听
				final RelativeLayout commentEmpty = (RelativeLayout) linear.findViewById(R.id.commentEmpty);
				commentEmpty.setOnClickListener(this);

				commentContainer.addView(linear);
			}
		} else {
			final LinearLayout linear = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.compare_price_frindcomment_empty, null);

			// 设置子控件的监听
			final RelativeLayout commentEmpty = (RelativeLayout) linear.findViewById(R.id.commentEmpty);
			commentEmpty.setOnClickListener(this);

			commentContainer.addView(linear);
		}
	}

	/**
	 * 打开网页，没有协议头时补上http://
	 */
	static void openWebPage(FMComparePriceActivity activity, String url) {
		if (!TextUtils.isEmpty(url)) {
			final String fullUrl = !url.startsWith("http://") && !url.startsWith("ftp") && !url.startsWith("rtsp") && !url.startsWith("mms") ? "http://" + url : url;
			final Intent intent = new Intent(activity, FMWebviewActivity.class);
			intent.putExtra("url", fullUrl);
			intent.putExtra("from", 7);
			activity.startActivity(intent);
		}
	}

	/**
	 * 显示不可取消的提示框
	 */
	static void showClosingMessage(FMComparePriceActivity activity, String message) {
		MessageDialog dialog = new MessageDialog(activity);
		// The dialog is not cancelable, so its OK button, handled by CloseClickListener, is the
		// only way out.
		dialog.setCancelable(false);
		dialog.setMessage(message);
		dialog.addButton(activity.getString(R.string.ok), new CloseClickListener(activity));
		dialog.show();
	}

	private void showMessage(String message) {
		MessageDialog dialog = new MessageDialog(this);
		dialog.setMessage(message);
		// The OK button is added with no listener.
		dialog.addButton(getString(R.string.ok), (DialogClickListener) null);
		dialog.show();
	}

	/**
	 * 加载朋友评论用户头像
	 * 
	 * @param avatarUrl
	 *            用户头像URL
	 * @param count
	 *            朋友评论序号
	 */
	final void loadFriendAvatar(String avatarUrl, int count) {
		// Shows the full-size loadingBitmap first. It then reuses the bitmap already stored at
		// index count, or starts a FriendAvatarTask for it. The friend comment arrays must already
		// be built for the current list, so count must be below their length.
		friendCommentImages[count].setImageBitmap(loadingBitmap);
		if (friendCommentBitmaps[count] == null) {
			new FriendAvatarTask(this, this, FeimaorApplication.getInstance().getImageServer(), FeimaorApplication.getInstance().getDeviceUtil()).load(avatarUrl, count);
		} else {
			friendCommentImages[count].setImageBitmap(friendCommentBitmaps[count]);
		}
	}

	/**
	 * 加载商品图
	 */
	final void loadGoodsImage() {
		// goodsImage must already exist, and only the full header creates it. A cached goodsBitmap
		// is shown directly; otherwise a GoodsImageTask fetches the goods image URL.
		goodsImage.setImageBitmap(loadingBitmap);
		if (goodsBitmap == null) {
			new GoodsImageTask(this, this, FeimaorApplication.getInstance().getImageServer(), FeimaorApplication.getInstance().getDeviceUtil()).load(goodsInfo.getImageUrl());
		} else {
			goodsImage.setImageBitmap(goodsBitmap);
		}
	}

	/**
	 * 检查登录状态 直接检查会话，未登录进行提示！
	 */
	final boolean checkLoggedIn() {
		// Runs two checks in order. First, the device needs an IMEI or a UDID, otherwise a message
		// is shown. Second, a non-empty session token counts as logged in; without one, a yes/no
		// dialog offers login through LoginClickListener. Returns true only in the token case.
		if (TextUtils.isEmpty(FeimaorApplication.getInstance().getDeviceUtil().getImei()) && TextUtils.isEmpty(FeimaorApplication.getInstance().getDeviceUtil().getUdid())) {
			showMessage(getString(R.string.no_imei_udid));
			return false;
		} else {
			final boolean loggedIn = !TextUtils.isEmpty(FeimaorApplication.getInstance().getUserManager().getSession().getToken());
			if (loggedIn) {
				return true;
			} else {
				final MessageDialog dialog = new MessageDialog(this);
				dialog.setMessage(getString(R.string.login_msg));
				dialog.addButton(getString(R.string.yes), new LoginClickListener(this));
				dialog.addButton(getString(R.string.no), (DialogClickListener2) null);
				dialog.show();
				return false;
			}
		}
	}

	/**
	 * 点亮商品
	 */
	final void copyGoodsName() {
		// Runs only when checkLoggedIn returns true. Like state 1 shares the goods id wrapped in
		// double quotes together with an extra 0 argument; any other state shares the bare id.
		if (checkLoggedIn()) {
			if (goodsInfo.getLikeState() == 1) {
				ShareSender.shareText(this, "\"" + goodsInfo.getGoodsId() + "\"", 0);
			} else {
				ShareSender.shareText(this, goodsInfo.getGoodsId());
			}
		}
	}

	/**
	 * 打开评论页面
	 */
	private void openCommentActivity() {
		// Requires an IMEI or a UDID, as checkLoggedIn does, but does not require a login token.
		if (TextUtils.isEmpty(FeimaorApplication.getInstance().getDeviceUtil().getImei()) && TextUtils.isEmpty(FeimaorApplication.getInstance().getDeviceUtil().getUdid())) {
			showMessage(getString(R.string.no_imei_udid));
		} else {
			final Intent intent = new Intent(this, FMCommentActivity.class);
			intent.putExtra("from", 7);
			intent.putExtra("imageUrl", goodsInfo.getImageUrl());
			intent.putExtra("goodsId", goodsInfo.getGoodsId());
			intent.putExtra("goodsName", goodsInfo.getName());
			startActivity(intent);
		}
	}

	/**
	 * 返回键监听～
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes this activity through the application registry that onCreate added it to.
		// Returning true stops the default back handling from also running.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			FeimaorApplication.getInstance().finishActivity(this);
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * 点击监听～
	 */
	@Override
	public void onClick(View v) {
		// Views from every section route here by id. Most cases read goodsInfo without checking
		// for null, so they depend on showGoodsInfo having already run.
		switch (v.getId()) {

		case R.id.back:
			FeimaorApplication.getInstance().finishActivity(this);
			break;

		// 扫描跳转
		case R.id.scan:
			// 来源为23时关闭页面，否则打开条形码扫描页
			if (fromSource == 23) {
				FeimaorApplication.getInstance().finishActivity(this);
			} else {
				final Intent intent = new Intent(this, FMCaptureActivity.class);
				intent.putExtra("from", 7);
				// The zxing SCAN action is set on an explicit intent that targets
				// FMCaptureActivity.
				intent.setAction("com.google.zxing.client.android.SCAN");
				startActivity(intent);
			}
			break;

		// 商家咨询
		case R.id.shopAdvisory:
			final Intent shopAdIntent = new Intent(this, FMAdvisoryActivity.class);
			shopAdIntent.putExtra("goodsId", goodsInfo.getGoodsId());
			startActivity(shopAdIntent);
			break;

		// 信息纠错
		case R.id.informationError:
			final Intent misssageIntent = new Intent(this, FMMessageErrorActivity.class);
			misssageIntent.putExtra("goodsId", goodsInfo.getGoodsId());
			startActivity(misssageIntent);
			break;

		// 评论按钮
		case R.id.comment:
			openCommentActivity();
			break;

		case R.id.frindComment:
			final Intent commentIntent = new Intent(this, FMFrindCommentActivity.class);
			commentIntent.putExtra("goodsId", goodsInfo.getGoodsId());
			// The frindComment view exists only when the friend comment list was non-null, so
			// these reads have a list to work on.
			commentIntent.putExtra("totalComment", goodsInfo.getFriendComments().getTotalCount());
			commentIntent.putExtra("goodComment", goodsInfo.getFriendComments().getGoodCount());
			commentIntent.putExtra("badComment", goodsInfo.getFriendComments().getBadCount());
			commentIntent.putExtra("imageUrl", goodsInfo.getImageUrl());
			commentIntent.putExtra("goodsName", goodsInfo.getName());
			startActivity(commentIntent);
			break;

		case R.id.commentEmpty:
			openCommentActivity();
			break;

		// 点亮～
		case R.id.like:
			boolean networkOK = true;
			// The like action is blocked when getNetworkType returns 8 and GPRS mode is on. The
			// dialog shown instead offers to leave GPRS mode through ExitGprsClickListener.
			if (HttpTask.getNetworkType(this) == 8 && FeimaorApplication.getInstance().isGprsMode()) {
				networkOK = false;
				MessageDialog dialog = new MessageDialog(this);
				dialog.setMessage(getString(R.string.gprsNoNetwork));
				dialog.addButton(getString(R.string.exit_gprs), new ExitGprsClickListener(this));
				dialog.addButton(getString(R.string.ok), (DialogClickListener2) null);
				dialog.show();
			}

			// 网络可用时点亮商品
			if (networkOK) {
				copyGoodsName();
			}
			break;

		case R.id.goodsDetail:
			// The detail page opens only when at least one of name, barcode, company or
			// description URL is non-empty. Otherwise a short toast is shown.
			if (TextUtils.isEmpty(goodsInfo.getName()) && TextUtils.isEmpty(goodsInfo.getBarcode()) && TextUtils.isEmpty(goodsInfo.getCompany())
					&& TextUtils.isEmpty(goodsInfo.getDescpUrl())) {
				ToastUtil.makeText(this, getString(R.string.FMComparePriceActivity_noGoods_msg), Toast.LENGTH_SHORT).show();
			} else {
				final Intent infoIntent = new Intent(this, FMGoodsDetailActivity.class);
				infoIntent.putExtra("goodsName", goodsInfo.getName());
				infoIntent.putExtra("barcode", goodsInfo.getBarcode());
				infoIntent.putExtra("company", goodsInfo.getCompany());
				infoIntent.putExtra("author", goodsInfo.getAuthor());
				infoIntent.putExtra("publishhouse", goodsInfo.getPublishHouse());
				infoIntent.putExtra("descpUrl", goodsInfo.getDescpUrl());
				startActivity(infoIntent);
			}
			break;

		case R.id.collect:
			// Uses the same guarded open as onShake. Nothing happens without goodsInfo or while
			// the dialog is marked open.
			if (goodsInfo == null) {
			} else if (!planDialogOpen) {
				planDialogOpen = true;
				final Intent intent = new Intent(this, FMPlanListDialog.class);
				intent.putExtra("goodsId", goodsInfo.getGoodsId());
				intent.putExtra("goodsName", goodsInfo.getName());
				intent.putExtra("remark", getString(R.string.FMCaptureActivity_price) + goodsInfo.getPrice());
				startActivity(intent);
				overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			}
			break;

		case R.id.share:
			// Rounds the good share to two decimals. With 8 good out of 10, 0.8 * 100 * 100 =
			// 8000, which rounds and divides back to 80.0, giving "80.0%". With no comments the
			// division is 0/0, which is NaN, and Math.round turns it into 0, so the percentage
			// part is left out.
			final float value = Math.round(goodCommentSum / totalCommentSum * 100 * 100) / (float) 100;
			final String goodText = value + "%";
			if (value == 0) {
				shareText = getString(R.string.FMCommentActivity_share_after) + goodsInfo.getName() + getString(R.string.FMCommentActivity_share_end);
			} else {
				shareText = getString(R.string.FMCommentActivity_share_after) + goodsInfo.getName() + getString(R.string.FMCommentActivity_share_middle) + goodText
						+ getString(R.string.FMCommentActivity_share_end);
			}

			// Above 140 characters, the name is cut to (140 - 45) minus the percentage text length
			// minus 3 characters, plus "...". For "80.0%" that is 95 - 5 - 3 = 87 characters. The
			// share page receives both the short text and the full text.
			if (shareText.length() > 140) {
				final String goodsName = goodsInfo.getName();

				final int last = (140 - 45) - goodText.length();
				String name = goodsName.substring(0, last - 3) + "...";
				if (value == 0) {
					shareDetailText = getString(R.string.FMCommentActivity_share_after) + name + getString(R.string.FMCommentActivity_share_end);
				} else {
					shareDetailText = getString(R.string.FMCommentActivity_share_after) + name + getString(R.string.FMCommentActivity_share_middle) + goodText
							+ getString(R.string.FMCommentActivity_share_end);
				}
			} else {
				shareDetailText = shareText;
			}

			final Intent intent = new Intent(this, FMShareActivity.class);
			intent.putExtra("imageUrl", goodsInfo.getImageUrl());
			intent.putExtra("shareDetail", shareDetailText);
			intent.putExtra("shareDetail_all", shareText);
			startActivity(intent);
			break;

		// 查看相关促销
		case R.id.relatedSale:
			final Intent relatedSaleIntent = new Intent(this, FMRelatedSaleActivity.class);
			relatedSaleIntent.putExtra("goodsId", goodsInfo.getGoodsId());
			startActivity(relatedSaleIntent);
			break;

		// 商家评论
		case R.id.shopComment:
			final Intent intentComment = new Intent(this, FMShopCommentActivity.class);
			intentComment.putExtra("goodsId", goodsInfo.getGoodsId());
			// The shopComment view is created only when the shop list is non-null with a positive
			// total, so these reads have data.
			intentComment.putExtra("totalComment", goodsInfo.getShopComments().getTotalCount());
			intentComment.putExtra("goodComment", goodsInfo.getShopComments().getGoodCount());
			intentComment.putExtra("badComment", goodsInfo.getShopComments().getBadCount());
			intentComment.putExtra("imageUrl", goodsInfo.getImageUrl());
			intentComment.putExtra("goodsName", goodsInfo.getName());
			startActivity(intentComment);
			break;

		// 全部淘宝
		case R.id.totalTaobao:
			Intent taobaoIntent = new Intent(this, FMTaobaoActivity.class);
			taobaoIntent.putExtra("goodsId", goodsInfo.getGoodsId());
			startActivity(taobaoIntent);
			break;
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		final int sensorType = event.sensor.getType();
		final float[] values = event.values;

		if (sensorType == Sensor.TYPE_ACCELEROMETER) {
			// A reading above 14 m/s² on any single axis counts as a shake. Gravity alone, about
			// 9.8, stays below this.
			if (Math.abs(values[0]) > 14 || Math.abs(values[1]) > 14 || Math.abs(values[2]) > 14) {
				onShake();
			}
		}
	}

	final void onShake() {
		// Does nothing until goodsInfo is set, or while the plan dialog is marked open. Otherwise
		// it marks the dialog open, starts a VibrateThread and opens the plan list dialog with a
		// fade.
		if (goodsInfo == null) {
		} else if (!planDialogOpen) {
			planDialogOpen = true;
			// 震动
			new VibrateThread(this).start();

			final Intent intent = new Intent(this, FMPlanListDialog.class);
			intent.putExtra("goodsId", goodsInfo.getGoodsId());
			intent.putExtra("goodsName", goodsInfo.getName());
			intent.putExtra("remark", getString(R.string.FMCaptureActivity_price) + goodsInfo.getPrice());
			startActivity(intent);
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Clearing the flag here re-enables the collect click and shake once this screen is back
		// in front.
		planDialogOpen = false;

		// A fresh OrientationSensor with a ShakeCallback is created on each resume. onPause stops
		// it, so it is active only between resume and pause.
		orientationListener = new OrientationSensor(this);
		orientationListener.setListener(new ShakeCallback(this));

		// 刷新
		if (refreshPending) {
			// The flag is cleared before refreshing, so one request causes exactly one refresh.
			refreshPending = false;
			FeimaorApplication.getInstance().refreshActivity(this);
		}
	}

	@Override
	protected void onPause() {
		if (orientationListener != null) {
			orientationListener.stop();
		}
		super.onPause();
	}

	private OrientationSensor orientationListener = null;

	@Override
	public void onDestroy() {
		super.onDestroy();

		// BitmapLoader images are released by resource id and never recycled here. Bitmaps decoded
		// by BitmapUtil or loaded into the arrays belong to this activity, so they are recycled
		// and set to null.
		FeimaorApplication.getInstance().getBitmapLoader().releaseBitmap(R.drawable.home_bg);
		FeimaorApplication.getInstance().getBitmapLoader().releaseBitmap(R.drawable.esau_barcode_bg);

		if (loadingBitmap != null) {
			FeimaorApplication.getInstance().getBitmapLoader().releaseBitmap(R.drawable.wares_loading);
		}
		if (downloadingBitmap != null) {
			FeimaorApplication.getInstance().getBitmapLoader().releaseBitmap(R.drawable.wares_downloading);
		}
		if (loadFailBitmap != null) {
			FeimaorApplication.getInstance().getBitmapLoader().releaseBitmap(R.drawable.wares_load_fail);
		}

		// 摇一摇声音释放
		if (soundPool != null) {
			// Releasing the pool frees the loaded shake sound, and the field is set to null
			// afterwards.
			soundPool.release();
			soundPool = null;
		}

		if (goodsBitmap != null) {
			if (!goodsBitmap.isRecycled()) {
				goodsBitmap.recycle();
				goodsBitmap = null;
			}
		}
		if (logoFailBitmap != null) {
			if (!logoFailBitmap.isRecycled()) {
				logoFailBitmap.recycle();
				logoFailBitmap = null;
			}
		}
		if (smallLoadingBitmap != null) {
			if (!smallLoadingBitmap.isRecycled()) {
				smallLoadingBitmap.recycle();
				smallLoadingBitmap = null;
			}
		}
		if (smallDownloadingBitmap != null) {
			if (!smallDownloadingBitmap.isRecycled()) {
				smallDownloadingBitmap.recycle();
				smallDownloadingBitmap = null;
			}
		}
		if (smallLoadFailBitmap != null) {
			if (!smallLoadFailBitmap.isRecycled()) {
				smallLoadFailBitmap.recycle();
				smallLoadFailBitmap = null;
			}
		}
		if (touristHeadBitmap != null) {
			if (!touristHeadBitmap.isRecycled()) {
				touristHeadBitmap.recycle();
				touristHeadBitmap = null;
			}
		}
		if (supermarketBitmaps != null) {
			for (int i = 0; i < supermarketBitmaps.length; i++) {
				if (supermarketBitmaps[i] != null) {
					if (!supermarketBitmaps[i].isRecycled()) {
						supermarketBitmaps[i].recycle();
						supermarketBitmaps[i] = null;
					}
				}
			}
		}
		if (onlineStoreBitmaps != null) {
			for (int i = 0; i < onlineStoreBitmaps.length; i++) {
				if (onlineStoreBitmaps[i] != null) {
					if (!onlineStoreBitmaps[i].isRecycled()) {
						onlineStoreBitmaps[i].recycle();
						onlineStoreBitmaps[i] = null;
					}
				}
			}
		}
		if (friendCommentBitmaps != null) {
			for (int i = 0; i < friendCommentBitmaps.length; i++) {
				if (friendCommentBitmaps[i] != null) {
					if (!friendCommentBitmaps[i].isRecycled()) {
						friendCommentBitmaps[i].recycle();
						friendCommentBitmaps[i] = null;
					}
				}
			}
		}
		if (promotionBitmaps != null) {
			for (int i = 0; i < promotionBitmaps.length; i++) {
				if (promotionBitmaps[i] != null) {
					if (!promotionBitmaps[i].isRecycled()) {
						promotionBitmaps[i].recycle();
						promotionBitmaps[i] = null;
					}
				}
			}
		}
		if (spareBitmaps != null) {
			for (int i = 0; i < spareBitmaps.length; i++) {
				if (spareBitmaps[i] != null) {
					if (!spareBitmaps[i].isRecycled()) {
						spareBitmaps[i].recycle();
						spareBitmaps[i] = null;
					}
				}
			}
		}
		if (taobaoBitmaps != null) {
			for (int i = 0; i < taobaoBitmaps.length; i++) {
				if (taobaoBitmaps[i] != null) {
					if (!taobaoBitmaps[i].isRecycled()) {
						taobaoBitmaps[i].recycle();
						taobaoBitmaps[i] = null;
					}
				}
			}
		}

		// 释放幻灯片图片
		if (shankAnimation != null) {
			// shankBitmaps is always non-null when shankAnimation is, because showGoodsInfo
			// allocates the array first. Checking the animation therefore skips the loop when no
			// header was built.
			for (int i = 0; i < shankBitmaps.length; i++) {
				if (shankBitmaps[i] != null) {
					if (!shankBitmaps[i].isRecycled()) {
						shankBitmaps[i].recycle();
						shankBitmaps[i] = null;
					}
				}
			}
		}
		shankAnimation = null;

		if (spareBitmap != null) {
			if (!spareBitmap.isRecycled()) {
				spareBitmap.recycle();
				spareBitmap = null;
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		// 注册广播
		IntentFilter filter = new IntentFilter();
		// The receiver is registered in onStart and unregistered in onStop, so the calls stay
		// paired and broadcasts for this action arrive only between them.
		filter.addAction("com.albetra.feimaor");
		refreshReceiver = new RefreshReceiver(this);
		registerReceiver(refreshReceiver, filter);
	}

	@Override
	protected void onStop() {
		super.onStop();

		// 关闭广播
		unregisterReceiver(refreshReceiver);
	}

	static void exit(FMComparePriceActivity activity) {
		// A static helper that finishes the given activity through the application registry, the
		// same way the back key does.
		FeimaorApplication.getInstance().finishActivity(activity);
	}
}
