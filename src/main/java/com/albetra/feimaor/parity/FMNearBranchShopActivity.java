/*
 * Shows on a map where a shop is by building the whole screen in code: a title bar with a back
 * button and outlined text built from the "name" extra, then a MapView below it with 10 dp
 * margins. onCreate builds the views, then starts an MKSearch POI search that looks for the shop
 * name in the city given by the application's address string, with results going to a
 * NearBranchSearchListener that holds this activity. The pause, resume, save, restore and destroy
 * callbacks are each passed on to mapView when it exists. The back key and the button with id 1
 * both hand this activity to the application's removeActivity.
 */
package com.albetra.feimaor.parity;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.PopupOverlay;
import com.baidu.mapapi.search.MKSearch;
import com.albetra.feimaor.FeimaorApplication;
import com.albetra.feimaor.R;
import com.albetra.feimaor.view.CustomStorkeView;

/**
 * 展示门店位置页面
 */
public class FMNearBranchShopActivity extends Activity implements View.OnClickListener {

	private LinearLayout mainLayout;
	/**
	 * Read once when the instance is built, before onCreate; every size given in dp is multiplied
	 * by it, e.g. at density 2.0 the 45 dp title bar is 90 px tall.
	 */
	private float density = FeimaorApplication.getInstance().getUtil()
			.getDisplayMetrics().density;
	private CustomStorkeView titleView;
	private String shopName = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		FeimaorApplication.getInstance().addActivity(this);

		// With no "name" extra this is null, and string concatenation then puts "null" into the
		// title.
		shopName = this.getIntent().getStringExtra("name");

		mainLayout = new LinearLayout(this);
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		mainLayout.setLayoutParams(new RelativeLayout.LayoutParams(
				FeimaorApplication.getInstance().getScreenWidth(),
				FeimaorApplication.getInstance().getScreenHeight()));
		FeimaorApplication.getInstance().getScreenHeight();
		// The cached bitmap is loaded by resource id and screen width; onDestroy recycles the same
		// id, so the two must stay paired.
		mainLayout.setBackgroundDrawable(new BitmapDrawable(FeimaorApplication
				.getInstance()
				.getCacheManager()
				.loadBitmap(R.drawable.comment_bg,
						FeimaorApplication.getInstance().getScreenWidth())));
		{

			RelativeLayout titleLayout = new RelativeLayout(this);
			LinearLayout.LayoutParams titleLP = new LinearLayout.LayoutParams(
					LayoutParams.FILL_PARENT, (int) (45 * density));
			titleLayout.setPadding((int) (10 * density), 0,
					(int) (10 * density), 0);

			Button button = new Button(this);
			// onClick switches on this id, so both must change together.
			button.setId(1);
			button.setBackgroundResource(R.drawable.goback);
			button.setOnClickListener(this);
			RelativeLayout.LayoutParams buttonLP = new RelativeLayout.LayoutParams(
					(int) (56.66 * density), (int) (33.33 * density));
			buttonLP.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			buttonLP.addRule(RelativeLayout.CENTER_VERTICAL);
			titleLayout.addView(button, buttonLP);

			titleView = new CustomStorkeView(this);
			titleView.setStrokeWidth((int) (2 * density));
			titleView.setTextSize(18);
			titleView.setText(getString(R.string.FMShopDetailActivity_near)
					+ shopName + getString(R.string.FMShopDetailActivity_shop));
			titleView.setTextColor(Color.rgb(255, 255, 255));
			titleView.setStrokeColor(Color.rgb(51, 51, 51));
			RelativeLayout.LayoutParams tempLP = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			tempLP.addRule(RelativeLayout.CENTER_IN_PARENT);
			titleLayout.addView(titleView, tempLP);

			ImageView titleBG1 = new ImageView(this);
			titleBG1.setImageResource(R.drawable.title_bg);
			tempLP = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			// Added last, so this image is drawn over the button and title wherever they overlap.
			tempLP.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			titleLayout.addView(titleBG1, tempLP);

			mainLayout.addView(titleLayout, titleLP);

		}
		// The map section is added to mainLayout after it becomes the content view, and it still
		// appears because mainLayout is the root.
		setContentView(mainLayout);

		{
			LinearLayout mapItem = new LinearLayout(this);
			mapItem.setOrientation(LinearLayout.VERTICAL);

			LinearLayout.LayoutParams mapLP = new LinearLayout.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			// Uses the same 10 dp scaling as the title padding, so the map lines up with the title
			// bar edges.
			mapLP.setMargins((int) (10 * density), (int) (10 * density),
					(int) (10 * density), (int) (10 * density));
			mainLayout.addView(mapItem, mapLP);
			mapView = new MapView(this);
			// Zoom 12 is only the starting level; the search results may move or zoom the map.
			mapView.getController().enableClick(true);
			mapView.getController().setZoom(12);
			LinearLayout.LayoutParams mapViewLP = new LinearLayout.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			mapItem.addView(mapView, mapViewLP);

			// search
			search = new MKSearch();
			// The search must be initialized with the application's map manager before
			// poiSearchInCity is called on it.
			search.init(FeimaorApplication.getInstance().getBMapManager(),
					new NearBranchSearchListener(this));
			search.poiSearchInCity(FeimaorApplication.getInstance()
					.getAddress(), shopName);

		}

	}

	@Override
	public void onClick(View v) {
		// Only id 1, the back button, is handled; other clicks fall through.
		switch (v.getId()) {
		case 1:
			FeimaorApplication.getInstance().removeActivity(this);

			break;

		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Returns true so the default back handling does not also run after removeActivity.
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			FeimaorApplication.getInstance().removeActivity(this);
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Both coordinates are copied from the application once, when the instance is built.
	 */
	double longitude = FeimaorApplication.getInstance().getLongitude();

	double latitude = FeimaorApplication.getInstance().getLatitude();

	MapView mapView = null;

	MKSearch search = null;// 搜索模块

	//弹窗 覆盖物   
    PopupOverlay     popupOverlay;           
  //弹窗View   
    TextView hintView;

	@Override
	public void onDestroy() {
		super.onDestroy();
		// mapView is null until onCreate reaches the map section, so every map callback checks it
		// first.
		if (mapView != null)
			mapView.destroy();
		FeimaorApplication.getInstance().getCacheManager()
				.recycle(R.drawable.comment_bg);

	}

	@Override
	protected void onPause() {
		// The map is paused before the activity's own onPause and resumed before its onResume.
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
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Map state is added to the same bundle after the activity has saved its own.
		if (mapView != null)
			mapView.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (mapView != null)
			mapView.onRestoreInstanceState(savedInstanceState);
	}

}
