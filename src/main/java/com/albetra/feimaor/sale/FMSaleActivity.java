/*
 * Shows the sale home page: onCreate sets a full-screen layout and cached background, then posts
 * message 201 to a static SaleHandler2. showSaleContent rebuilds the page from the promotion data
 * in saleData, with a DM strip, a promotion type strip and one product row per market.
 * showEmptyPage instead swaps in a layout whose reload button calls loadPromotions again. Both
 * pages show the saved city when the device type is 213 or there is no location, otherwise the
 * located city, and route taps through onClick. A SaleReceiver is registered from onStart to
 * onStop, and onDestroy releases the adapters built for the page.
 */
package com.albetra.feimaor.sale;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.albetra.lib.net.HttpTask;
import com.albetra.feimaor.CityPickerWindow;
import com.albetra.feimaor.FeimaorApplication;
import com.albetra.feimaor.R;
import com.albetra.feimaor.model.DmCollection;
import com.albetra.feimaor.model.MarketInfo;
import com.albetra.feimaor.setting.FMSettingActivity;
import com.albetra.feimaor.util.BitmapLoader;
import com.albetra.feimaor.view.CustomStorkeView;
import com.albetra.feimaor.view.DialogClickListener;
import com.albetra.feimaor.view.DialogClickListener2;
import com.albetra.feimaor.view.HorizontalListView;
import com.albetra.feimaor.view.LoadingDialog;
import com.albetra.feimaor.view.MessageDialog;

import java.util.ArrayList;
import java.util.List;

/**This activity shows Feimaor Sale details.<br>
 * 显示飞马特卖信息相关的页面<br>*/
public class FMSaleActivity extends Activity implements OnClickListener {

	/**主线程handler*/
	public static Handler handler;

	/**dialog of showing loading status<br>显示等待信息的dialog*/
	LoadingDialog loadingDialog;

	/**事件dialog*/
	LoadingDialog eventDialog;

	/**city display textview*/
	CustomStorkeView cityNameView;

	/**promotion request object*/
	HttpTask promotionTask;

	/**promotions details<br>特卖详情*/
	DmCollection saleData;

	/**DM list adapter*/
	DmAdapter dmAdapter;

	/**promotion type list adapter*/
	TypeAdapter typeAdapter;

	/**
	 * Holds one MarketProductAdapter per market in saleData, including markets whose rows are
	 * never added because they have no products, so onDestroy can release each of them.
	 */
	List marketAdapters;

	/**
	 * Event-list request started by loadEvents; clearEventTask drops this reference.
	 */
	HttpTask eventTask;

	/**broadcast receiver*/
	private BroadcastReceiver receiver;

	/**
	 * Recycled in onDestroy when it is non-null and not already recycled.
	 */
	Bitmap background;

	/**
	 * Static and read from the application's display metrics when the class is first loaded, so
	 * every instance shares the same width; it sizes the root layout and picks the bottom spacer
	 * height.
	 */
	public static int screenWidth = FeimaorApplication.getInstance().getUtil().getDisplayMetrics().widthPixels;

	/**
	 * Also static; it sizes the root layout and is the base for the city picker offset in
	 * showCityPicker.
	 */
	public static int screenHeight = FeimaorApplication.getInstance().getUtil().getDisplayMetrics().heightPixels;

	/**
	 * Scale factor from dp to pixels; each size below is multiplied by it, e.g. density 2.0 turns
	 * the 138 dp DM strip into 276 pixels.
	 */
	float density = FeimaorApplication.getInstance().getUtil().getDisplayMetrics().density;

	/**
	 * Only drops the reference held in promotionTask; nothing here stops the request itself.
	 */
	void clearPromotionTask() {
		promotionTask = null;
	}

