/*
 * Builds, entirely in code, a detail screen for one shop branch passed in the intent under "data":
 * a title bar with a back button, a scrolling card list of address, phone, bus lines and business
 * hours, and under it a Baidu map marking the user's position and the branch. onCreate builds the
 * title bar and calls setContentView, then buildDetailList adds the rows, the map and, when the
 * located city matches the chosen one, the route controls. Clicks on those controls reach onClick,
 * which records the mode in travelMode through highlightTravelMode and later uses it to pick the
 * MKSearch call. The other lifecycle callbacks forward pause, resume, save, restore and destroy to
 * the map view when one was created.
 */
package com.albetra.feimaor.parity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.baidu.mapapi.map.MapController;
import com.baidu.mapapi.map.OverlayItem;
import com.baidu.mapapi.map.PopupOverlay;
import com.baidu.mapapi.search.MKPlanNode;
import com.baidu.mapapi.search.MKSearch;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.albetra.feimaor.FeimaorApplication;
import com.albetra.feimaor.R;
import com.albetra.feimaor.model.ShopBranchInfo;
import com.albetra.feimaor.view.BDMapView;
import com.albetra.feimaor.view.CustomStorkeView;

import java.util.ArrayList;
import java.util.List;

/**
 * 门店详细信息页
 * 
 */

public class FMShopBranchDetailActivity extends Activity implements View.OnClickListener {

	/****************************************** 标题部分 **************************************/
	private LinearLayout contentLayout;
	/**
	 * Centered title text drawn with a dark outline; it shows the branch name set in onCreate.
	 */
	private CustomStorkeView titleView;

	/****************************************** 基本信息部分 **************************************/
	ShopBranchInfo branch;

	/*****************************************  路线查找部分 **************************************/
	// 公交
	private LinearLayout busLayout;
	// 自驾
	private LinearLayout carLayout;
	// 步行
	private LinearLayout walkLayout;
	// 公交图标
	private ImageView busIconView;
	// 自驾图标
	private ImageView carIconView;
	// 步行图标
	private ImageView walkIconView;

	/*****************************************  地图显示部分 **************************************/
	BDMapView mapView;

	/**
	 * Created only when route controls are shown (inCity true and both coordinate pairs non-zero);
	 * its results go to the RouteSearchListener registered in init.
	 */
	private MKSearch routeSearch;

	/**
	 * Attached to the map with a PopupTapListener; it is only assigned when the map is built.
	 */
	PopupOverlay popupOverlay;
	TextView label;

	// 起始点
	private GeoPoint startPoint;
	// 终点
	private GeoPoint endPoint;

	/** 屏幕像素密度 **/
	float density = FeimaorApplication.getInstance().getAppResources().getDisplayMetrics().density;
	// 屏幕宽度
	private int screenWidth = FeimaorApplication.getInstance().getAppResources().getDisplayMetrics().widthPixels;

	// 将要显示的门店名称
	private String shopName = "";

	/**
	 * Both coordinates are read once, when the activity object is constructed, so the start point
	 * uses the location known at that moment; a value of 0 means no usable location and suppresses
	 * the map.
	 */
	private double longitude = FeimaorApplication.getInstance().getLongitude();
	private double latitude = FeimaorApplication.getInstance().getLatitude();

	// 定位城市是否与所选城市一致(一致时才提供路线查找)
	private boolean inCity = false;

	// 交通模式(11 公交, 12 自驾, 13 步行)
	private int travelMode = 11;

