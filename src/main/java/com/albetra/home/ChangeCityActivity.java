/*
 * Lets the user pick a city, showing the current location, a row of hot cities and one expandable
 * city grid per province, all read from the province list the application holds. That list comes
 * from a local city info file or, when an update is due or the file can't be loaded, from the
 * server's "province" request. Tapping a city, or a location fix arriving as message 100 on the
 * static handler, sends a "modifyCity" request. On success, a worker thread writes the new city
 * into the application's StartEntity and the cached start JSON, sends message 3 to HomeActivity's
 * handler and calls exit(). onCreate must build the views, then the handler, then the layout.
 */
package com.albetra.home;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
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
import com.android.Mobi.fmutils.request.JsonObjectRequest;
import com.albetra.BaseActionBarActivity;
import com.albetra.FMAutoChangeCityManager;
import com.albetra.FmTmApplication;
import com.albetra.R;
import com.albetra.entity.BaseEntity;
import com.albetra.entity.Location;
import com.albetra.entity.ModifyCityDMEntity;
import com.albetra.entity.ModifyCityEntity;
import com.albetra.entity.ProvinceCityEntity;
import com.albetra.entity.ProvinceEntity;
import com.albetra.entity.ProvinceHotcityEntity;
import com.albetra.entity.ProvinceListEntity;
import com.albetra.entity.StartEntity;
import com.albetra.entity.StartUserInfoEntity;
import com.albetra.skin.GlobalSkin;
import com.albetra.skin.Skin;
import com.albetra.util.AssetsDataManager;
import com.albetra.util.JsonCacheUtil;
import com.albetra.view.GridInScroll;
import com.albetra.view.ProgressDialog;

import java.util.List;

import org.json.JSONObject;

public class ChangeCityActivity extends BaseActionBarActivity {
	/**
	 * Requests are tagged "changeCityWithAddr" or "cityrequest" so that a dismiss listener or
	 * error path can cancel them by tag through this queue.
	 */
	private RequestQueue mQueue;
	/**
	 * One progress dialog is shared by both requests, and each request replaces its dismiss
	 * listener, so dismissing cancels only the tag set most recently.
	 */
	private ProgressDialog dialog;

	private ImageView currentLocationImage;
	/**
	 * Static and replaced by each new instance, so it points at the most recently created
	 * activity's handler until that activity is destroyed.
	 */
	public static Handler handler;
	/**
	 * Holds this instance's handler so onDestroy can tell whether the static handler still belongs
	 * to it.
	 */
	private Handler ownHandler;
	private TextView currentLocationText;
	private TextView cityCheckedNow;

	private LinearLayout hotCity;
	private LinearLayout hotCityList;
	private LinearLayout provinceAndCityList;