	void clearEventTask() {
		eventTask = null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, since Android rejects window feature requests once
		// content has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.fm_sale);
		RelativeLayout main = (RelativeLayout)findViewById(R.id.main);
		// Forces the root view to the full display size in pixels rather than the size given in
		// the XML.
		main.setLayoutParams(new RelativeLayout.LayoutParams(screenWidth, screenHeight));
		BitmapLoader cacheManager = FeimaorApplication.getInstance().getCacheManager();
		int sampleSize = FeimaorApplication.getInstance().getSampleSize();
		int screenHeight = FeimaorApplication.getInstance().getScreenHeight();
		// The bitmap comes from the shared cache, decoded at the application's sample size;
		// showSaleContent and showEmptyPage load the same resource id again when they replace the
		// layout.
		Bitmap bitmap = cacheManager.loadBitmap(R.drawable.sale_bg, sampleSize);
		Drawable drawable = new BitmapDrawable(bitmap);
		main.setBackgroundDrawable(drawable);

		// The handler is static, so each new instance replaces it for every class that posts to
		// FMSaleActivity.handler.
		handler = new SaleHandler2(FMSaleActivity.this);
		Message msg = new Message();
		// load promotions
		msg.what = 201;
		handler.sendMessage(msg);

	}

	/**
	 * Shows a loading dialog whose dismissal is handled by LoadingDismissListener, then sends the
	 * promotionstart request through PromotionTask2 and keeps it in promotionTask.
	 */
	final void loadPromotions() {
		loadingDialog = new LoadingDialog(this);
		loadingDialog.show();
		loadingDialog.setOnDismissListener(new LoadingDismissListener(this));

		promotionTask = new PromotionTask2(this, this, FeimaorApplication.getInstance().getOpCodeA(), FeimaorApplication.getInstance().getUtil());
		// No JSON body and a false last flag; the list page sends its request with true in the
		// same position.
		promotionTask.request("promotionstart", null, null, false);
	}