	/**
	 * Order matters here: the window feature request must come before setContentView, and
	 * buildDetailList runs last because it appends into contentLayout.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Removes the system title bar so the hand-built title row is the only header.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// 监视的Activity加入容器类
		FeimaorApplication.getInstance().addActivity(FMShopBranchDetailActivity.this);
		
		// 仅当定位城市与所选城市一致时才提供路线查找
		String gpsCity = FeimaorApplication.getInstance().getGpsCity();
		// The saved "lastcity" preference, defaulting to the R.string.beijing resource when
		// nothing was saved.
		String noGpsCity = getSharedPreferences("citystate",
				Context.MODE_PRIVATE).getString("lastcity",
				getString(R.string.beijing));
		// Matching is by substring, so a saved city name that merely contains the GPS city string
		// counts as the same city; an empty or null value on either side leaves inCity false.
		if (!TextUtils.isEmpty(noGpsCity) && !TextUtils.isEmpty(gpsCity)
				&& noGpsCity.contains(gpsCity)) {
			inCity = true;
		}

		// 取接收到的数据
		branch = (ShopBranchInfo) getIntent().getSerializableExtra("data");
		// The "data" extra must be present: getName is called on it directly, and branch is used
		// throughout the rest of the screen.
		shopName = branch.getName();
		
		/************************************* 标题部分 **************************************/
		contentLayout = new LinearLayout(FMShopBranchDetailActivity.this);
		contentLayout.setOrientation(LinearLayout.VERTICAL);
		contentLayout.setLayoutParams(new RelativeLayout.LayoutParams(
				FeimaorApplication.getInstance().getScreenWidth(), FeimaorApplication.getInstance().getScreenHeight()));
		
		// The background bitmap is loaded at screen width and released by resource id in
		// onDestroy.
		int bgWidth = FeimaorApplication.getInstance().getScreenWidth();
		FeimaorApplication.getInstance().getScreenHeight();
		contentLayout.setBackgroundDrawable(new BitmapDrawable(FeimaorApplication.getInstance().getBitmapLoader().
				loadBitmap(R.drawable.comment_bg, bgWidth)));
		
		RelativeLayout customTitleLayout = new RelativeLayout(FMShopBranchDetailActivity.this);
		
		// Title bar is 45dp high; at density 2.0 that is (int)(45 * 2.0) = 90 pixels.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				(int) (45 * density));
		customTitleLayout.setPadding((int) (10 * density), 0, (int) (10 * density), 0);
		
