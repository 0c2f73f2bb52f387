/*
 * Lets the user pick a city from a province list, with the current city and the hot cities in a
 * header, and submits the choice. onCreate takes one of three paths: it requests a province
 * update, starts a city data load, or calls setupCityList directly. Tapping a province row opens
 * it through showRegions, which lists its cities, and each city view gets a CityItemClickListener
 * holding its name, id and province. selectCity sends a modifyCity request through
 * submitCityChange. The pending requests are kept in cityRequest and modifyRequest, and the static
 * helpers clear them, show the result dialog and close the activity.
 */
package com.albetra.feimaor;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.albetra.feimaor.model.CityCatalog;
import com.albetra.feimaor.model.HotCity;
import com.albetra.feimaor.view.DialogButtonListener;
import com.albetra.feimaor.view.FMFlowLayout;
import com.albetra.feimaor.view.LoadingDialog;
import com.albetra.feimaor.view.MessageDialog;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 选择城市子类
 */
public class FMChangeCityActivity extends Activity {
		
		private LinearLayout headerView;
		private ListView cityListView;
		private FMFlowLayout regionFlow;
		
		/**
		 * Read once, when the activity is constructed, from the application singleton, so the
		 * application must be ready by then. It turns the hot-city padding into pixels.
		 */
		private float density = FeimaorApplication.getInstance().getUtil().getDisplayMetrics().density;
		
		/**
		 * The list row whose city panel is open. It is null until the first expansion, and
		 * showRegions collapses it before opening another row.
		 */
		private View expandedView = null;
		CityCatalog cityCatalog;
		com.albetra.net.http.HttpTask cityRequest;
		
		com.albetra.net.http.HttpTask modifyRequest;
		LoadingDialog modifyDialog;
		LoadingDialog loadingDialog;
		
		int cityId;
		String provinceName;
		String cityName;

		/**
		 * Reassigned on every onCreate, so it holds the handler of the latest instance.
		 */
		public static Handler handler;
		
		int fromSource;

		/**
		 * The province load in onCreate stores its request in modifyRequest, so this clears that
		 * pending request too.
		 */
		static void clearModifyRequest(FMChangeCityActivity activity) {
			activity.modifyRequest = null;
		}

		static void clearCityRequest(FMChangeCityActivity activity) {
			activity.cityRequest = null;
		}
	
		public final void showRegions(int position) {
			if (expandedView != null) {
				((RelativeLayout)expandedView.findViewById(R.id.title)).setVisibility(View.VISIBLE);
				((LinearLayout)expandedView.findViewById(R.id.c_show)).setVisibility(View.GONE);
			}
			
			int first = cityListView.getFirstVisiblePosition();
			// The list header takes list position 0, so province index position sits at list
			// position position + 1. Subtracting the first visible position gives the child index:
			// province 5 with first visible position 3 gives child 3.
			View v = cityListView.getChildAt(position - first + 1);
			((RelativeLayout)v.findViewById(R.id.title)).setVisibility(View.GONE);
			LinearLayout ll = (LinearLayout)v.findViewById(R.id.c_show);
			regionFlow = ((FMFlowLayout)v.findViewById(R.id.region_flow));
			ll.setVisibility(View.VISIBLE);
			// Clears any city views already in this row's flow layout, so that opening the row
			// again does not add the cities twice.
			regionFlow.removeAllViews();
			for (int i = 0; i < cityCatalog.getProvinces().get(position).getCities().size(); i++) {
				
				String cName = cityCatalog.getProvinces().get(position).getCities().get(i).getName();
				int cityId = cityCatalog.getProvinces().get(position).getCities().get(i).getCityId();
				String pName = cityCatalog.getProvinces().get(position).getName();
				
				TextView cityTV = new TextView(this);
				cityTV.setText(cName);		
				cityTV.setTextSize(16);
				cityTV.setTextColor(getResources().getColorStateList(R.color.city));
				cityTV.setFocusable(true);
				cityTV.setClickable(true);
				cityTV.setOnClickListener(new CityItemClickListener(this, cName, cityId, pName));
				regionFlow.addView(cityTV);
			}
			expandedView = v;
		}