	/**Builds the sale page from the loaded promotion data.*/
	void showSaleContent() {
		// Inflating the layout again discards views added by an earlier call, such as market rows,
		// before the sections are rebuilt.
		setContentView(R.layout.fm_sale);
		RelativeLayout main = (RelativeLayout)findViewById(R.id.main);
		main.setLayoutParams(new RelativeLayout.LayoutParams(screenWidth, screenHeight));
		BitmapLoader cacheManager = FeimaorApplication.getInstance().getCacheManager();
		int sampleSize = FeimaorApplication.getInstance().getSampleSize();
		FeimaorApplication.getInstance().getScreenHeight();
		Bitmap bitmap = cacheManager.loadBitmap(R.drawable.sale_bg, sampleSize);
		main.setBackgroundDrawable(new BitmapDrawable(bitmap));
		FeimaorApplication.getInstance().getCacheManager().recycleBitmap(R.drawable.sale_bg);

		cityNameView = (CustomStorkeView)findViewById(R.id.cityName);
		// 213: offline mode; without a location the saved city is shown
		if (FeimaorApplication.getInstance().getDeviceType() == 213
				|| FeimaorApplication.getInstance().getLocation() == null) {
			// Reads the settings preferences in private mode (0), falling back to the Beijing
			// string resource when no city has been saved.
			String city = getSharedPreferences("settings", 0)
					.getString("curCity", getString(R.string.beijing));
			cityNameView.setText(city);
		} else {
			// Online path: the city name comes from the application's current location.
			String city = FeimaorApplication.getInstance().getLocation().getCity().getName();
			cityNameView.setText(city);
		}

		LinearLayout cityLayout = (LinearLayout)findViewById(R.id.city);
		Button dmTotal = (Button)findViewById(R.id.dmTotal);
		Button typeTotal = (Button)findViewById(R.id.typeTotal);
		RelativeLayout topLayout = (RelativeLayout)findViewById(R.id.topLayout);
		// All four views go to onClick: dmTotal and typeTotal open the full lists, while city and
		// topLayout open the city picker or a network notice.
		cityLayout.setOnClickListener(this);
		dmTotal.setOnClickListener(this);
		typeTotal.setOnClickListener(this);
		topLayout.setOnClickListener(this);

		LinearLayout dmLayout = (LinearLayout)findViewById(R.id.dmLayout);
		LinearLayout typeLayout = (LinearLayout)findViewById(R.id.typeLayout);

		// saleData must already be set; each section is only made visible and filled when its list
		// is non-null and non-empty.
		List dmList = saleData.getDmList();
		if (dmList != null && dmList.size() > 0) {
			dmLayout.setVisibility(View.VISIBLE);
			HorizontalListView dmListView = (HorizontalListView)findViewById(R.id.newDM);
			dmAdapter = new DmAdapter(this, this, dmList);
			dmListView.setAdapter(dmAdapter);
			// The DM strip is 138 dp tall with 10 dp above and below; at density 1.5 that is 207
			// pixels with 15-pixel margins.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)(138.0F * density));
			params.setMargins(0, (int)(10.0F * density), 0, (int)(10.0F * density));
			dmListView.setLayoutParams(params);
			dmListView.setOnItemClickListener(new DmItemClickListener(this, dmList));
		}

		List typeList = saleData.getTypeList();
		if (typeList != null && typeList.size() > 0) {
			typeLayout.setVisibility(View.VISIBLE);
			HorizontalListView typeListView = (HorizontalListView)findViewById(R.id.type);
			typeAdapter = new TypeAdapter(this, this, saleData.getTypeList());
			typeListView.setAdapter(typeAdapter);
			// The type strip is 74.66 dp tall; at density 2.0 the cast truncates 149.32 to 149
			// pixels.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)(74.66 * density));
			params.setMargins(0, (int)(10.0F * density), 0, (int)(10.0F * density));
			typeListView.setLayoutParams(params);
			typeListView.setOnItemClickListener(new TypeItemClickListener(this, typeList));
		}

		List marketList = saleData.getMarketList();
		if (marketList != null && marketList.size() > 0) {
			LinearLayout marketLayout = (LinearLayout)findViewById(R.id.marketLayout);
			// The left and right arrays are index-aligned, so one index always picks a matching
			// pair of pieces.
			int[] leftBackgrounds = {R.drawable.store_bg_left, R.drawable.store_bg1_left, R.drawable.store_bg2_left,
					R.drawable.store_bg3_left};
			int[] rightBackgrounds = {R.drawable.store_bg_right, R.drawable.store_bg1_right, R.drawable.store_bg2_right,
					R.drawable.store_bg3_right};
			int size = marketList.size();
			marketAdapters = new ArrayList<>();
			for (int i = 0; i < size; i++) {
				// marketList is a raw List, so each element is cast, and a non-MarketInfo element
				// would throw ClassCastException.
				MarketInfo market = (MarketInfo)marketList.get(i);
				LinearLayout marketView = (LinearLayout)LayoutInflater.from(this)
						.inflate(R.layout.super_market_info, null);
				ImageView nameIcon = (ImageView)marketView.findViewById(R.id.nameIcon);
				TextView nameView = (TextView)marketView.findViewById(R.id.name);
				TextView lineView = (TextView)marketView.findViewById(R.id.line);
				Button totalButton = (Button)marketView.findViewById(R.id.total);
				((TextView)marketView.findViewById(R.id.date)).setText(market.getDate());
				nameView.setText(market.getName());
				// the four backgrounds are used in turn
				nameIcon.setBackgroundResource(leftBackgrounds[i % 4]);
				// The same i % 4 index is used for both pieces, e.g. the sixth market (i = 5) uses
				// entry 1 of each array.
				nameView.setBackgroundResource(rightBackgrounds[i % 4]);
				nameView.setPadding((int)(2.0F * density), 0, (int)(5.0F * density), 0);
				HorizontalListView productListView = (HorizontalListView)marketView.findViewById(R.id.list);
				// Each product strip is 112 dp tall, so at density 3.0 it is 336 pixels.
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)(112.0F * density));
				params.setMargins(0, (int)(10.0F * density), 0, (int)(10.0F * density));
				productListView.setLayoutParams(params);
				MarketProductAdapter adapter = new MarketProductAdapter(this, this, market.getProducts(), i, market.getId());
				productListView.setAdapter(adapter);
				// The divider is hidden by position in marketList; if the last market has no
				// products its row is never added, and the last visible row keeps its divider.
				if (i == size - 1) {
					lineView.setVisibility(View.GONE);
				}
				// Stored before the product check, so markets with no products still have an
				// adapter that onDestroy releases.
				marketAdapters.add(adapter);
				// Markets without products get neither a row nor click listeners, and the position
				// i given to listeners still counts the skipped markets.
				if (market.getProducts().size() > 0) {
					marketLayout.addView(marketView);
					productListView.setOnItemClickListener(new MarketItemClickListener(this, i));
					totalButton.setOnClickListener(new MarketTotalClickListener(this, market.getId(), i));
				}
			}