		Button btAddComment = new Button(FMShopBranchDetailActivity.this);
		// 自定义一个ID
		btAddComment.setId(1);
		btAddComment.setBackgroundResource(R.drawable.goback);
		btAddComment.setOnClickListener(this);
		// The casts truncate: at density 1.5 the button is (int)84.99 = 84 by (int)49.995 = 49
		// pixels.
		RelativeLayout.LayoutParams btlayoutParams = new RelativeLayout.LayoutParams((int) (56.66 * density), (int) (33.33 * density));
		btlayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		btlayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);

		customTitleLayout.addView(btAddComment, btlayoutParams);
		
		titleView = new CustomStorkeView(FMShopBranchDetailActivity.this);
		titleView.setStrokeWidth((int) (2 * density));
		titleView.setTextSize(18);
		titleView.setText(branch.getName());
		titleView.setTextColor(Color.rgb(255, 255, 255));
		titleView.setStrokeColor(Color.rgb(51, 51, 51));
		
		RelativeLayout.LayoutParams cus_layoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		cus_layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		customTitleLayout.addView(titleView, cus_layoutParams);
		
		ImageView title_bg = new ImageView(this);
		title_bg.setImageResource(R.drawable.title_bg);
		RelativeLayout.LayoutParams frameParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		frameParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		// Added after the title text, so this bottom-aligned image is drawn above the other
		// children of the title bar.
		customTitleLayout.addView(title_bg, frameParams);
		
		contentLayout.addView(customTitleLayout,lp);
		
		setContentView(contentLayout);

		// 加载门店详细信息
		buildDetailList();
	}

	/** 加载门店详细信息 **/
	private void buildDetailList() {

		// The scroll view takes the space under the title bar; middleLayout is its single child
		// and holds the info card list and the map area.
		ScrollView scrollView = new ScrollView(FMShopBranchDetailActivity.this);
		LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		contentLayout.addView(scrollView, scrollParams);

		LinearLayout middleLayout = new LinearLayout(
				FMShopBranchDetailActivity.this);
		middleLayout.setOrientation(LinearLayout.VERTICAL);

		FrameLayout.LayoutParams layoutParam = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
		scrollView.addView(middleLayout, layoutParam);

		// 将显示的数据加到List里
		List<String> itemList = new ArrayList<String>();

		/** 将值一项一项加入到各自的数组index **/
		// 1 地址
		String address = branch.getAddress();
		if (!TextUtils.isEmpty(address)) {
			StringBuilder addressSB = new StringBuilder();
			addressSB.append(getString(R.string.FMShopBranchDetailActivity_addr));
			addressSB.append(address);
			itemList.add(addressSB.toString());
		}
		// 2 电话
		String telNo = branch.getTel();
		if (!TextUtils.isEmpty(telNo)) {
			StringBuilder telNoSB = new StringBuilder();
			telNoSB.append(getString(R.string.FMShopBranchDetailActivity_tel));
			telNoSB.append(telNo);
			itemList.add(telNoSB.toString());
		}
		// 3 公交
		String busLine = branch.getBusLine();
		if (!TextUtils.isEmpty(busLine)) {
			StringBuilder busLineSB = new StringBuilder();
			busLineSB.append(getString(R.string.FMShopBranchDetailActivity_bus));
			// The bus label is followed by a newline so the line list starts on its own line under
			// the label.
			busLineSB.append("\n");
			busLineSB.append(busLine);
			itemList.add(busLineSB.toString());
		}
		// 4 营业时间
		String busTime = branch.getBusinessTime();
		if (!TextUtils.isEmpty(busTime)) {
			StringBuilder busTimeSB = new StringBuilder();
			busTimeSB.append(getString(R.string.FMShopBranchDetailActivity_time));
			busTimeSB.append(busTime);
			itemList.add(busTimeSB.toString());
		}

		// The card list, the map and the route controls are all built inside this block, so a
		// branch with none of the four fields shows only the title bar.
		if (itemList.size() > 0) {

			LinearLayout layout = new LinearLayout(
					FMShopBranchDetailActivity.this);
			layout.setOrientation(LinearLayout.VERTICAL);

			LinearLayout.LayoutParams layoutParamList = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			layoutParamList.setMargins((int) (10 * density), (int) (10 * density),
					(int) (10 * density), (int) (10 * density));

			for (int i = 0; i < itemList.size(); i++) {
				boolean isShowLine = false;
				RelativeLayout rLayout = new RelativeLayout(
						FMShopBranchDetailActivity.this);
				LinearLayout.LayoutParams rLayoutParam = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);

				TextView textView = new TextView(FMShopBranchDetailActivity.this);
				// 自定义TextView的ID
				textView.setId(2);
				textView.setTextColor(Color.rgb(51, 51, 51));
				textView.setTextSize(15);
				RelativeLayout.LayoutParams rLayoutTextParam = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.FILL_PARENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);

				textView.setPadding((int) (10 * density), (int) (6 * density),
						(int) (10 * density), (int) (6 * density));
				rLayout.addView(textView, rLayoutTextParam);

				// Backgrounds form one rounded card: a single row gets the full item background,
				// otherwise the first row gets the top piece, the last row the bottom piece and
				// the rest the center piece. With three rows: top, center, bottom.
				if (itemList.size() == 1) {
					rLayout.setBackgroundResource(R.drawable.list_item_bg);
				} else {
					if (i == 0) {
						isShowLine = true;
						rLayout.setBackgroundResource(R.drawable.list_top_info_bg);
					} else if (i == itemList.size() - 1) {
						rLayout
								.setBackgroundResource(R.drawable.list_bottom_info_bg);
					} else {
						isShowLine = true;
						rLayout
								.setBackgroundResource(R.drawable.list_center_info_bg);
					}
				}

				// Dividers go under every row except the last one and a lone row, so no line is
				// drawn at the bottom edge of the card.
				if (isShowLine) {
					ImageView imageView = new ImageView(
							FMShopBranchDetailActivity.this);
					imageView.setImageResource(R.drawable.line);

					RelativeLayout.LayoutParams rLayoutImageParam = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.FILL_PARENT,
							RelativeLayout.LayoutParams.WRAP_CONTENT);
					rLayoutImageParam
							.addRule(RelativeLayout.BELOW, 2);
					rLayoutImageParam.setMargins((int) (3 * density), 0, (int) (3 * density), 0);
					rLayout.addView(imageView, rLayoutImageParam);
				}

				// Span end is the index of the R.string.FMShopBranchDetailActivity_maohao text
				// plus one, so the label through that separator is colored; e.g. a separator at
				// index 3 gives leng 4 and colors characters 0 to 3.
				int leng = itemList.get(i).indexOf(
						getString(R.string.FMShopBranchDetailActivity_maohao)) + 1;

				String allText = itemList.get(i);
				if (leng < 0 || leng >= allText.length()) {
					textView.setText(itemList.get(i));
				} else {
					SpannableStringBuilder spanBuilder = new SpannableStringBuilder(
							allText);
					ForegroundColorSpan nameSpan = new ForegroundColorSpan(Color
							.rgb(255, 138, 0));
					// The label part is drawn in orange (255, 138, 0) while the rest keeps the
					// dark gray set on the text view.
					spanBuilder.setSpan(nameSpan, 0, leng,
							Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
					textView.setText(spanBuilder);
					layout.addView(rLayout, rLayoutParam);
				}

				// The phone row is recognized by the phone label text in the built string.
				if (itemList.get(i).contains(
						getString(R.string.FMShopBranchDetailActivity_tel))) {

					// Right padding grows from 10dp to 25dp so the text leaves room for the arrow
					// image placed 15dp from the right edge.
					textView.setPadding((int) (10 * density), (int) (6 * density),
							(int) (25 * density), (int) (6 * density));

					ImageView imageView = new ImageView(
							FMShopBranchDetailActivity.this);
					imageView.setImageResource(R.drawable.btn_right);

					RelativeLayout.LayoutParams rLayoutImageParam = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.WRAP_CONTENT,
							RelativeLayout.LayoutParams.WRAP_CONTENT);

					rLayoutImageParam.setMargins(0, 0, (int) (15 * density), 0);
					rLayoutImageParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					rLayoutImageParam.addRule(RelativeLayout.CENTER_VERTICAL);

					rLayout.addView(imageView, rLayoutImageParam);

					// Tapping anywhere on the phone row hands the branch's phone number to
					// PhoneDialListener.
					rLayout.setOnClickListener(new PhoneDialListener(
							FMShopBranchDetailActivity.this, 1, branch.getTel()));
				}
				/**
				 * 公交路线
				 */
				if (itemList.get(i).contains(
						getString(R.string.FMShopBranchDetailActivity_bus))) {

					/**
					 * 监听布局完成
					 */
					rLayout.getViewTreeObserver().addOnGlobalLayoutListener(
							new BusLineLayoutListener(
									FMShopBranchDetailActivity.this, textView,
									leng, rLayout));
				}
			}
			// The card list gets a 10dp margin on every side before the map area that follows it.
			middleLayout.addView(layout, layoutParamList);

			RelativeLayout mapLayout = new RelativeLayout(
					FMShopBranchDetailActivity.this);
			middleLayout.addView(mapLayout, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));

			// Zero in any of the four coordinates is treated as an unknown position, and no map,
			// markers or route controls are created.
			if (longitude != 0 && latitude != 0 && branch.getLongitude() != 0
					&& branch.getLatitude() != 0) {
				// GeoPoint takes integer microdegrees; a latitude of 39.915 becomes (int)(39.915 *
				// 1E6) = 39915000, and the cast truncates any finer fraction.
				startPoint = new GeoPoint((int) (latitude * 1E6),
						(int) (longitude * 1E6));
				endPoint = new GeoPoint((int) (branch.getLatitude() * 1E6),
						(int) (branch.getLongitude() * 1E6));
				mapView = new BDMapView(FMShopBranchDetailActivity.this);
				mapView.setBuiltInZoomControls(false);

				MapController mMapController = mapView.getController();
				mMapController.enableClick(true);
				// Zoom level 12 with the center set to the user's position further down; the
				// branch may lie outside the initial view.
				mMapController.setZoom(12);

				RelativeLayout.LayoutParams rLayoutMapParam = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.FILL_PARENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				// Height equals the screen width, so the map is about as tall as it is wide, minus
				// the 10dp side margins.
				rLayoutMapParam.height = screenWidth;
				rLayoutMapParam.setMargins((int) (10 * density), (int) (5 * density), (int) (10 * density), 0);
				mapLayout.addView(mapView, rLayoutMapParam);

				Drawable startMarker = getResources().getDrawable(
						R.drawable.icon_marka);// 得到需要标在坐标点上的图片
				Drawable endMarker = getResources().getDrawable(
						R.drawable.icon_markb);// 得到需要标在坐标点上的图片

				OverlayItem startItem = new OverlayItem(startPoint,
						getString(R.string.you_location), "");// 用给定的经纬度、标题、内容来生成一个OverlayItem
				startItem.setMarker(startMarker);// 设置该OverlayItem的Marker
				OverlayItem endItem = new OverlayItem(endPoint, branch
						.getName(), "");// 用给定的经纬度、标题、内容来生成一个OverlayItem
				endItem.setMarker(endMarker);// 设置该OverlayItem的Marker
				// startMarker is passed as the overlay's default marker, but each item sets its
				// own marker, so the user shows icon_marka and the branch icon_markb.
				ShopOverlay shopOverlay = new ShopOverlay(
						FMShopBranchDetailActivity.this, startMarker, mapView);

				// Clearing first leaves shopOverlay as the only overlay on this map.
				mapView.getOverlays().clear();
				mapView.getOverlays().add(shopOverlay);

				shopOverlay.addItem(startItem);
				shopOverlay.addItem(endItem);
				// Refresh after the items are added so both markers are drawn.
				mapView.refresh();

				PopupTapListener listener = new PopupTapListener(
						FMShopBranchDetailActivity.this);
				popupOverlay = new PopupOverlay(mapView, listener);
				mapView.getController().setCenter(startPoint);
				mapView.refresh();

				if (inCity) {
					LinearLayout busLayout = (LinearLayout) LayoutInflater
							.from(FMShopBranchDetailActivity.this).inflate(
									R.layout.bus_layout, null);
					RelativeLayout.LayoutParams bL = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.FILL_PARENT,
							RelativeLayout.LayoutParams.WRAP_CONTENT);
					bL.setMargins((int) (8 * density), 0, (int) (8 * density), 0);

					// Field busLayout gets the inner bus row, while the local busLayout is the
					// whole inflated bar that is added to the map area.
					this.busLayout = (LinearLayout) busLayout
							.findViewById(R.id.bus);
					carLayout = (LinearLayout) busLayout.findViewById(R.id.car);
					walkLayout = (LinearLayout) busLayout
							.findViewById(R.id.walk);
					ImageButton search = (ImageButton) busLayout
							.findViewById(R.id.search);
					busIconView = (ImageView) busLayout
							.findViewById(R.id.busIcon);
					carIconView = (ImageView) busLayout
							.findViewById(R.id.carIcon);
					walkIconView = (ImageView) busLayout
							.findViewById(R.id.walkIcon);

					this.busLayout.setOnClickListener(this);
					carLayout.setOnClickListener(this);
					walkLayout.setOnClickListener(this);
					search.setOnClickListener(this);

					mapLayout.addView(busLayout, bL);
					// Route search is set up only alongside the buttons that trigger it, so
					// onClick's search case never runs without routeSearch.
					routeSearch = new MKSearch();
					routeSearch.init((FeimaorApplication.getInstance()).getMapManager(),
							new RouteSearchListener(
									FMShopBranchDetailActivity.this));

				}
			}
		}
	}

	/** 设置交通工具图标 **/
	private void highlightTravelMode(int travelId) {
		// All three icon backgrounds are cleared first so exactly one mode stays highlighted.
		busIconView.setBackgroundResource(0);
		carIconView.setBackgroundResource(0);
		walkIconView.setBackgroundResource(0);
		if (travelId == R.id.bus) {
			travelMode = 11;
			busIconView.setBackgroundResource(R.drawable.map_icon_bg);
		} else if (travelId == R.id.car) {
			travelMode = 12;
			carIconView.setBackgroundResource(R.drawable.map_icon_bg);
		} else {
			travelMode = 13;
			walkIconView.setBackgroundResource(R.drawable.map_icon_bg);
		}
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		// Id 1 was given to the title bar's back button in onCreate.
		case 1:
			/** 关闭对某个Activity的引用 **/
			FeimaorApplication.getInstance().finishActivity(FMShopBranchDetailActivity.this);
			break;

		case R.id.bus:
			highlightTravelMode(R.id.bus);
			break;
		case R.id.car:
			highlightTravelMode(R.id.car);
			break;
		case R.id.walk:
			highlightTravelMode(R.id.walk);
			break;
		case R.id.search:
			String city = (FeimaorApplication.getInstance()).getCurrentCity();
			// With no current city the search tap does nothing; the same city name is used for
			// both ends of the route.
			if (!TextUtils.isEmpty(city)) {
				MKPlanNode stNode = new MKPlanNode();
				// startPoint and endPoint are set whenever the route controls exist, since both
				// are assigned in the same branch that builds the map.
				stNode.pt = startPoint;
				MKPlanNode enNode = new MKPlanNode();
				enNode.pt = endPoint;
				// Transit search takes one city, while driving and walking take a city for each
				// node.
				switch (this.travelMode) {
				case 12:
					routeSearch.drivingSearch(city, stNode, city, enNode);
					break;
				case 11:
					routeSearch.transitSearch(city, stNode, enNode);
					break;
				case 13:
					routeSearch.walkingSearch(city, stNode, city, enNode);
					break;
				}
			}
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		/** 按下返回键时关闭页面 **/
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			/** 关闭对某个Activity的引用 **/
			FeimaorApplication.getInstance().finishActivity(FMShopBranchDetailActivity.this);
			// Returning true consumes the back key, so the activity is closed only through the
			// application's finishActivity and not by the default back handling.
			return true;
		} else
			return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onDestroy()
	{
		// The map is destroyed only if it was built; the background bitmap is released by the same
		// resource id it was loaded with in onCreate.
		super.onDestroy();
		if (mapView != null) {
			mapView.destroy();
		}
		FeimaorApplication.getInstance().getBitmapLoader().releaseBitmap(R.drawable.comment_bg);
	}
	@Override
	protected void onPause() {
		// mapView is null when the map was never built, so every forwarding call is guarded.
		if (mapView != null)
		mapView.onPause();
		super.onPause();
	}
	@Override
	protected void onResume() {
		if (mapView != null)
		mapView.onResume();
		super.onResume();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		// The map writes its own state into the same bundle after the activity's state.
		super.onSaveInstanceState(savedInstanceState);
		if (mapView != null)
		mapView.onSaveInstanceState(savedInstanceState);
	}
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// The map reads back the state it saved in onSaveInstanceState when it exists.
		super.onRestoreInstanceState(savedInstanceState);
		if (mapView != null)
		mapView.onRestoreInstanceState(savedInstanceState);
	}
}