		public final void selectCity(int cityId, String provinceName, String cityName) {
			// A null data store is treated as having no network. Otherwise a city whose name
			// equals the current city's name is ignored, and no request is sent.
			if(FeimaorApplication.getInstance().getDataStore()!=null){
				if (!FeimaorApplication.getInstance().getDataStore().getCurrentCity().getName().equals(cityName)) {
					submitCityChange(cityId, provinceName, cityName);
				}
			} else {
				String info = getString(R.string.FMChangeCityActivity_noNetwork);
				MessageDialog md = new MessageDialog(this);
				md.setMessage(info);
				md.setButton(getString(R.string.ok), (DialogButtonListener) null);
				md.show();
			}
		}
		
		final void submitCityChange(int cityId, String provinceName, String cityName) {
			
			this.cityId = cityId;
			this.provinceName = provinceName;
			this.cityName = cityName;
			
			modifyDialog = new LoadingDialog(FMChangeCityActivity.this);
			modifyDialog.show();

			modifyDialog.setOnDismissListener(new ModifyDismissListener(FMChangeCityActivity.this));
			//改变已选城市
			String paramA = "";
			// A negative city id leaves out the cityId key. Both forms send only the first two
			// characters of the province and city names, which throws
			// StringIndexOutOfBoundsException for a name shorter than two characters. For example,
			// id 12 with the names "Hebei" and "Shijiazhuang" yields
			// {"cityId":12,"pname":"He","cname":"Sh"}.
			if(cityId<0){
				paramA = "{" + "\"" + "pname" + "\"" + ":";
				paramA = paramA + "\"" + provinceName.substring(0,2) + "\",";
				paramA = paramA + "\"" + "cname" + "\"" + ":";
				paramA = paramA + "\"" + cityName.substring(0,2) + "\"" + "}";
			} else {
				paramA = "{" + "\"" + "cityId" + "\"" + ":";
				paramA = paramA + cityId + ",";
				paramA = paramA + "\"" + "pname" + "\"" + ":";
				paramA = paramA + "\"" + provinceName.substring(0,2) + "\",";
				paramA = paramA + "\"" + "cname" + "\"" + ":";
				paramA = paramA + "\"" + cityName.substring(0,2) + "\"" + "}";
			}
			
			JSONObject json = null;
			try {
				json = new JSONObject(paramA);
			} catch (JSONException e) {}
			cityRequest = new CityModifyRequest(FMChangeCityActivity.this, 
					FMChangeCityActivity.this, 
					FeimaorApplication.getInstance().getOpCodeA(),
					FeimaorApplication.getInstance().getUtil());
			cityRequest.request("modifyCity", json.toString(), json.toString(), false);
		}

		static void showResultDialog(FMChangeCityActivity activity, String message) {
			MessageDialog md = new MessageDialog(activity);
			// The dialog is not cancelable, so it closes only through its OK button and
			// ModifyConfirmListener.
			md.setCancelable(false);
			md.setMessage(message);
			md.setButton(activity.getString(R.string.ok), new ModifyConfirmListener(activity));
			md.show();
		}

		static boolean isPositive(int value) {
			return value > 0;
		}

		static void closeActivity(FMChangeCityActivity activity) {
			FeimaorApplication.getInstance().removeActivity(activity);
		}

