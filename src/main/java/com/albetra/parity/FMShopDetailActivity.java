/*
 * Loads one shop's detail from a "shopDetail" JSON request keyed by the "shopID" intent extra and
 * builds the screen from the parsed result. httpPost shows a progress dialog, queues the request,
 * and on success stores the parsed entity in data before initLayout fills the logo, name, phone,
 * traffic, hours, promotion and flyer entries and one row per branch. A bad response code or
 * unreadable JSON ends in a blocking dialog whose button calls exit, while a network error shows
 * an error view whose reload link calls httpPost again. The click handlers read data, so they only
 * work once initLayout has run; the request queue lives from onCreate to onDestroy.
 */
package com.albetra.parity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.android.Mobi.fmutils.FMutils;
import com.android.Mobi.fmutils.FMutilsError;
import com.android.Mobi.fmutils.Listener;
import com.android.Mobi.fmutils.RequestQueue;
import com.android.Mobi.fmutils.request.ImageRequest;
import com.android.Mobi.fmutils.request.JsonObjectRequest;
import com.android.Mobi.fmutils.toolbox.BitmapLoader;
import com.albetra.BaseActionBarActivity;
import com.albetra.FmTmApplication;
import com.albetra.R;
import com.albetra.entity.BaseEntity;
import com.albetra.entity.FMShopDetailEntity;
import com.albetra.entity.FMShopListInfoEntity;
import com.albetra.promotion.AusleseActivity;
import com.albetra.promotion.DMActivity;
import com.albetra.view.CustomDialog;
import com.albetra.view.FMToast;
import com.albetra.view.ProgressDialog;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 门店活动详细
 */
