/*
 * Builds a shop detail screen entirely in code: onCreate draws a title bar with a back button over
 * a background bitmap, reads the "shopID" extra and starts a detail request behind a loading
 * dialog. showShopDetail later fills a scroll view from the shopInfo field with the shop's image,
 * name, phone, traffic and other text, an optional category entry, and either a branch list or a
 * single nearby-shops entry. Taps are routed through onClick by view id: 9 is the phone row, 10
 * the back button and 11 the category entry. onDestroy releases the background bitmap and recycles
 * shopBitmap.
 */
package com.albetra.feimaor.parity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.albetra.common.http.HttpTask;
import com.albetra.feimaor.FeimaorApplication;
import com.albetra.feimaor.R;
import com.albetra.feimaor.model.ShopBranchInfo;
import com.albetra.feimaor.model.ShopDetail;
import com.albetra.feimaor.sale.FMShopTypeActivity;
import com.albetra.feimaor.util.BitmapLoader;
import com.albetra.feimaor.view.CustomStorkeView;
import com.albetra.feimaor.view.DialogClickListener2;
import com.albetra.feimaor.view.LoadingDialog;
import com.albetra.feimaor.view.MessageDialog;

import java.util.List;

public class FMShopDetailActivity extends Activity implements View.OnClickListener {
	
	LoadingDialog loadingDialog;
	HttpTask requestTask;
	
	LinearLayout rootLayout;
	
	CustomStorkeView titleView;//标题
	
	private String shopId;
	ShopDetail shopInfo;
	ImageView shopImage;
	/**
	 * Static, so it is shared by every instance; each onCreate overwrites it with a handler bound
	 * to the newest activity.
	 */
	public static Handler handler;
	/**
	 * Read when the instance is constructed, before onCreate. Every size in dp is multiplied by
	 * this value, e.g. the 45 dp title bar becomes 90 px at density 2.0.
	 */
	float density = FeimaorApplication.getInstance().getUtil().getDisplayMetrics().density;
    /**
     * Holds the shop image; when it is non-null, showShopDetail uses it instead of downloading,
     * and onDestroy recycles it.
     */
    Bitmap shopBitmap = null;
	
	/**
	 * Static and package-visible, taking the activity as an argument, so other classes in this
	 * package can drop the reference to the running request.
	 */
	static void clearRequestTask(FMShopDetailActivity activity) {
		activity.requestTask = null;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView below, because Android rejects window features requested
		// after content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Registers the activity with the application; the back key, the back button and
		// closeActivity all undo this through removeActivity.
		FeimaorApplication.getInstance().addActivity(this);
		rootLayout = new LinearLayout(this);
		rootLayout.setOrientation(LinearLayout.VERTICAL);
		rootLayout.setLayoutParams(new RelativeLayout.LayoutParams(FeimaorApplication.getInstance().getScreenWidth(),FeimaorApplication.getInstance().getScreenHeight()));
		BitmapLoader bitmapLoader = FeimaorApplication.getInstance().getCacheManager();
		int screenWidth = FeimaorApplication.getInstance().getScreenWidth();
		FeimaorApplication.getInstance().getScreenHeight();
		// The background is scaled to the screen width through the cache manager and is released
		// by the same resource id in onDestroy.
		rootLayout.setBackgroundDrawable(new BitmapDrawable(bitmapLoader.loadBitmap(R.drawable.comment_bg, screenWidth)));
		

		RelativeLayout titleLayout=new RelativeLayout(this);
		LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, (int)(45*density));
		titleLayout.setPadding( (int)(10*density), 0, (int)(10*density), 0);
		Button goBack=new Button(this);
		// Id 10 is the value onClick matches to handle the back button.
		goBack.setId(10);
		goBack.setBackgroundResource(R.drawable.goback);
		goBack.setOnClickListener(this);
		// The fractional dp sizes are truncated when cast, e.g. at density 1.5, 56.66 becomes 84
		// px and 33.33 becomes 49 px.
		RelativeLayout.LayoutParams backLp=new RelativeLayout.LayoutParams( (int)(56.66*density), (int)(33.33*density));
		backLp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		backLp.addRule(RelativeLayout.CENTER_VERTICAL);
		titleLayout.addView(goBack, backLp);
		