		final void setupCityList() {
			// Expects getMapState to be non-null, because onCreate calls this method only after
			// checking it. showRegions later reads the same cityCatalog.
			cityCatalog = FeimaorApplication.getInstance().getMapState();
			
	        Button backBtn = (Button)findViewById(R.id.back);
	        backBtn.setOnClickListener(new BackClickListener(this));
	        
	        LayoutInflater inflater = LayoutInflater.from(this);
	        
	        headerView= (LinearLayout)inflater.inflate(R.layout.city_list_head, null);
	        
	        cityListView = (ListView)findViewById(R.id.cityList);
	        // The header is added before setAdapter; on older Android versions, adding a header
	        // after the adapter is set throws IllegalStateException.
	        cityListView.addHeaderView(headerView);
	        
	        TextView curCity = (TextView)headerView.findViewById(R.id.curCity);
	        if(FeimaorApplication.getInstance().getDataStore()!=null){
	        	curCity.setText(FeimaorApplication.getInstance().getDataStore().getCurrentCity().getName());
	        } else {
				// Without a data store, the name comes from the "curCity" entry in the "settings"
				// preferences and falls back to the beijing string.
				SharedPreferences settings = getSharedPreferences("settings", 0);
				String cityName = settings.getString("curCity", getString(R.string.beijing));
	        	curCity.setText(cityName);
	        }

	        LinearLayout hotList = ((LinearLayout)headerView.findViewById(R.id.hotList));
	        
	        List<HotCity> hotCities = cityCatalog.getHotCities();
			// A null hot-city list counts as zero entries, and the header then shows no hot
			// cities.
			final int listLen = (hotCities!=null)?hotCities.size():0;
	        for (int i=0; i<listLen; i++) {
	        	TextView textView = new TextView(this);
	        	textView.setText(hotCities.get(i).getName());
	        	textView.setTextColor(Color.rgb(65, 99, 187));
	        	textView.setTextSize(16);
	        	// 25 dp converted to pixels and applied as left padding, for example 50 px at
	        	// density 2.0.
	        	int padRight = (int)(25 * density);
	        	textView.setPadding(padRight, 0, 0, 0);
	        	textView.setGravity(Gravity.CENTER_VERTICAL);
	        	textView.setOnClickListener(new CityItemClickListener(this, hotCities.get(i).getName(), hotCities.get(i).getCityId(), hotCities.get(i).getProvinceName()));
	        	// The last hot city gets the bottom background and the others get the middle one.
	        	// With a single hot city, only the bottom background is used.
	        	if (i == listLen-1) {
	        		textView.setBackgroundResource(R.drawable.more_list_down);
	        	} else {
	        		textView.setBackgroundResource(R.drawable.more_list_center);
	        	}
	        	hotList.addView(textView);
	        }
	        
	        CityListAdapter adapter = new CityListAdapter(FMChangeCityActivity.this, cityCatalog.getProvinces());
	        cityListView.setAdapter(adapter);
	        cityListView.setOnItemClickListener(new ProvinceItemClickListener(FMChangeCityActivity.this));
		}
		
		/**
		 * Takes one of three paths. If a province update is due it requests it and returns, and if
		 * city data is missing it starts the load unless one is running and returns. Otherwise it
		 * builds the list now.
		 */
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.change_city);
			
			FeimaorApplication.getInstance().addActivity(FMChangeCityActivity.this);
			
			// Defaults to -1 when the intent has no "from" extra.
			fromSource = getIntent().getIntExtra("from", -1);
			// The static handler is set before the early returns, so it is in place on all three
			// paths.
			handler = new CityHandler(this);
			// Missing province data is loaded first, before the check for a province update runs.
			if(!FeimaorApplication.getInstance().getFileUtil().hasProvinceData()){
				FeimaorApplication.getInstance().getFileUtil().loadProvinceData();
			}
			if(FeimaorApplication.getInstance().getFileUtil().isProvinceUpdateNeeded()){
				loadingDialog = new LoadingDialog(FMChangeCityActivity.this);
				loadingDialog.show();
				
				loadingDialog.setOnDismissListener(new ProvinceDismissListener(FMChangeCityActivity.this));

				// The province request is stored in modifyRequest, which clearModifyRequest
				// resets.
				modifyRequest = new ProvinceCityRequest(FMChangeCityActivity.this, 
						FMChangeCityActivity.this, 
						FeimaorApplication.getInstance().getOpCodeA(),
						FeimaorApplication.getInstance().getUtil());
				modifyRequest.request("province", null, null, false);
				return;
			}
			if(FeimaorApplication.getInstance().getMapState()==null){
				// A load starts only when none is already running, so reopening the screen does
				// not start a second one. This path returns without building the list.
				if(!FeimaorApplication.getInstance().getFileUtil().isCityDataLoading()){
					FeimaorApplication.getInstance().getFileUtil().loadCityData();
				}
				return;
			}
			
			setupCityList();
		}
		
		@Override
		public void onDestroy() {
			super.onDestroy();
		}
		
		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {

				// Back is consumed here by removing the activity from the application, so
				// super.onKeyDown does not run for it.
				FeimaorApplication.getInstance().removeActivity(this);
				return true;
			}
			return super.onKeyDown(keyCode, event);
		}
}