public class FMShopDetailActivity extends BaseActionBarActivity implements
		View.OnClickListener {

	/**
	 * Read once in onCreate from the "shopID" extra and spliced unquoted into the request body,
	 * e.g. "123" gives {"shopId":123}.
	 */
	private String shopID;
	/**
	 * Set only by a successful response; the phone and sales click listeners that read it are
	 * attached in initLayout, after it is assigned.
	 */
	private FMShopDetailEntity data;

	/**
	 * Shared bitmap loader from the application, used here only for the fallback logo when the
	 * image request fails.
	 */
	private BitmapLoader loader;
	private ProgressDialog pd;

	private int screenWidth = FmTmApplication.getInstance().getFMUtil().getDisplayMetrics().widthPixels; // 屏幕宽度
	/**
	 * Converts dp sizes to pixels in the branch rows: at density 2.0, 8 * density gives 16 px of
	 * padding.
	 */
	private float density = FmTmApplication.getInstance().getFMUtil().getDisplayMetrics().density; // 屏幕密度
	private ImageView image;

	/**
	 * Holds the first logo bitmap obtained, so a later initLayout after a reload shows it again
	 * instead of requesting it anew.
	 */
	private Bitmap imageBitmap = null;
	/**
	 * Queue owned by this activity; every request here goes through it, and onDestroy stops it.
	 */
	private RequestQueue mQueue;
	/**
	 * Offline view that becomes visible on a network error and hidden again when the next request
	 * starts.
	 */
	private View errorView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The queue has to exist before httpPost runs at the end of onCreate, since httpPost adds
		// its request to it.
		mQueue = FMutils.newRequestQueue(this);

		loader = FmTmApplication.getInstance().getLoader();
		FmTmApplication.getInstance().addActivity(this);
		setContentView(R.layout.activity_retailer);
		// Without this extra the body becomes {"shopId":null}.
		shopID = getIntent().getStringExtra("shopID");
		errorView = findViewById(R.id.error);
		findViewById(R.id.text_offline_reload).setOnClickListener(this);
		// The first load starts right away; the same method runs again from the reload link.
		httpPost();
	}

	private void httpPost() {
		// A new dialog is built for each attempt, so each retry gets its own dismiss listener.
		pd = new ProgressDialog(FMShopDetailActivity.this);
		String content = "{\"shopId\":" + shopID + "}";

		JsonObjectRequest request = new JsonObjectRequest(
				FMShopDetailActivity.this, "shopDetail", content,
				FmTmApplication.getInstance().getFMUtil(),
				new Listener<JSONObject>() {

					@Override
					public void onPreExecute() {
						super.onPreExecute();
						pd.show();
						// Dismissing the dialog, by the user or by the callbacks below, cancels
						// every request tagged "FMSHOPDETAIl_post" that is still in the queue.
						pd.setOnDismissListener(new DialogInterface.OnDismissListener() {

							@Override
							public void onDismiss(DialogInterface dialogInterface) {
								mQueue.cancelAll("FMSHOPDETAIl_post");
							}
						});
						// Hides the offline view left from an earlier failure while the retry
						// runs.
						errorView.setVisibility(View.GONE);
					}

					@Override
					public void onSuccess(JSONObject response) {
						// The dialog is closed before the result is checked, so no outcome leaves
						// it on screen.
						if (pd != null && pd.isShowing()) {
							pd.dismiss();
						}

						// An unreadable resCode or errmsg shows the data error dialog and stops
						// here.
						int code = -1;

						try {
							code = response.getInt("resCode");
							if (code != 0) {
								response.getString("errmsg");
							}
						} catch (JSONException e) {
							dialog(getString(R.string.data_error));
							return;
						}

						// resCode 0 means the body holds content: fastjson re-parses the whole
						// response as BaseEntity<FMShopDetailEntity> and keeps only its
						// resContent.
						if (code == 0) {
							data = com.alibaba.fastjson.JSON
									.parseObject(
											response.toString(),
											new TypeReference<BaseEntity<FMShopDetailEntity>>() {
											}).getResContent();

							// The content carries its own error flag; when set, the data error
							// dialog appears and no layout is built.
							if (data.getError()) {
								dialog(getString(R.string.data_error));
							} else {
								initLayout();
							}
						} else if (code == 99) {
							// resCode 99 gets a dialog that cannot be cancelled, and its only
							// button calls the application's exitAll instead of this activity's
							// exit; any other nonzero code falls to the generic data error dialog.
							CustomDialog dialog = new CustomDialog(
									FMShopDetailActivity.this);
							dialog.setCancelable(false);
							dialog.setMessage(getString(R.string.client_data_error));
							dialog.setLeftButton(
									FMShopDetailActivity.this
											.getString(R.string.i_know),
									new CustomDialog.OnLeftClickListener() {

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

					@Override
					public void onError(FMutilsError error) {
						// A failed request leaves data unchanged and shows the offline view, whose
						// reload link leads back to httpPost.
						super.onError(error);
						if (pd != null && pd.isShowing()) {
							pd.dismiss();
						}
						errorView.setVisibility(View.VISIBLE);
					}
				});
		// The tag must match the one in the dismiss listener, or dismissing the dialog would not
		// cancel this request.
		request.setTag("FMSHOPDETAIl_post");
		// Passes the library an expiry of 2000 days for this request's cached response.
		request.setCacheExpireTime(TimeUnit.DAYS, 2000);
		mQueue.add(request);
	}

	@SuppressWarnings({ "unchecked", "deprecation", })
	private void initLayout() {
		Resources resources = getResources();

		LinearLayout layout = (LinearLayout) findViewById(R.id.retailer);
		layout.setVisibility(View.VISIBLE);


		// 商家图片
		image = (ImageView) findViewById(R.id.logo);
		final String imageUrl = data.getShopImage();

		// Only the first call to initLayout requests the logo; after that the bitmap held in
		// imageBitmap is reused.
		if (imageBitmap == null) {
			ImageRequest request = new ImageRequest(imageUrl,
					new Listener<Bitmap>() {

						@Override
						public void onSuccess(Bitmap img) {
							// The first bitmap to arrive is kept; a bitmap arriving after one is
							// already held is recycled and the held one stays on screen.
							if (imageBitmap == null) {
								imageBitmap = img;
							} else {
								if (img != null && !img.isRecycled()) {
									img.recycle();
								}
							}

							image.setImageBitmap(imageBitmap);
						}

						@Override
						public void onError(FMutilsError error) {
							super.onError(error);
							// The fallback drawable is loaded only when no bitmap is held yet, so
							// a logo that loaded earlier is never replaced by it.
							if (imageBitmap == null) {
								imageBitmap = loader
										.loadBitmap(R.drawable.logo_load_fail);
							}

							image.setImageBitmap(imageBitmap);
						}
					} , 0, 0, null);

			mQueue.add(request);
		} else {
			image.setImageBitmap(imageBitmap);
		}

		// 商家名称
		String shopNameStr = data.getShopName();
		// An empty name leaves both the action bar title and the name view unchanged.
		if (!TextUtils.isEmpty(shopNameStr)) {
			setMiddleView(FmTmApplication.getInstance().getMiddleTextInActionBar(shopNameStr));
			TextView name = (TextView) findViewById(R.id.name);
			name.setText(shopNameStr);
		}

		// 商家电话
		TextView phoneView = (TextView) findViewById(R.id.phone);
		String telStr = data.getShopTel();
		// Without a number the placeholder text is shown, but the phone click handler still checks
		// the raw value and then shows no dialog.
		if (TextUtils.isEmpty(data.getShopTel())) {
			telStr = getString(R.string.FMShopDetailActivity_no_tel);
		}

		String phoneNumber;
		// Only the first of several numbers joined by "/" is displayed, e.g. "010-1234/010-5678"
		// shows "010-1234"; the dial dialog still gets the full string.
		if (telStr.contains("/")) {
			phoneNumber = telStr.split("/")[0];
		} else {
			phoneNumber = telStr;
		}
		phoneView.setText(getString(R.string.FMShopDetailActivity_tel)
				+ phoneNumber);
		// Handled by the R.id.phone case in onClick.
		phoneView.setOnClickListener(this);

		// 交通信息
		TextView directionsView = (TextView) findViewById(R.id.directions);
		String trafficStr = data.getTraffic();
		if (TextUtils.isEmpty(trafficStr)) {
			trafficStr = getString(R.string.FMShopDetailActivity_no_msg);
		}
		directionsView.setText(getString(R.string.FMShopDetailActivity_traffic)
				+ trafficStr);

		// 营业时间
		TextView otherView = (TextView) findViewById(R.id.other);
		String otherStr = data.getBusinessTime();
		if (TextUtils.isEmpty(data.getBusinessTime())) {
			otherStr = getString(R.string.FMShopDetailActivity_no_msg);
		}
		otherView.setText(getString(R.string.FMShopDetailActivity_other)
				+ otherStr);

		// 活动和打印传单
		String promotionTime = data.getPromotionTime();
		// The promotion area appears only when a promotion time exists; without it neither sales
		// nor flyer entry is shown, whatever the ids are.
		if (!TextUtils.isEmpty(promotionTime)) {
			findViewById(R.id.ads).setVisibility(View.VISIBLE);

			// 活动
			if (data.getPmainid() > 0) {
				// Shown when the promotion id (pmainid) is positive.
				findViewById(R.id.sales_frame).setVisibility(View.VISIBLE);

				TextView salesView = (TextView) findViewById(R.id.sales);
				salesView
						.setText(buildAdsDescription(
								resources
										.getString(R.string.retailer_ads_sales),
								resources.getColor(R.color.orange),
								promotionTime));
				salesView.setOnClickListener(this);

				// When the flyer is shown too, the sales view gets wrap-content params and keeps
				// only its left compound drawable, dropping the top, right and bottom ones.
				if (data.getPdmid() > 0) {
					salesView
							.setLayoutParams(new FrameLayout.LayoutParams(
									FrameLayout.LayoutParams.WRAP_CONTENT,
									FrameLayout.LayoutParams.WRAP_CONTENT, 1));
					salesView.setCompoundDrawablesWithIntrinsicBounds(
							salesView.getCompoundDrawables()[0], null, null,
							null);
				}
			}

			// 打印传单
			if (data.getPdmid() > 0) {
				// Shown when the flyer id (pdmid) is positive; both entries can be visible
				// together.
				findViewById(R.id.flyer_frame).setVisibility(View.VISIBLE);

				TextView flyerView = (TextView) findViewById(R.id.flyer);
				flyerView.setText(buildAdsDescription(
						resources.getString(R.string.retailer_ads_flyer),
						resources.getColor(R.color.retailer_ads_flyer),
						promotionTime));
				// Tapping the flyer opens DMActivity with no extras, unlike the sales entry, which
				// passes pmainid.
				flyerView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						startFlyerActivity();
					}
				});

				// Mirrors the sales view: with both entries shown, the flyer view also gets
				// wrap-content params and keeps only its left drawable.
				if (data.getPmainid() > 0) {
					flyerView
							.setLayoutParams(new FrameLayout.LayoutParams(
									FrameLayout.LayoutParams.WRAP_CONTENT,
									FrameLayout.LayoutParams.WRAP_CONTENT, 1));
					flyerView.setCompoundDrawablesWithIntrinsicBounds(
							flyerView.getCompoundDrawables()[0], null, null,
							null);
				}
			}
		}

		// 门店信息
		List<FMShopListInfoEntity> list = data.getShopList();

		boolean near = false;
		// A null or empty branch list leaves the stores section hidden.
		if (list != null && list.size() > 0) {
			LinearLayout subbranchInfo = (LinearLayout) findViewById(R.id.stores);
			subbranchInfo.setVisibility(View.VISIBLE);

			RelativeLayout itemLayout;
			LinearLayout.LayoutParams itemLayoutParams;
			ImageView right;
			RelativeLayout.LayoutParams rParams;
			TextView detail;
			RelativeLayout.LayoutParams detailParams;
			String nameStr;

			// Each branch gets one row, built in list order: an arrow on the right, the branch
			// name, and the address below the name.
			int size = list.size();
			for (int i = 0; i < size; i++) {
				itemLayout = new RelativeLayout(FMShopDetailActivity.this);
				itemLayoutParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);

				right = new ImageView(FMShopDetailActivity.this);
				// The ids repeat in every row, but each row is its own RelativeLayout, so the
				// BELOW rule finds the name inside the same row.
				right.setId(1112);
				right.setImageResource(R.drawable.right_arrow);
				rParams = new RelativeLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				rParams.setMargins(0, 0, (int) (5 * density), 0);
				rParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				rParams.addRule(RelativeLayout.CENTER_VERTICAL);
				itemLayout.addView(right, rParams);

				detail = new TextView(FMShopDetailActivity.this);
				detail.setTextSize(14);
				detail.setTextColor(Color.rgb(51, 51, 51));
				detailParams = new RelativeLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				itemLayout.addView(detail, detailParams);

				nameStr = list.get(i).getShopName();
				detail.setText(nameStr);
				// This id has to be set before the address params below read it through
				// detail.getId().
				detail.setId(69);

				TextView addressView = new TextView(this);
				RelativeLayout.LayoutParams addressLayoutParams = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				addressLayoutParams.addRule(RelativeLayout.BELOW,
						detail.getId());
				addressView.setLayoutParams(addressLayoutParams);
				addressView.setTextColor(0xff666666);
				addressView.setTextSize(12.0f);
				addressView.setText(list.get(i).getShopAddr());
				itemLayout.addView(addressView);

				// Passing a null name makes the listener open the branch detail screen for this
				// list entry.
				itemLayout.setOnClickListener(new onClickListener(null, list
						.get(i)));

				// Padding in dp: at density 3.0 this gives 24 px at the top and bottom and 30 px
				// on the right, with none on the left.
				itemLayout.setPadding(0, (int) (8 * density),
						(int) (10 * density), (int) (8 * density));

				subbranchInfo.addView(itemLayout, itemLayoutParams);
			}
		}

		if (near) {
			// 是否显示附近的门店
			String serviceCity = FmTmApplication.getInstance()
					.getServerCityName();
			String LAST_CITY_GZIP_PREFERENCE_NAME = "lastcity";

			SharedPreferences preferences = getSharedPreferences(
					"citystate", MODE_PRIVATE);
			String lastLocationCity = preferences.getString(
					LAST_CITY_GZIP_PREFERENCE_NAME, getString(R.string.beijing));
			if (!TextUtils.isEmpty(lastLocationCity)
					&& !TextUtils.isEmpty(serviceCity)) {
				if (serviceCity.contains(lastLocationCity)) {
					double longitude = FmTmApplication.getInstance()
							.getLocation().getLongitude();
					double latitude = FmTmApplication.getInstance()
							.getLocation().getLatitude();
					if (longitude != 0 && latitude != 0) {
						LinearLayout subbranchInfo = new LinearLayout(this);
						subbranchInfo.setOrientation(LinearLayout.VERTICAL);

						LinearLayout.LayoutParams subbranchInfoParams = new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.MATCH_PARENT,
								LinearLayout.LayoutParams.MATCH_PARENT);
						subbranchInfoParams.setMargins(0,
								(int) (6 * density), 0,
								(int) (6 * density));
						layout.addView(subbranchInfo, subbranchInfoParams);

						TextView subbranchTitle = new TextView(this);
						subbranchTitle
								.setText(getString(R.string.FMShopDetailActivity_shopdetail));
						subbranchTitle.setTextColor(Color.rgb(102, 102, 102));
						subbranchTitle.setTextSize(17);
						LinearLayout.LayoutParams subbranchTitleParams = new LinearLayout.LayoutParams(
								FrameLayout.LayoutParams.WRAP_CONTENT,
								LinearLayout.LayoutParams.WRAP_CONTENT);
						subbranchTitle.setPadding((int) (8 * density), 0, 0,
								(int) (3 * density));
						subbranchInfo.addView(subbranchTitle,
								subbranchTitleParams);

						RelativeLayout itemLayout = new RelativeLayout(this);
						LinearLayout.LayoutParams itemLayoutParams = new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.MATCH_PARENT,
								LinearLayout.LayoutParams.WRAP_CONTENT);

						ImageView icon = new ImageView(FMShopDetailActivity.this);
						icon.setId(1111);
						RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(
								(int) (20 * density), (int) (20 * density));
						iconParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
						iconParams.setMargins(0, 0, (int) (6 * density), 0);
						itemLayout.addView(icon, iconParams);

						ImageView right = new ImageView(
								FMShopDetailActivity.this);
						right.setId(1112);
						right.setImageResource(R.drawable.right_arrow);
						RelativeLayout.LayoutParams rParams = new RelativeLayout.LayoutParams(
								LinearLayout.LayoutParams.WRAP_CONTENT,
								LinearLayout.LayoutParams.WRAP_CONTENT);
						rParams.setMargins(0, 0, (int) (5 * density), 0);
						rParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
						rParams.addRule(RelativeLayout.CENTER_VERTICAL);
						itemLayout.addView(right, rParams);

						TextView detail = new TextView(
								FMShopDetailActivity.this);
						detail.setTextSize(15);
						detail.setTextColor(Color.rgb(51, 51, 51));
						RelativeLayout.LayoutParams detailParams = new RelativeLayout.LayoutParams(
								LinearLayout.LayoutParams.MATCH_PARENT,
								LinearLayout.LayoutParams.WRAP_CONTENT);
						detailParams.addRule(RelativeLayout.RIGHT_OF, 1111);
						detailParams.addRule(RelativeLayout.LEFT_OF, 1112);
						itemLayout.addView(detail, detailParams);

						String nameStr = getString(R.string.FMShopDetailActivity_near)
								+ data.getShopName()
								+ getString(R.string.FMShopDetailActivity_shop);
						detail.setText(nameStr);

						itemLayout
								.setOnClickListener(new onClickListener(data
										.getShopName(), null));
						itemLayout.setPadding((int) (10 * density), (int) (8 * density),
								(int) (10 * density), (int) (8 * density));

						subbranchInfo
								.addView(itemLayout, itemLayoutParams);
					}
				}
			}
		}
	}

	/**
	 * Shows a blocking message whose only button leaves via exit(); the dialog cannot be dismissed
	 * any other way.
	 */
	private void dialog(String msg) {
		CustomDialog dialog = new CustomDialog(this);
		dialog.setCancelable(false);
		dialog.setMessage(msg);
		dialog.setLeftButton(getString(R.string.ok), new CustomDialog.OnLeftClickListener() {

			@Override
			public void onClickListener() {
				exit();
			}
		});
		dialog.show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed here and sent through exit(), the same path the action bar home button
		// takes.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exit();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// A view with id 10 leaves through exit(); no view shown here sets that id.
		case 10:
			exit();
			break;
		case R.id.phone:
			// The confirmation is skipped when the shop has no number, even though the placeholder
			// text is on screen.
			if (!TextUtils.isEmpty(data.getShopTel())) {
				CustomDialog dialog = new CustomDialog(this);
				dialog.setMessage(getString(R.string.FMShopDetailActivity_tel_tip) +
						data.getShopTel() + "?");
				dialog.setLeftButton(getString(R.string.ok),
						new CustomDialog.OnLeftClickListener() {

							@Override
							public void onClickListener() {
								// 去掉电话中的非法字符, 返回0-9的字符
								String tel = data.getShopTel();
								// Keeps only the characters 0 to 9, one at a time, e.g. "(010)
								// 1234-56" becomes "010123456".
								String digits = "";
								for (int i = 0; i < tel.length(); i++) {
									String digit;
									if ((i + 1) < tel.length()) {
										digit = tel.substring(i, i + 1);
									} else {
										digit = tel.substring(i, tel.length());
									}

									if ("0123456789".contains(digit)) {
										digits += digit;
									}
								}

								// A number with no digits at all opens nothing and shows no
								// message.
								if (!TextUtils.isEmpty(digits)) {
									// ACTION_DIAL only opens the dialer with the number filled in;
									// if no app can handle it, the catch shows the "not supported"
									// toast.
									try {
										Uri telUri = Uri.parse("tel:" + digits);
										Intent dialIntent = new Intent(
												Intent.ACTION_DIAL, telUri);
										startActivity(dialIntent);
									} catch (Exception e) {
										FMToast
												.makeText(
														FMShopDetailActivity.this,
														getString(R.string.FMShopBranchDetailActivity_nonsupport_tel),
														Toast.LENGTH_SHORT)
												.show();
									}
								}
							}
						});
				// A null listener on the right button leaves it to the dialog's own handling of
				// cancel.
				dialog.setRightButton(getString(R.string.cancel), null);
				dialog.show();
			}
			break;
		case R.id.sales:
			Intent intent = new Intent(FMShopDetailActivity.this,
					AusleseActivity.class);
			// The promotion screen gets the id as an int extra named "pmainid".
			intent.putExtra("pmainid", data.getPmainid());
			startActivity(intent);
			break;

		// Link on the offline view; it repeats the full request, which shows a new progress dialog
		// and hides this view.
		case R.id.text_offline_reload:
			httpPost();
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
		// Stops the queue once the activity is destroyed, so queued requests are not processed for
		// a finished screen.
		mQueue.stop();
	}

	/**
	 * 处理ActionBar Menu, return true 处理事件, false由系统默认处理
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isKeyProcess = true;
		switch (item.getItemId()) {// 点击的哪个菜单项
		// The home button takes the same exit path as Back, and the method returns true for it.
		case android.R.id.home:
			exit();
			break;
		default:
			isKeyProcess = super.onOptionsItemSelected(item);
			break;
		}

		return isKeyProcess;
	}

	private void startFlyerActivity() {
		Intent intent = new Intent(this, DMActivity.class);
		startActivity(intent);
	}

	/**
	 * Builds the two-line text of a promotion entry: the label in the given colour at 1.167 times
	 * size, then a newline and the time.
	 */
	private CharSequence buildAdsDescription(String typeText,
			int typeColor, String timeText) {
		SpannableStringBuilder builder = new SpannableStringBuilder(typeText);
		// EXCLUSIVE_EXCLUSIVE spans end at the label's length, so the text appended later keeps
		// the default colour and size; e.g. "Sales" plus "\n10.1-10.7" styles only "Sales".
		builder.setSpan(new ForegroundColorSpan(typeColor) , 0, builder.length(),
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		builder.setSpan(new RelativeSizeSpan(1.167f), 0, builder.length(),
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		builder.append("\n" + timeText);
		return builder;
	}

	/**
	 * Click listener for the rows built in initLayout; it holds a branch entity or a shop name,
	 * and only rows without a name open a screen.
	 */
	class onClickListener implements View.OnClickListener {
		private FMShopListInfoEntity data;
		private String name;

		public onClickListener(String name, FMShopListInfoEntity data) {
			this.data = data;
			this.name = name;
		}

		@Override
		public void onClick(View v) {
			// Only a row built with an empty or null name starts FMShopBranchDetailActivity,
			// passing the branch entity as the "data" extra; a row built with a name does nothing
			// on click.
			if (TextUtils.isEmpty(name)) {
				Intent intent = new Intent(FMShopDetailActivity.this,
						FMShopBranchDetailActivity.class);
				intent.putExtra("data", data);
				startActivity(intent);
			}
		}
	}

	@Override
	public void changeSkin() {

	}
}