			// bottom spacer, sized by screen width
			int bottomHeight = 0;
			// Heights are raw pixels, not scaled by density, and widths below 240 leave 0; for
			// example, a 720-pixel-wide screen gets 132.
			if (screenWidth >= 240 && screenWidth < 320) {
				bottomHeight = 48;
			} else if (screenWidth >= 320 && screenWidth < 480) {
				bottomHeight = 59;
			} else if (screenWidth >= 480 && screenWidth < 720) {
				bottomHeight = 90;
			} else if (screenWidth >= 720 && screenWidth < 1080) {
				bottomHeight = 132;
			} else if (screenWidth >= 1080) {
				bottomHeight = 219;
			}
			// The spacer is appended after all market rows, and only when marketList is non-empty.
			marketLayout.addView(new TextView(this), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, bottomHeight));
		}
	}

	final void showMessage(String string){
		MessageDialog dialog = new MessageDialog(this);
		dialog.setMessage(string);
		// The null listener is cast to DialogClickListener so the compiler can pick the one-button
		// setButton overload.
		dialog.setButton(getString(R.string.ok), (DialogClickListener) null);
		dialog.show();
	}

	void showErrorDialog(String message) {
		MessageDialog dialog = new MessageDialog(this);
		dialog.setMessage(message);
		// Not cancelable, so the dialog can only be closed with OK, which runs
		// ErrorDialogListener.
		dialog.setCancelable(false);
		dialog.setButton(getString(R.string.ok), new ErrorDialogListener(this));
		dialog.show();
	}

	/**
	 * Follows the pattern of loadPromotions but keeps its own dialog and task fields, so the two
	 * requests are tracked separately.
	 */
	void loadEvents() {
		eventDialog = new LoadingDialog(this);
		eventDialog.show();
		eventDialog.setOnDismissListener(new EventDismissListener(this));
		eventTask = new EventListTask(this, this, FeimaorApplication.getInstance().getOpCodeA(), FeimaorApplication.getInstance().getUtil());
		// Requests the first page (pageIndex 0), passing the same JSON as both string arguments.
		eventTask.request("eventList", "{\"pageIndex\":0}", "{\"pageIndex\":0}", false);
	}

	/**Shows the page used when no promotions could be loaded.*/
	void showEmptyPage() {
		// Uses the empty layout, whose reLoad button reaches loadPromotions through onClick.
		setContentView(R.layout.fm_sale_empty);
		RelativeLayout main = (RelativeLayout)findViewById(R.id.main);
		main.setLayoutParams(new RelativeLayout.LayoutParams(screenWidth, screenHeight));
		BitmapLoader cacheManager = FeimaorApplication.getInstance().getCacheManager();
		int sampleSize = FeimaorApplication.getInstance().getSampleSize();
		FeimaorApplication.getInstance().getScreenHeight();
		Bitmap bitmap = cacheManager.loadBitmap(R.drawable.sale_bg, sampleSize);
		main.setBackgroundDrawable(new BitmapDrawable(bitmap));
		FeimaorApplication.getInstance().getCacheManager().recycleBitmap(R.drawable.sale_bg);

		RelativeLayout topLayout = (RelativeLayout)findViewById(R.id.topLayout);
		LinearLayout cityLayout = (LinearLayout)findViewById(R.id.city);
		Button reLoad = (Button)findViewById(R.id.reLoad);
		cityLayout.setOnClickListener(this);
		reLoad.setOnClickListener(this);
		topLayout.setOnClickListener(this);

		// Picks the city the same way as showSaleContent, but keeps the view local instead of
		// storing it in cityNameView.
		CustomStorkeView cityName = (CustomStorkeView)findViewById(R.id.cityName);
		if (FeimaorApplication.getInstance().getDeviceType() == 213
				|| FeimaorApplication.getInstance().getLocation() == null) {
			cityName.setText(getSharedPreferences("settings", 0)
					.getString("curCity", getString(R.string.beijing)));
		} else {
			cityName.setText(FeimaorApplication.getInstance().getLocation().getCity().getName());
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back does not finish this activity; it is handed to the main activity's
			// handleBackKey and reported as consumed.
			FeimaorApplication.getInstance().getMainActivity().handleBackKey();

			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}

		return result;
	}

	/**@see android.view.View.OnClickListener#onClick(android.view.View)*/
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.dmTotal:
			Intent dmIntent = new Intent(this, FMDMCollectActivity.class);
			dmIntent.putExtra("collectType", false);
			startActivity(dmIntent);
			break;
		case R.id.typeTotal:
			startActivity(new Intent(this, FMGoodSaleActivity.class));
			break;
		case R.id.setting:
			Intent intent = new Intent(this, FMSettingActivity.class);
			startActivity(intent);
			break;

		case R.id.reLoad:
			loadPromotions();
			break;

		case R.id.city:
		case R.id.topLayout:
			// 213: offline, 212: GPRS
			if(FeimaorApplication.getInstance().getDeviceType() == 213) {
				showMessage( getString(R.string.offline_city_limit));
			} else if(FeimaorApplication.getInstance().getDeviceType() == 212) {
				// In GPRS mode two buttons are offered: one exits GPRS through ExitGprsListener,
				// and OK has a null listener cast to choose the DialogClickListener2 overload.
				MessageDialog dialog = new MessageDialog(this);
				dialog.setMessage(getString(R.string.gprsNoNetwork));
				dialog.setButton(getString(R.string.exit_gprs), new ExitGprsListener(this));
				dialog.setButton(getString(R.string.ok), (DialogClickListener2) null);
				dialog.show();
			} else {
				// Any other device type opens the city picker directly.
				showCityPicker();
			}
			break;
		}
	}

	final void showCityPicker() {
		String dm = FeimaorApplication.getInstance().getGps();
		// The offset is measured from the top, placing the picker 182 dp above the bottom, or 152
		// dp when the GPS string is empty; at height 800 and density 1.0 that is 618 or 648.
		int offy = (int)(screenHeight - 182 * density);
		if (TextUtils.isEmpty(dm)) {
			offy = (int)(screenHeight - 152 * density);
		}

		CityPickerWindow pickWin = new CityPickerWindow(this, dm, 1);
		pickWin.showAtLocation(findViewById(R.id.main), Gravity.TOP, 0, offy);
		// The pick listener is attached after the window is shown, and picked cities go to
		// CityPickerListener.
		pickWin.setOnCityPickListener(new CityPickerListener(this));
	}

	/**@see android.app.Activity#onResume()*/
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**@see android.app.Activity#onDestroy()*/
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the cached background and every adapter this page built; the market adapters
		// are released but marketAdapters itself is kept.
		FeimaorApplication.getInstance().getCacheManager().recycleBitmap(R.drawable.sale_bg);
		if (dmAdapter != null) {
			dmAdapter.release();
			dmAdapter = null;
		}

		if (typeAdapter != null) {
			typeAdapter.release();
			typeAdapter = null;
		}

		if (marketAdapters != null) {
			for (int i = 0; i < marketAdapters.size(); i++) {
				MarketProductAdapter adapter = (MarketProductAdapter)marketAdapters.get(i);
				if (adapter != null) {
					adapter.release();
				}
			}
		}

		if (background != null && !background.isRecycled()) {
			background.recycle();
			background = null;
		}
	}

	/**@see android.app.Activity#onStart()*/
	@Override
	protected void onStart() {
		super.onStart();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.albetra.feimaor");
		receiver = new SaleReceiver(this);
		// A new receiver is made on every start; onStop must unregister this same instance, or the
		// registration would leak.
		registerReceiver(receiver, filter);
	}

	/**@see android.app.Activity#onStop()*/
	@Override
	protected void onStop() {
		super.onStop();
		// Pairs with onStart, so broadcasts for the app action are only received while the page is
		// visible.
		unregisterReceiver(receiver);
	}

}