		// Left empty here; showShopDetail sets the text to the shop name once the detail arrives.
		titleView = new CustomStorkeView(this);
		titleView.setStrokeWidth((int)(2 * density));
		titleView.setTextSize(18.0f);
		titleView.setTextColor(Color.rgb(255, 255, 255));
		titleView.setStrokeColor(Color.rgb(51, 51, 51));
		RelativeLayout.LayoutParams titleLp=new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		titleLp.addRule(RelativeLayout.CENTER_IN_PARENT);
		titleLayout.addView(titleView, titleLp);
		
		ImageView titleImg=new ImageView(this);
		titleImg.setImageResource(R.drawable.title_bg);
		RelativeLayout.LayoutParams titleImgLp=new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		titleImgLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		titleLayout.addView(titleImg, titleImgLp);
		rootLayout.addView(titleLayout, lp);
		// Only the title bar is in the content view at this point; showShopDetail later appends
		// the scroll view below it in rootLayout.
		setContentView(rootLayout);
		
		// Assigned before the request starts, so the static field already refers to this instance
		// when the request begins.
		handler = new ShopDetailHandler(this);
		// If the extra is missing, shopId is null, and the request body becomes {"shopId":null}
		// because string concatenation writes null as "null".
		shopId = getIntent().getStringExtra("shopID");
		requestShopDetail();
	}
	
	/**
	 * Shows a loading dialog, attaches a dismiss listener, then starts the request and keeps it in
	 * requestTask so clearRequestTask can drop it later.
	 */
	final void requestShopDetail() {
		loadingDialog = new LoadingDialog(this);
		loadingDialog.show();
		loadingDialog.setOnDismissListener(new ShopDetailDismissListener(this));
		// shopId is inserted without quotes, so the body is a JSON number only when the extra
		// holds digits, e.g. "123" gives {"shopId":123}.
		String requestBody = "{\"shopId\":" + shopId + "}";
		requestTask = new ShopDetailTask(this, this, FeimaorApplication.getInstance().getOpCodeA(), FeimaorApplication.getInstance().getUtil());
		requestTask.execute("shopDetail", requestBody, requestBody, true);
	}
	
	//显示门店详情
	static void showShopDetail(FMShopDetailActivity activity) {
		// Requires shopInfo to be set, since it is dereferenced without a null check. Each call
		// appends a new ScrollView under the title bar.
		ScrollView scrollView = new ScrollView(activity);
		LinearLayout.LayoutParams scrollLp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		activity.rootLayout.addView(scrollView, scrollLp);
		LinearLayout contentLayout = new LinearLayout(activity);
		contentLayout.setOrientation(LinearLayout.VERTICAL);
		scrollView.addView(contentLayout, new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		contentLayout.setPadding((int)(15*activity.density), (int)(15*activity.density), (int)(15*activity.density),
				(int)(15*activity.density));
		// Vertical spacing shared by the rows, e.g. 16 px at density 2.0.
		int itemMargin = (int)(8*activity.density);
		
		//店名
		RelativeLayout headLayout = new RelativeLayout(activity);
		LinearLayout.LayoutParams headLp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		headLayout.setBackgroundResource(R.drawable.list_top_nor_bg);
		contentLayout.addView(headLayout, headLp);
		activity.shopImage = new ImageView(activity);
		// Id 1 is the anchor for the name label's RIGHT_OF rule and the divider's BELOW rule.
		// RelativeLayout resolves ids among siblings, so the same small ids can appear in other
		// rows.
		activity.shopImage.setId(1);
		// The yellow background shows until an image is set.
		activity.shopImage.setBackgroundColor(Color.YELLOW);
		RelativeLayout.LayoutParams imageLp = new RelativeLayout.LayoutParams((int)(40*activity.density),
				(int)(40*activity.density));
		imageLp.setMargins((int)(15*activity.density), itemMargin, 0, itemMargin);
		headLayout.addView(activity.shopImage, imageLp);
		String imageUrl = activity.shopInfo.getImageUrl();
		// A bitmap already held in shopBitmap is used directly; otherwise a separate image request
		// is started for the shop's image URL.
		if (activity.shopBitmap == null) {
			new ShopImageTask(activity, activity, FeimaorApplication.getInstance().getImageOpCode(), FeimaorApplication.getInstance().getUtil()).download(imageUrl);
		} else {
			activity.shopImage.setImageBitmap(activity.shopBitmap);
		}
		String shopName = activity.shopInfo.getName();
		// With an empty or null name, the title bar stays blank and no name label is added.
		if (!TextUtils.isEmpty(shopName)) {
			activity.titleView.setText(shopName);
			TextView nameView = new TextView(activity);
			nameView.setText(shopName);
			nameView.setTextColor(Color.rgb(255, 138, 0));
			nameView.setTextSize(17.0f);
			RelativeLayout.LayoutParams nameLp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			nameLp.addRule(RelativeLayout.RIGHT_OF, 1);
			nameLp.addRule(RelativeLayout.CENTER_VERTICAL);
			nameLp.setMargins((int)(10*activity.density), itemMargin, 0, itemMargin);
			headLayout.addView(nameView, nameLp);
		}
		ImageView headLine = new ImageView(activity);
		headLine.setImageResource(R.drawable.line);
		RelativeLayout.LayoutParams headLineLp = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		headLineLp.addRule(RelativeLayout.BELOW, 1);
		headLineLp.setMargins((int)(3*activity.density), 0, (int)(3*activity.density), 0);
		headLayout.addView(headLine, headLineLp);
		
		//电话
		String tel = activity.shopInfo.getTel();
		// Shows a placeholder string when the shop has no phone number; the row still gets the
		// click listener, but onClick ignores taps when the number is empty.
		String telText = TextUtils.isEmpty(activity.shopInfo.getTel()) ? activity.getString(R.string.FMShopDetailActivity_no_tel) : tel;
		RelativeLayout telLayout = new RelativeLayout(activity);
		// Id 9 is the value onClick matches to offer a call.
		telLayout.setId(9);
		telLayout.setOnClickListener(activity);
		LinearLayout.LayoutParams telLayoutLp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		telLayout.setBackgroundResource(R.drawable.list_center_info_bg);
		contentLayout.addView(telLayout, telLayoutLp);
		TextView telLabel = new TextView(activity);
		telLabel.setId(4);
		telLabel.setText(activity.getString(R.string.FMShopDetailActivity_tel));
		telLabel.setTextColor(Color.rgb(255, 138, 0));
		telLabel.setTextSize(15.0f);
		RelativeLayout.LayoutParams telLabelLp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		telLabelLp.setMargins((int)(15*activity.density), itemMargin, 0, itemMargin);
		telLayout.addView(telLabel, telLabelLp);
		TextView telView = new TextView(activity);
		telView.setId(5);
		telView.setText(telText);
		telView.setTextColor(Color.rgb(51, 51, 51));
		telView.setTextSize(15.0f);
		RelativeLayout.LayoutParams telViewLp = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		telViewLp.setMargins(0, itemMargin, (int)(10*activity.density), itemMargin);
		// RIGHT_OF 4 puts the number beside the label; the divider below uses BELOW 5 to sit under
		// the number.
		telViewLp.addRule(RelativeLayout.RIGHT_OF, 4);
		telLayout.addView(telView, telViewLp);
		ImageView telLine = new ImageView(activity);
		telLine.setImageResource(R.drawable.line);
		RelativeLayout.LayoutParams telLineLp = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		telLineLp.addRule(RelativeLayout.BELOW, 5);
		telLineLp.setMargins((int)(3*activity.density), 0, (int)(3*activity.density), 0);
		telLayout.addView(telLine, telLineLp);
		ImageView telArrow = new ImageView(activity);
		telArrow.setImageResource(R.drawable.btn_right);
		RelativeLayout.LayoutParams telArrowLp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// A right-aligned arrow, vertically centered, marks the row as tappable.
		telArrowLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		telArrowLp.addRule(RelativeLayout.CENTER_VERTICAL);
		telArrowLp.setMargins(0, 0, (int)(15*activity.density), 0);
		telLayout.addView(telArrow, telArrowLp);
		
		//交通
		RelativeLayout trafficLayout = new RelativeLayout(activity);
		LinearLayout.LayoutParams trafficLayoutLp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		trafficLayout.setBackgroundResource(R.drawable.list_center_nor_bg);
		contentLayout.addView(trafficLayout, trafficLayoutLp);
		TextView trafficLabel = new TextView(activity);
		trafficLabel.setId(6);
		trafficLabel.setText(activity.getString(R.string.FMShopDetailActivity_traffic));
		trafficLabel.setTextColor(Color.rgb(255, 138, 0));
		trafficLabel.setTextSize(15.0f);
		RelativeLayout.LayoutParams trafficLabelLp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		trafficLabelLp.setMargins((int)(15*activity.density), itemMargin, 0, itemMargin);
		trafficLayout.addView(trafficLabel, trafficLabelLp);
		String traffic = activity.shopInfo.getTraffic();
		// An empty or null traffic text falls back to the shared no-message string; the "other"
		// row below does the same.
		String trafficText = TextUtils.isEmpty(traffic) ? activity.getString(R.string.FMShopDetailActivity_no_msg) : traffic;
		TextView trafficView = new TextView(activity);
		trafficView.setId(7);
		trafficView.setText(trafficText);
		trafficView.setTextColor(Color.rgb(51, 51, 51));
		trafficView.setTextSize(15.0f);
		RelativeLayout.LayoutParams trafficViewLp = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		trafficViewLp.setMargins(0, itemMargin, (int)(10*activity.density), itemMargin);
		trafficViewLp.addRule(RelativeLayout.RIGHT_OF, 6);
		trafficLayout.addView(trafficView, trafficViewLp);
		ImageView trafficLine = new ImageView(activity);
		trafficLine.setImageResource(R.drawable.line);
		RelativeLayout.LayoutParams trafficLineLp = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		trafficLineLp.addRule(RelativeLayout.BELOW, 7);
		trafficLineLp.setMargins((int)(3*activity.density), 0, (int)(3*activity.density), 0);
		trafficLayout.addView(trafficLine, trafficLineLp);
		
		//其他
		RelativeLayout otherLayout = new RelativeLayout(activity);
		LinearLayout.LayoutParams otherLayoutLp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		otherLayout.setBackgroundResource(R.drawable.list_bottom_nor_bg);
		contentLayout.addView(otherLayout, otherLayoutLp);
		// This row spaces itself with padding, so its label and value margins have no vertical
		// part, unlike the rows above.
		otherLayout.setPadding(0, itemMargin, 0, itemMargin);
		TextView otherLabel = new TextView(activity);
		otherLabel.setId(8);
		otherLabel.setText(activity.getString(R.string.FMShopDetailActivity_other));
		otherLabel.setTextColor(Color.rgb(255, 138, 0));
		otherLabel.setTextSize(15.0f);
		RelativeLayout.LayoutParams otherLabelLp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		otherLabelLp.setMargins((int)(15*activity.density), 0, 0, 0);
		otherLayout.addView(otherLabel, otherLabelLp);
		String other = activity.shopInfo.getOther();
		String otherText = TextUtils.isEmpty(activity.shopInfo.getOther()) ? activity.getString(R.string.FMShopDetailActivity_no_msg) : other;
		TextView otherView = new TextView(activity);
		otherView.setText(otherText);
		otherView.setTextColor(Color.rgb(51, 51, 51));
		otherView.setTextSize(15.0f);
		RelativeLayout.LayoutParams otherViewLp = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		otherViewLp.setMargins(0, 0, (int)(10*activity.density), 0);
		otherViewLp.addRule(RelativeLayout.RIGHT_OF, 8);
		otherLayout.addView(otherView, otherViewLp);
		
		//品类入口
		if (!TextUtils.isEmpty(activity.shopInfo.getSaleTypeName())) {
			RelativeLayout saleLayout = new RelativeLayout(activity);
			// Id 11 is the value onClick matches to open the category screen.
			saleLayout.setId(11);
			saleLayout.setOnClickListener(activity);
			saleLayout.setBackgroundResource(R.drawable.related_sale_bg);
			LinearLayout.LayoutParams saleLayoutLp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, (int)(41.33*activity.density));
			saleLayoutLp.setMargins(0, (int)(6*activity.density), 0, 0);
			contentLayout.addView(saleLayout, saleLayoutLp);
			TextView saleView = new TextView(activity);
			saleView.setText(activity.getString(R.string.FMShopDetailActivity_sale)+activity.shopInfo.getSaleTypeName());
			saleView.setTextColor(Color.rgb(68, 142, 41));
			saleView.setTextSize(15.0f);
			saleView.setGravity(Gravity.CENTER);
			RelativeLayout.LayoutParams saleViewLp = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			saleViewLp.setMargins(0, 0, (int)(10*activity.density), 0);
			saleViewLp.addRule(RelativeLayout.RIGHT_OF, 8);
			saleLayout.addView(saleView, saleViewLp);
			ImageView saleArrow = new ImageView(activity);
			saleArrow.setImageResource(R.drawable.btn_right);
			RelativeLayout.LayoutParams saleArrowLp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			saleArrowLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			saleArrowLp.addRule(RelativeLayout.CENTER_VERTICAL);
			saleArrowLp.setMargins(0, 0, (int)(15*activity.density), 0);
			saleLayout.addView(saleArrow, saleArrowLp);
		}
		
		//分店列表，没有分店时显示附近门店入口
		boolean showNearby = true;
		// Raw list; each element is cast to ShopBranchInfo where it is used.
		List branches = activity.shopInfo.getBranches();
		if (branches != null && branches.size() > 0) {
			LinearLayout branchLayout = new LinearLayout(activity);
			branchLayout.setOrientation(LinearLayout.VERTICAL);
			LinearLayout.LayoutParams branchLayoutLp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			branchLayoutLp.setMargins(0, (int)(6*activity.density), 0, (int)(6*activity.density));
			contentLayout.addView(branchLayout, branchLayoutLp);
			TextView branchTitle = new TextView(activity);
			branchTitle.setText(activity.getString(R.string.FMShopDetailActivity_shopdetail));
			branchTitle.setTextColor(Color.rgb(102, 102, 102));
			branchTitle.setTextSize(17.0f);
			LinearLayout.LayoutParams branchTitleLp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			branchTitle.setPadding((int)(8*activity.density), 0, 0, (int)(3*activity.density));
			branchLayout.addView(branchTitle, branchTitleLp);
			int size = branches.size();
			for (int index = 0; index < size; index++) {
				RelativeLayout itemLayout = new RelativeLayout(activity);
				LinearLayout.LayoutParams itemLayoutLp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
				ImageView addrIcon = new ImageView(activity);
				// Ids 1111 and 1112 repeat in every row, which works because each row is its own
				// RelativeLayout and the address text's RIGHT_OF and LEFT_OF rules resolve only
				// inside it.
				addrIcon.setId(1111);
				RelativeLayout.LayoutParams addrIconLp = new RelativeLayout.LayoutParams((int)(20*activity.density),
						(int)(20*activity.density));
				addrIconLp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				addrIconLp.setMargins(0, 0, (int)(6*activity.density), 0);
				addrIcon.setImageResource(R.drawable.vcard_addr);
				itemLayout.addView(addrIcon, addrIconLp);
				ImageView itemArrow = new ImageView(activity);
				itemArrow.setId(1112);
				itemArrow.setImageResource(R.drawable.btn_right);
				RelativeLayout.LayoutParams itemArrowLp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				itemArrowLp.setMargins(0, 0, (int)(5*activity.density), 0);
				itemArrowLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				itemArrowLp.addRule(RelativeLayout.CENTER_VERTICAL);
				itemLayout.addView(itemArrow, itemArrowLp);
				TextView addrView = new TextView(activity);
				addrView.setTextSize(15.0f);
				addrView.setTextColor(Color.rgb(51, 51, 51));
				RelativeLayout.LayoutParams addrViewLp = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
				addrViewLp.addRule(RelativeLayout.RIGHT_OF, 1111);
				addrViewLp.addRule(RelativeLayout.LEFT_OF, 1112);
				itemLayout.addView(addrView, addrViewLp);
				addrView.setText(((ShopBranchInfo) branches.get(index)).getAddress());
				// A branch row passes a null name and the branch itself; the nearby entry below
				// does the reverse.
				itemLayout.setOnClickListener(new ShopBranchClickListener(activity, null, (ShopBranchInfo) branches.get(index)));
				// Picks a rounded background by position: a single branch gets the full item
				// shape, and otherwise the first row gets the top shape, the last the bottom
				// shape, and any others the center shape. For example, with three branches the
				// rows get top, center, bottom.
				if (branches.size() == 1) {
					itemLayout.setBackgroundResource(R.drawable.list_item_bg);
				} else if (index == 0) {
					itemLayout.setBackgroundResource(R.drawable.list_top_info_bg);
				} else if (index == branches.size() - 1) {
					itemLayout.setBackgroundResource(R.drawable.list_bottom_info_bg);
				} else {
					itemLayout.setBackgroundResource(R.drawable.list_center_info_bg);
				}
				itemLayout.setPadding((int)(10*activity.density), (int)(8*activity.density), (int)(10*activity.density),
						(int)(8*activity.density));
				branchLayout.addView(itemLayout, itemLayoutLp);
				// Dividers go only between rows, so three branches get two lines.
				if (index != branches.size() - 1) {
					ImageView itemLine = new ImageView(activity);
					itemLine.setImageResource(R.drawable.line);
					LinearLayout.LayoutParams itemLineLp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
					itemLineLp.setMargins((int)(3*activity.density), 0, (int)(3*activity.density), 0);
					branchLayout.addView(itemLine, itemLineLp);
				}
			}
			showNearby = false;
		}
		if (showNearby) {
			// The nearby entry needs three things: a non-empty saved city, a located address that
			// contains that city, and nonzero coordinates.
			String locationAddress = FeimaorApplication.getInstance().getLocationAddress();
			String lastCity = activity.getSharedPreferences("citystate", Activity.MODE_PRIVATE)
					.getString("lastcity", activity.getString(R.string.beijing));
			if (!TextUtils.isEmpty(lastCity) && !TextUtils.isEmpty(locationAddress) && locationAddress.contains(lastCity)) {
				double latitude = FeimaorApplication.getInstance().getLatitude();
				double longitude = FeimaorApplication.getInstance().getLongitude();
				// A coordinate of exactly 0.0 on either axis counts as no location, and the entry
				// is not shown.
				if (latitude != 0.0 && longitude != 0.0) {
					LinearLayout nearbyLayout = new LinearLayout(activity);
					nearbyLayout.setOrientation(LinearLayout.VERTICAL);
					LinearLayout.LayoutParams nearbyLayoutLp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
					nearbyLayoutLp.setMargins(0, (int)(6*activity.density), 0, (int)(6*activity.density));
					contentLayout.addView(nearbyLayout, nearbyLayoutLp);
					TextView nearbyTitle = new TextView(activity);
					// Reuses the same section title string as the branch list.
					nearbyTitle.setText(activity.getString(R.string.FMShopDetailActivity_shopdetail));
					nearbyTitle.setTextColor(Color.rgb(102, 102, 102));
					nearbyTitle.setTextSize(17.0f);
					LinearLayout.LayoutParams nearbyTitleLp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					nearbyTitle.setPadding((int)(8*activity.density), 0, 0, (int)(3*activity.density));
					nearbyLayout.addView(nearbyTitle, nearbyTitleLp);
					RelativeLayout itemLayout = new RelativeLayout(activity);
					LinearLayout.LayoutParams itemLayoutLp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
					ImageView addrIcon = new ImageView(activity);
					addrIcon.setId(1111);
					RelativeLayout.LayoutParams addrIconLp = new RelativeLayout.LayoutParams((int)(20*activity.density),
							(int)(20*activity.density));
					addrIconLp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
					addrIconLp.setMargins(0, 0, (int)(6*activity.density), 0);
					addrIcon.setImageResource(R.drawable.vcard_addr);
					itemLayout.addView(addrIcon, addrIconLp);
					ImageView itemArrow = new ImageView(activity);
					itemArrow.setId(1112);
					itemArrow.setImageResource(R.drawable.btn_right);
					RelativeLayout.LayoutParams itemArrowLp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					itemArrowLp.setMargins(0, 0, (int)(5*activity.density), 0);
					itemArrowLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					itemArrowLp.addRule(RelativeLayout.CENTER_VERTICAL);
					itemLayout.addView(itemArrow, itemArrowLp);
					TextView nearbyView = new TextView(activity);
					nearbyView.setTextSize(15.0f);
					nearbyView.setTextColor(Color.rgb(51, 51, 51));
					RelativeLayout.LayoutParams nearbyViewLp = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
					nearbyViewLp.addRule(RelativeLayout.RIGHT_OF, 1111);
					nearbyViewLp.addRule(RelativeLayout.LEFT_OF, 1112);
					itemLayout.addView(nearbyView, nearbyViewLp);
					// The text is the "near" string, then the shop name, then the "shop" string,
					// all concatenated.
					nearbyView.setText(activity.getString(R.string.FMShopDetailActivity_near)
							+ activity.shopInfo.getName() + activity.getString(R.string.FMShopDetailActivity_shop));
					itemLayout.setBackgroundResource(R.drawable.list_item_bg);
					itemLayout.setOnClickListener(new ShopBranchClickListener(activity, activity.shopInfo.getName(), null));
					itemLayout.setPadding((int)(10*activity.density), (int)(8*activity.density),
							(int)(10*activity.density), (int)(8*activity.density));
					nearbyLayout.addView(itemLayout, itemLayoutLp);
				}
			}
		}
	}
	
	/**
	 * The dialog cannot be cancelled, so the user can only leave it through OK, which goes to
	 * ErrorConfirmListener.
	 */
	static void showErrorDialog(FMShopDetailActivity activity, String message) {
		MessageDialog dialog = new MessageDialog(activity);
		dialog.setCancelable(false);
		dialog.setMessage(message);
		dialog.setPositiveButton(activity.getString(R.string.ok), new ErrorConfirmListener(activity));
		dialog.show();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key returns true, so Activity's default back handling never runs; the screen is
		// only removed through the application's removeActivity.
		boolean isKeyStrokeHandled;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			FeimaorApplication.getInstance().removeActivity(this);
			isKeyStrokeHandled = true;
			break;
			
		default:
			isKeyStrokeHandled = super.onKeyDown(keyCode, event);
			break;
		}
		return isKeyStrokeHandled;
	}
	
	/**
	 * Branch and nearby rows use their own listeners, so only the ids 9, 10 and 11 set in this
	 * class reach here; any other id is ignored.
	 */
	public void onClick(View view) {
		switch (view.getId()) {
		case 9:
		{//拨打电话
			// Only asks to call when a number exists, so the placeholder row does nothing.
			if (!TextUtils.isEmpty(shopInfo.getTel())) {
				MessageDialog dialog = new MessageDialog(FMShopDetailActivity.this);
				// The prompt is the tip string followed by the number and a question mark.
				dialog.setMessage(FMShopDetailActivity.this.getString(R.string.FMShopDetailActivity_tel_tip)+shopInfo.getTel()+"?");
				dialog.setPositiveButton(FMShopDetailActivity.this.getString(R.string.ok) ,new CallConfirmListener(FMShopDetailActivity.this));
				// Passes a null listener for cancel; the cast picks the DialogClickListener2
				// overload.
				dialog.setNegativeButton(FMShopDetailActivity.this.getString(R.string.cancel) , (DialogClickListener2) null);
				dialog.show();
			}
		}
		break;	
		case 10:
		{//返回
			// Handled the same way as the back key in onKeyDown.
			FeimaorApplication.getInstance().removeActivity(FMShopDetailActivity.this);
		}
		break;	
		case 11:
		{//品类入口
			Intent intent = new Intent(FMShopDetailActivity.this,FMShopTypeActivity.class);
			// Passes the shop's main id under the key "pmainid" to the category screen.
			intent.putExtra("pmainid", shopInfo.getMainId());
			
			startActivity(intent);
		}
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
	 * Static counterpart of the back handling, so code in this package can remove a given
	 * instance.
	 */
	static void closeActivity(FMShopDetailActivity activity) {
		FeimaorApplication.getInstance().removeActivity(activity);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releases the background by the same resource id that onCreate loaded it with.
		FeimaorApplication.getInstance().getCacheManager().releaseBitmap(R.drawable.comment_bg);
		// The isRecycled check prevents recycling twice, and clearing the field stops later code
		// from using the freed bitmap.
		if (shopBitmap != null && !shopBitmap.isRecycled()) {
			shopBitmap.recycle();
			shopBitmap = null;
		}
	}
}