	/**
	 * City currently selected, from the intent extra or saved state; it must be non-null before
	 * any comparison, because String.contains(null) throws NullPointerException.
	 */
	private String curCity;
	private ProvinceListEntity provinceListEntity;
	/**
	 * Indexed by province position; showAllIndex is the one expanded grid, or -1 when every grid
	 * is collapsed.
	 */
	private GridAdapter[] adapters;
	private int showAllIndex = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_city);
		mQueue = FMutils.newRequestQueue(this);
		// After recreation the StartEntity is pushed back into the application from the bundle,
		// because change requests read and update it there.
		if (savedInstanceState != null) {
			curCity = savedInstanceState.getString("curCity");
			StartEntity startEntity = (StartEntity) savedInstanceState
					.getSerializable("startEntity");
			FmTmApplication.getInstance().setStartEntity(startEntity);
		} else {
			curCity = getIntent().getStringExtra("curCity");
		}

		dialog = new ProgressDialog(this);
		setMiddleView(FmTmApplication.getInstance().getMiddleTextInActionBar(
				getString(R.string.select_city)));
		// initView runs first so the handler's messages find the views set, and initLayout runs
		// last because it may start a request that uses the dialog created above.
		initView();
		initHandler();
		initLayout();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString("curCity", curCity);
		outState.putSerializable("startEntity", FmTmApplication.getInstance()
				.getStartEntity());
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		// A newer instance may already have replaced the static handler, so it is cleared only
		// while it still points at this one.
		if (handler == ownHandler) {
			handler = null;
		}
		ownHandler = null;
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_change_city, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		switch (id) {
		case android.R.id.home:
			exit();
			break;

		case R.id.action_location:
			FmTmApplication.getInstance().startLocation(103);
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Handles a location fix: when the located city differs from curCity and both names are
	 * non-empty, it cuts each name to two characters, looks up a city id and posts the change with
	 * selectCityHttp false; in every other case it calls exit().
	 */
	public void autoChangCityHttpPost() {
		Location location = FmTmApplication.getInstance().getLocation();
		String pro = location.getProvince();
		String city = location.getCity();
		int cityId = -1;

		// 如果当前位置城市和页面切换的城市相同则默认不切换
		if (!city.contains(curCity)) {
			if (!TextUtils.isEmpty(pro) && !TextUtils.isEmpty(city)) {

				// Cutting to two characters gives names like "浙江省" to "浙江", which matches list
				// entries by containment below and goes into the request body as is.
				if (pro.length() >= 2) {
					pro = pro.substring(0, 2);
				}

				if (city.length() >= 2) {
					city = city.substring(0, 2);
				}

				AssetsDataManager dataManager = FmTmApplication.getInstance()
						.getAssetsData();
				// With no data manager, cityId stays -1 and the request is still sent with that
				// id.
				if (dataManager != null) {
					if (!dataManager.checkCityInfoFileExists()) {
						dataManager.copyCityInfoFile();
					}

					ProvinceListEntity provinceListEntity = FmTmApplication
							.getInstance().getProvinceListEntity();

					// When no list is loaded yet this only loads it; no lookup happens, so this
					// request still carries cityId -1.
					if (provinceListEntity == null) {
						dataManager.setProvinceList();
					} else {
						List<ProvinceEntity> provinceList = provinceListEntity
								.getProvinceList();
						// The loops never break, so the last city in the last matching province
						// wins, and cityId stays -1 when nothing matches.
						for (int i = 0; i < provinceList.size(); i++) {
							if (provinceList.get(i).getName().contains(pro)) {
								List<ProvinceCityEntity> cityList = provinceList
										.get(i).getCityList();
								for (int j = 0; j < cityList.size(); j++) {
									if (cityList.get(j).getCity()
											.contains(city)) {
										cityId = cityList.get(j).getCityId();
									}
								}
							}
						}
					}
				}

				changeCityWithAddr(pro, city, cityId, false);

			} else {
				exit();
			}

		} else {
			exit();
		}
	}

	// 选择切换城市
	private void selectCityHttp(String pro, String city, int cityId) {
		if (!city.contains(curCity)) {
			if (!TextUtils.isEmpty(pro) && !TextUtils.isEmpty(city)) {

				if (pro.length() >= 2) {
					pro = pro.substring(0, 2);
				}

				if (city.length() >= 2) {
					city = city.substring(0, 2);
				}

				changeCityWithAddr(pro, city, cityId, true);

			} else {
				exit();
			}

		} else {
			exit();
		}
	}

	private void changeCityWithAddr(String pro, String city, int cityId,
			final boolean selectCityHttp) {

		// For this province the city name is replaced by the province name before it is sent.
		if (pro.equals("台湾")) {
			city = pro;
		}

		// Built by concatenation: cityId 12, pro "浙江" and city "杭州" give
		// {"cityId":12,"pname":"浙江","cname":"杭州"}.
		String body = "{\"cityId\":" + cityId + ",\"pname\":\"" + pro
				+ "\",\"cname\":\"" + city + "\"}";

		// Dismissing the dialog, including the dismiss in onSuccess or onError, cancels any queued
		// request with this tag.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialogInterface) {
				mQueue.cancelAll("changeCityWithAddr");
			}
		});

		JsonObjectRequest request = new JsonObjectRequest(
				FMutils.PostUrlContent(ChangeCityActivity.this, "modifyCity",
						FmTmApplication.getInstance().getFMUtil()),
				body, new Listener<JSONObject>() {
					@Override
					public void onPreExecute() {
						super.onPreExecute();
						if (!dialog.isShowing()) {
							dialog.show();
						}
					}

					@Override
					public void onSuccess(final JSONObject obj) {
						if (dialog.isShowing()) {
							dialog.dismiss();
						}

						// Parsing, the StartEntity update and the cache write run on a new thread;
						// only the failure Toast is posted back to the UI thread.
						new Thread(new Runnable() {
							@Override
							public void run() {
								BaseEntity<ModifyCityEntity> baseEntity = JSON
										.parseObject(
												obj.toString(),
												new TypeReference<BaseEntity<ModifyCityEntity>>() {
												});
								// A change counts as successful only with result code 0 and a
								// non-null content object; any other response shows the failure
								// Toast and stays on this screen.
								if (baseEntity != null
										&& baseEntity.getResCode() == 0
										&& baseEntity.getResContent() != null) {
									// 切换成功
									ModifyCityEntity entity = baseEntity
											.getResContent();
									int cityId = entity.getCityId();
									String currentCity = entity.getCity();
									ModifyCityDMEntity dmEntity = entity.getDm();

									StartEntity startEntity = FmTmApplication
											.getInstance().getStartEntity();
									// A missing StartEntity or user info is created fresh so the
									// new city and id can still be stored.
									if (startEntity == null) {
										startEntity = new StartEntity();
									}

									StartUserInfoEntity userInfoEntity = startEntity
											.getUserInfo();
									if (userInfoEntity == null) {
										userInfoEntity = new StartUserInfoEntity();
									}

									userInfoEntity.setCity(currentCity);
									userInfoEntity.setCityId(cityId);

									startEntity.getDm().setDmTitle(
											dmEntity.getDmTitle());
									startEntity.getDm().setPtypeAll(
											dmEntity.getPtypeAll());
									startEntity.getDm().setPromotionshopList(
											dmEntity.getPromotionshopList());
									startEntity.setUserInfo(userInfoEntity);
									FmTmApplication.getInstance()
											.setStartEntity(startEntity);

									// The cached start response under "FmTmActivityGroup" is
									// re-read, its content swapped for the updated StartEntity and
									// saved back; if no cached entity parses, nothing is written.
									BaseEntity<StartEntity> cachedEntity = JSON
											.parseObject(JsonCacheUtil
													.getEntityJsonStr("FmTmActivityGroup"),
													new TypeReference<BaseEntity<StartEntity>>() {
													});

									if (cachedEntity != null) {
										cachedEntity.setResContent(startEntity);
										JsonCacheUtil.backupEntity(
												"FmTmActivityGroup",
												JSON.toJSONString(cachedEntity));
									}

									// Message 3 goes to HomeActivity only while its static handler
									// is set.
									if (HomeActivity.handler != null) {
										HomeActivity.handler
												.obtainMessage(3)
												.sendToTarget();
									}
									// Only a manual selection sets this flag; the automatic
									// location path passes false.
									if (selectCityHttp) {
										FMAutoChangeCityManager.getInstance().setShowCityDialog(true);
									}
									exit();

								} else {
									// Toast must be shown from the UI thread
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											Toast.makeText(ChangeCityActivity.this,
													"切换城市失败", Toast.LENGTH_SHORT)
													.show();
										}
									});
								}
							}
						}).start();

					}

					@Override
					public void onError(FMutilsError error) {
						super.onError(error);
						if (dialog.isShowing()) {
							dialog.dismiss();
						}

						// Runs on the UI thread. Network state NETWORK_ON shows the generic
						// failure message; every other state shows the offline-mode message.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								int state = FmTmApplication.getInstance().getNetworkState();
								if (state == FmTmApplication.NETWORK_ON) {
									Toast.makeText(ChangeCityActivity.this,
											"切换城市失败", Toast.LENGTH_SHORT).show();
								} else {
									Toast.makeText(ChangeCityActivity.this,getString(R.string.home_offline_mode),
											Toast.LENGTH_SHORT).show();

								}
							}
						});

					}
				});

		request.setForceUpdate(true);
		// This tag matches the cancelAll call in the dismiss listener set above.
		request.setTag("changeCityWithAddr");
		mQueue.add(request);
	}

	@Override
	public void changeSkin() {
		// Re-applies the skin's base colour to the location text and the checked-city text.
		Skin skin = GlobalSkin.getInstance().getSkin();
		currentLocationText.setTextColor(Color.parseColor(skin.baseColor));
		cityCheckedNow.setTextColor(Color.parseColor(skin.baseColor));
	}

	private void initHandler() {
		// Both fields get the same instance, which is what lets onDestroy detect whether another
		// instance has replaced the static one.
		handler = ownHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				// A location is available: shows its address if it is non-empty, restores curCity
				// in the label and then runs the automatic change check.
				case 100:

					String locationStr = FmTmApplication.getInstance()
							.getLocation().getAddr();

					if (!TextUtils.isEmpty(locationStr)) {
						currentLocationText.setText(locationStr);
					}

					cityCheckedNow.setText(curCity);

					// 如果当前位置城市和页面切换的城市相同则默认不切换
					autoChangCityHttpPost();

					break;

				// Location failed: shows the failure Toast and puts back the placeholder text.
				case 101:

					Toast.makeText(ChangeCityActivity.this,
							getString(R.string.location_fail),
							Toast.LENGTH_SHORT).show();
					currentLocationText
							.setText(getString(R.string.location_curcity));
					break;
				}
				super.handleMessage(msg);
			}

		};
	}

	/**
	 * Finds the views and colours them with the skin; it falls back to the placeholder text when
	 * there is no location or the address is empty.
	 */
	private void initView() {
		currentLocationImage = (ImageView) findViewById(R.id.image_current_location);
		currentLocationText = (TextView) findViewById(R.id.text_current_location);
		Skin skin = GlobalSkin.getInstance().getSkin();
		currentLocationText.setTextColor(Color.parseColor(skin.baseColor));
		currentLocationImage.setBackgroundResource(R.mipmap.location);

		hotCity = (LinearLayout) findViewById(R.id.llayout_hot_city);
		hotCityList = (LinearLayout) findViewById(R.id.llayout_hot_city_list);
		provinceAndCityList = (LinearLayout) findViewById(R.id.llayout_province_city_list);

		Location location = FmTmApplication.getInstance().getLocation();
		if (location != null && !TextUtils.isEmpty(location.getAddr())) {
			currentLocationText.setText(location.getAddr());
		} else {
			currentLocationText.setText(getString(R.string.location_curcity));
		}

		cityCheckedNow = (TextView) findViewById(R.id.text_city_checked_now);

		cityCheckedNow.setTextColor(Color.parseColor(skin.baseColor));

		if (!TextUtils.isEmpty(curCity)) {
			cityCheckedNow.setText(curCity);
		}
	}

	/**
	 * Makes sure the city info file exists, then fetches from the server when an update is due;
	 * otherwise it loads the file into the application if needed and falls back to the server when
	 * that load fails.
	 */
	private void initLayout() {

		if (!FmTmApplication.getInstance().getAssetsData()
				.checkCityInfoFileExists()) {
			FmTmApplication.getInstance().getAssetsData().copyCityInfoFile();
		}

		if (FmTmApplication.getInstance().getAssetsData().checkCityinfoUpdate()) {
			updateCityHttpPost();
		} else {
			if (FmTmApplication.getInstance().getProvinceListEntity() == null) {
				boolean result = FmTmApplication.getInstance().getAssetsData()
						.setProvinceList();
				if (result) {
					initCityList();
				} else {
					updateCityHttpPost();
				}
			} else {
				initCityList();
			}
		}

	}

	// 获取城市列表
	private void updateCityHttpPost() {
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialogInterface) {
				mQueue.cancelAll("cityrequest");
			}
		});
		JsonObjectRequest cityRequest = new JsonObjectRequest(
				FMutils.PostUrlContent(ChangeCityActivity.this, "province",
						FmTmApplication.getInstance().getFMUtil()), null,
				new Listener<JSONObject>() {
					@Override
					public void onPreExecute() {
						super.onPreExecute();
						if (!dialog.isShowing()) {
							dialog.show();
						}
					}

					@Override
					public void onSuccess(final JSONObject obj) {

						if (dialog.isShowing()) {
							dialog.dismiss();
						}

						BaseEntity<ProvinceListEntity> provinceFrame = JSON
								.parseObject(
										obj.toString(),
										new TypeReference<BaseEntity<ProvinceListEntity>>() {
										});
						int rescode = provinceFrame.getResCode();

						if (rescode == 0) {
							// Failures while storing the list or writing the file are ignored, and
							// the fallback below still runs.
							try {
								ProvinceListEntity provinceListEntity = provinceFrame
										.getResContent();
								FmTmApplication.getInstance()
										.setProvinceListEntity(
												provinceListEntity);
								FmTmApplication.getInstance().getAssetsData()
										.updateCityInfoFile(obj.toString());
							} catch (Exception e) {

							}
						}

						// If neither the response nor the file gives a list, the file is deleted
						// and no city list is drawn.
						if (FmTmApplication.getInstance()
								.getProvinceListEntity() == null) {
							boolean result = FmTmApplication.getInstance()
									.getAssetsData().setProvinceList();
							if (result) {
								initCityList();
							} else {
								FmTmApplication.getInstance().getAssetsData()
										.deleteCityInfoFile();
							}
						} else {
							initCityList();
						}
					}

					@Override
					public void onError(FMutilsError error) {
						super.onError(error);
						if (dialog.isShowing()) {
							dialog.dismiss();
						}

						// On error, every request tagged "cityrequest" is cancelled.
						mQueue.cancelAll("cityrequest");
					}
				});
		cityRequest.setForceUpdate(true);
		cityRequest.setTag("cityrequest");
		mQueue.add(cityRequest);
	}

	// 初始化城市列表
	private void initCityList() {
		provinceListEntity = FmTmApplication.getInstance()
				.getProvinceListEntity();

		List<ProvinceHotcityEntity> hotcities = provinceListEntity
				.getHotcityList();
		List<ProvinceEntity> provinces = provinceListEntity.getProvinceList();

		if (hotcities == null || hotcities.size() == 0) {
			hotCity.setVisibility(View.GONE);
		} else {
			hotCity.setVisibility(View.VISIBLE);
			hotCityList.removeAllViews();
			// Each hot city gets its own view whose click sends that entry's province, city and
			// id.
			for (int i = 0; i < hotcities.size(); i++) {
				View view = View.inflate(ChangeCityActivity.this,
						R.layout.item_hot_city, null);
				TextView cityTextView = (TextView) view
						.findViewById(R.id.text_city);

				final ProvinceHotcityEntity entity = hotcities.get(i);
				cityTextView.setText(entity.getCity());
				cityTextView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// 城市切换
						selectCityHttp(entity.getProvince(), entity.getCity(),
								entity.getCityId());

					}
				});
				hotCityList.addView(view);

			}
		}
		if (provinces != null && provinces.size() > 0) {
			provinceAndCityList.removeAllViews();
			// Sized to every province, so a skipped nation-wide entry leaves a null slot; that
			// slot is never used, since showAllIndex is only set from listeners of grids that were
			// built.
			adapters = new GridAdapter[provinces.size()];
			for (int i = 0; i < provinces.size(); i++) {
				final int index = i;
				View view = View.inflate(ChangeCityActivity.this,
						R.layout.item_province, null);

				TextView provinceText = (TextView) view
						.findViewById(R.id.text_province);

				final String provinceName = provinces.get(i).getName();

				// The nation-wide entry is inflated but skipped, so it gets no adapter and is
				// never added.
				if (provinceName
						.equals(getResources().getString(R.string.nation_wide))) {
					continue;
				}
				provinceText.setText(provinceName);
				GridInScroll gridView = (GridInScroll) view
						.findViewById(R.id.grid_city);

				final GridAdapter adapter = new GridAdapter(provinces.get(i)
						.getCityList());
				gridView.setAdapter(adapter);
				adapters[i] = adapter;

				// Tapping the toggle cell collapses any other expanded grid and expands this one;
				// any other cell selects that city under this province's name.
				gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
						Object object = adapter.getItem(position);
						if (object instanceof RelativeLayout) {
							if (showAllIndex >= 0) {
								adapters[showAllIndex].showLess();
							}
							adapter.showAll();
							showAllIndex = index;
						} else {
							ProvinceCityEntity cityEntity = (ProvinceCityEntity)object;
							selectCityHttp(provinceName, cityEntity.getCity(), cityEntity.getCityId());
						}

					}
				});
				RelativeLayout provinceLayout = (RelativeLayout) view.findViewById(R.id.rlayout_province);
				// Tapping the province header collapses this grid if it is expanded, else
				// collapses the other one and expands this.
				provinceLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (adapter.showAll){
							adapter.showLess();
							showAllIndex = -1;
						} else {
							if (showAllIndex >=0) {
								adapters[showAllIndex].showLess();
							}
							adapter.showAll();
							showAllIndex = index;
						}
					}
				});

				provinceAndCityList.addView(view);
			}
		}
	}

	/**
	 * Collapsed, it shows every city when there are at most 4, else 5 cells whose fifth is a
	 * toggle: with 7 cities positions 0 to 3 are cities and 4 is the toggle, and expanding shows
	 * all 7. With exactly 5 cities the fifth city appears only when expanded.
	 */
	private class GridAdapter extends BaseAdapter {
		private List<ProvinceCityEntity> cityList;
		private RelativeLayout toggleLayout;
		public boolean showAll = false;
		/**
		 * Set by getCount and read by getItem and getView, so those two follow whatever getCount
		 * last computed.
		 */
		private int count;

		GridAdapter(List<ProvinceCityEntity> city) {
			this.cityList = city;
		}

		public void showAll() {
			this.showAll = true;
			notifyDataSetChanged();
		}
		
		public void showLess(){
			this.showAll = false;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			if (showAll) {
				count = cityList.size();
			} else {

				if (cityList.size() > 4) {
					count = 5;
				} else {
					count = cityList.size();
				}
			}

			return count;
		}

		@Override
		public Object getItem(int position) {
			// Returns the toggle view getView last built, which is how the click listener tells
			// the toggle apart from a city entry.
			if (!showAll && count == 5 && position == 4) {
				return toggleLayout;
			}
			return cityList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every item reports id 0, so ids can't tell cells apart.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (!showAll && position == 4 && count == 5) {
				// A new toggle view is built on every call and kept in toggleLayout so getItem can return
				// it.
				toggleLayout = new RelativeLayout(ChangeCityActivity.this);
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
						getResources().getDimensionPixelOffset(
								R.dimen.switch_size),
						getResources().getDimensionPixelOffset(
								R.dimen.switch_size));
				lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				lp.setMargins(
						0,
						0,
						getResources().getDimensionPixelOffset(
								R.dimen.bigger_margin), 0);
				ImageView img = new ImageView(ChangeCityActivity.this);
				img.setBackgroundResource(R.mipmap.switch_grey);
				toggleLayout.addView(img);
				img.setLayoutParams(lp);
				return toggleLayout;
			} else {
				// convertView is not reused: each call builds a new grey 11sp TextView for the
				// city.
				TextView textView = new TextView(ChangeCityActivity.this);
				textView.setTextColor(ChangeCityActivity.this.getResources()
						.getColor(R.color.grey));
				textView.setTextSize(11);
				textView.setText(cityList.get(position).getCity());
				return textView;
			}

		}
	}
}
