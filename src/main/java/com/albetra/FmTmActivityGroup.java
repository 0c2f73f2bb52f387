/*
 * Hosts the app's main tab screens inside one ActivityGroup. A BottomView picks a tab, and each
 * pick clears the LocalActivityManager and embeds the chosen activity's decor view in mainView.
 * Connectivity broadcasts drive the "start" request in httpPost. getStartData turns that response,
 * or its cached copy, into the application's StartEntity, notifies HomeActivity through its static
 * handler, and may chain the startInfo and deviceInfo uploads. After a live start response with a
 * known location, message 100 on the static handler can lead to autoChangCityHttpPost and
 * changeCityWithAddr. The StartEntity, the selected tab and each tab's JSON are saved in
 * onSaveInstanceState and read back in onCreate.
 */
package com.albetra;

import aa.oo.pp.AdManager;
import aa.oo.pp.os.OffersManager;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cn.dow.android.DOW;
import cn.jpush.android.api.JPushInterface;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.android.Mobi.fmutils.FMutils;
import com.android.Mobi.fmutils.FMutilsError;
import com.android.Mobi.fmutils.Listener;
import com.android.Mobi.fmutils.RequestQueue;
import com.android.Mobi.fmutils.request.ByteJsonRequest;
import com.android.Mobi.fmutils.request.JsonObjectRequest;
import com.android.Mobi.fmutils.toolbox.BitmapLoader;
import com.bb.dd.BeiduoPlatform;
import com.albetra.compare.FMCaptureActivity;
import com.albetra.entity.BaseEntity;
import com.albetra.entity.Location;
import com.albetra.entity.ModifyCityDMEntity;
import com.albetra.entity.ModifyCityEntity;
import com.albetra.entity.ProvinceCityEntity;
import com.albetra.entity.ProvinceEntity;
import com.albetra.entity.ProvinceListEntity;
import com.albetra.entity.StartEntity;
import com.albetra.entity.StartUserInfoEntity;
import com.albetra.forum.ForumActivity;
import com.albetra.home.HomeActivity;
import com.albetra.mine.MineActivity;
import com.albetra.skin.GlobalSkin;
import com.albetra.util.AssetsDataManager;
import com.albetra.util.JsonCacheUtil;
import com.albetra.view.BottomView;
import com.albetra.view.CustomDialog;
import com.albetra.welfare.WelfareActivity;
import com.mobiqfeim.DevInit;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Observer so that GlobalSkin can push skin changes to the bottom bar. It registers in onCreate
 * and deregisters in onDestroy.
 */
public class FmTmActivityGroup extends ActivityGroup implements Observer {

    /**
     * Static so that code outside this instance can post to it, such as the start request's
     * success callback and showRedDot. It is null until initHandler runs, and each new instance
     * replaces it.
     */
    public static Handler handler;
    private BottomView bottomView;

    private RelativeLayout mainView;
    private BitmapLoader loader;
    private RequestQueue mQueue;
    
    private ConnectionBroadcastReceiver connectionReceiver;
    /**
     * Set when the user opens system settings from the network prompt. onResume then restarts
     * location once and clears the flag.
     */
    private boolean locationFail = false;
    /**
     * Limits the network-error toast in httpPost to one showing. A code 0 start response resets
     * it, and a code 4 response sets it, which also silences that toast.
     */
    private boolean resCode4 = false;
    
    /**
     * The tab index last applied: 1 home, 2 forum, 4 welfare, 5 mine. The bar listener never
     * stores 3, because that value opens the scanner as a separate activity.
     */
    private int bottomViewState;
    
    /**
     * Time in milliseconds of the last back press that showed the exit toast. It starts at 0, so
     * the first press always shows the toast.
     */
    private long lasttime =0;
    
    /**
     * Becomes true only after startInfo answers resCode 0. It is saved across recreation so a
     * restored instance does not upload again.
     */
    private boolean startInfoHasUpload = false;
    
    /**
     * Maps an activity class name to its embedded decor view. It is cleared on every switch, so it
     * holds at most one entry.
     */
    private Map<String, View> views = new HashMap<String, View>();
    
    private ViewPager introductionView;
    
    /**
     * Sets up views, queue and receiver before startAActivity, because startAActivity adds the
     * first tab's view to mainView. The connectivity receiver is registered before initHandler,
     * but its onReceive is dispatched later on the main thread, so handler is in place by then.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_fm_tm_activity_group);
        FmTmApplication.getInstance().addActivity(this);//将activity加入到列表中
        GlobalSkin.getInstance().addObserver(this);
        FmTmApplication.getInstance().setActivityGroup(this);
        // Restores the upload flag and puts the saved StartEntity back, so tab switches are
        // allowed without waiting for a new start response.
        if(savedInstanceState != null){
            startInfoHasUpload = savedInstanceState.getBoolean("startInfoHasUpload");
            StartEntity startEntity = (StartEntity)savedInstanceState.getSerializable("startEntity");
            FmTmApplication.getInstance().setStartEntity(startEntity);
        }
        mainView = (RelativeLayout)this.findViewById(R.id.group_main_view);
        loader = FmTmApplication.getInstance().getLoader();
        // A queue owned by this activity. Every request here goes through it, and onDestroy stops
        // it.
        mQueue = FMutils.newRequestQueue(this);
        registerConnectionChangedBroadcast();
        initHandler();
        openGpsReminder();
        //开始定位
        FmTmApplication.getInstance().startLocation(102);
        // Must follow the lookup of mainView, because the first tab's decor view is added to it.
        startAActivity(savedInstanceState);
        // Translucent status bars are set only from API 19 upward.
        if (Build.VERSION.SDK_INT >= 19) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        introductionView = (ViewPager) this.findViewById(R.id.introduction);
        // Runs after the tab content exists, so the pager overlays it on first launch.
        showIntroduction();

		//初始化积分墙 	 
        if(FmTmApplication.getInstance().getBuildVersion().equals("app1")) {
			AdManager.getInstance(this).init(getString(R.string.youmi_APPID), getString(R.string.youmi_secret), false);
			DevInit.initGoogleContext(this, getString(R.string.dl_APPID));
			BeiduoPlatform.setAppId(this, "YOUR_BEIDUO_APP_ID_1", "YOUR_BEIDUO_APP_KEY_1");
        }else{
			AdManager.getInstance(this).init(getString(R.string.youmi_app2_ID), getString(R.string.youmi_app2_secret), false);
			DevInit.initGoogleContext(this, getString(R.string.dl_app2_ID));
			BeiduoPlatform.setAppId(this, "YOUR_BEIDUO_APP_ID_2", "YOUR_BEIDUO_APP_KEY_2");
        }
		OffersManager.getInstance(this).onAppLaunch();
		//初始化指盟
        DOW.getInstance(this).init();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("startInfoHasUpload", startInfoHasUpload);
        outState.putInt("bottomViewState", bottomViewState);
        outState.putSerializable("startEntity", FmTmApplication.getInstance().getStartEntity());
        outState.putString("HomeActivityRecommendList", FmTmApplication.getInstance().getJsonStr("HomeActivityRecommendList"));
        outState.putString("ForumActivity",FmTmApplication.getInstance().getJsonStr("ForumActivity"));
        outState.putString("WelfareActivity", FmTmApplication.getInstance().getJsonStr("WelfareActivity"));
        outState.putString("MineActivity", FmTmApplication.getInstance().getJsonStr("MineActivity"));
    }

    @Override
    public void update(Observable observable, Object data) {
    	bottomView.setSkin();
    }

    //注册网络监听的广播
    private void registerConnectionChangedBroadcast() {
        // Every connectivity broadcast ends in httpPost or a message to HomeActivity. This
        // receiver is therefore what triggers the start request.
        connectionReceiver = new ConnectionBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(connectionReceiver, intentFilter);
    }

    /**
     * On a restore, it reapplies the saved tab and embeds that tab with its saved JSON. Otherwise
     * it embeds HomeActivity with state 1. The bar listener is attached last, after the first tab
     * is shown.
     */
    private void startAActivity(Bundle savedInstanceState) {
        bottomView = (BottomView)findViewById(R.id.group_bottom_view);
        if(savedInstanceState != null){
            FmTmApplication.getInstance().setStartEntity((StartEntity)savedInstanceState.getSerializable("startEntity"));
            bottomViewState = savedInstanceState.getInt("bottomViewState");
            bottomView.setState(bottomViewState);
            startActivityWithSavedInstance(savedInstanceState);
        }else{
            bottomViewState = 1;
            startActivity(HomeActivity.class);
        }
        bottomView.setOnStateChangeListener(new BottomView.StateChangeListener() {
            @Override
            public void onStateChanged(int state) {
                // The scan button, state 3, launches FMCaptureActivity normally instead of
                // embedding it, and leaves bottomViewState unchanged.
                if(bottomView.getState() == 3){
                    //扫描
                    startActivity(new Intent(FmTmActivityGroup.this, FMCaptureActivity.class));
                }else{
                    StartEntity startEntity = FmTmApplication.getInstance().getStartEntity();
                    boolean noStartEntity = (startEntity == null?true:false);
                    // Switching tabs is refused with a toast until a StartEntity exists, whether
                    // live, cached or restored.
                    if (noStartEntity) {
                        Toast.makeText(FmTmActivityGroup.this, getString(R.string.home_tip), Toast.LENGTH_SHORT).show();
                    } else{
                        // Reselecting the current tab does nothing. For example, on home (1),
                        // tapping 2 sets bottomViewState to 2 and embeds ForumActivity, and
                        // tapping 2 again is ignored.
                        if (bottomView.getState() != bottomViewState) {
                            bottomViewState = bottomView.getState();
                            switch (state) {
                                case 1://首页
                                    FmTmApplication.getInstance().checkNews();
                                    FmTmApplication.getInstance().setFirstEnterHome(false);
                                    startActivity(HomeActivity.class);
                                    break;
                                case 2://发现
                                    FmTmApplication.getInstance().checkNews();
                                    startActivity(ForumActivity.class);
                                    break;
                                case 4://福利
                                    FmTmApplication.getInstance().checkNews();
                                    startActivity(WelfareActivity.class);
                                    break;
                                case 5://我
                                    startActivity(MineActivity.class);
                                    break;
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Maps the saved tab index to its activity. It forwards that tab's saved JSON as an Intent
     * extra under the same key that onSaveInstanceState used. Only tabs 1, 2, 4 and 5 set
     * className and intent.
     */
    private void startActivityWithSavedInstance(Bundle savedInstanceState) {
        String className = null;
        Intent intent = null;
        switch(bottomViewState){
            case 1:
                FmTmApplication.getInstance().setFirstEnterHome(false);
                //首页
                className = HomeActivity.class.getName();
                intent = new Intent(this, HomeActivity.class);
                String homeJson = savedInstanceState.getString("HomeActivityRecommendList");
                intent.putExtra("HomeActivityRecommendList", homeJson);
                break;
            case 2:
                //发现
                className = ForumActivity.class.getName();
                intent = new Intent(this, ForumActivity.class);
                String forumJson = savedInstanceState.getString("ForumActivity");
                intent.putExtra("ForumActivity", forumJson);
                break;
            case 4:
                //福利
                className = WelfareActivity.class.getName();
                intent = new Intent(this, WelfareActivity.class);
                String welfareJson = savedInstanceState.getString("WelfareActivity");
                intent.putExtra("WelfareActivity",welfareJson);
                break;
            case 5:
                //我
                className = MineActivity.class.getName();
                intent = new Intent(this, MineActivity.class);
                String mineJson = savedInstanceState.getString("MineActivity");
                intent.putExtra("MineActivity",mineJson);
                break;
        }
        startActivity(className, intent);
    }

    private void startActivity(Class<?> cls) {
        startActivity(this, cls);
    }

    /**
     * Public so that other code, as in onActivityResult, can embed a tab by class. The caller sets
     * the bar state separately through setState.
     */
    public void startActivity(Context context, Class<?> cls) {
        startActivity(cls.getName(), new Intent(context, cls));
    }

    /**
     * Keeps the field and the bar in step, so the listener's reselect check compares against the
     * right tab. It does not embed an activity itself.
     */
    public void setState(int state) {
        bottomViewState = state;
        bottomView.setState(bottomViewState);
    }

    /**
     * Clears every hosted activity, then shows one view per class name. Mine and Welfare are
     * always started again, so their content reloads on each visit. Other tabs are started again
     * too, because clearing the hosted activities also drops their cached views.
     */
    private void startActivity(String className, Intent intent) {
        // Destroys every hosted activity before the new one starts, so only one embedded activity
        // is ever alive.
        getLocalActivityManager().removeAllActivities();
        views.clear();
        // The map was just cleared, so this lookup always yields null and every branch starts the
        // activity again.
        View contentView = views.get(className);
        if (className.equals(MineActivity.class.getName())
                || className.equals(WelfareActivity.class.getName())) {
            contentView= getLocalActivityManager().startActivity(className, intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)).getDecorView();
        }else {
            if(contentView == null) {
                contentView = getLocalActivityManager().startActivity(className, intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)).getDecorView();
            }
        }

        // The previous content view is removed before the new one is added at full size. Focus
        // then moves to the new view.
        views.put(className, contentView);
        mainView.removeAllViews();
        mainView.addView(contentView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        contentView.requestFocus();
    }

    /**
     * Message 100 asks whether to switch to the located city when FMAutoChangeCityManager allows
     * the dialog. If the activity is finishing, it posts the change without asking. Message 101
     * prompts once to open network settings, or shows a toast when finishing.
     */
    private void initHandler() {
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch(msg.what){
                    case 100:
                        if (!isFinishing()) {
                            if (FMAutoChangeCityManager.getInstance().isShowCityDialog()) {
                                String city = FmTmApplication.getInstance().getLocation().getCity();
                                CustomDialog dialog = new CustomDialog(FmTmActivityGroup.this);
                                String str = String.format(getString(R.string.auto_change_city), city);
                                dialog.setMessage(str);
                                dialog.setRightButton(getString(R.string.yes), new CustomDialog.OnRightClickListener() {
                                    @Override
                                    public void onClickListener() {
                                        autoChangCityHttpPost();
                                    }
                                });
                                dialog.setLeftButton(getString(R.string.no), null);
                                dialog.show();
                            }
                        }else{
                            autoChangCityHttpPost();
                        }
                        break;
                    case 101:
                        if (!isFinishing()) {
                            SharedPreferences pref = getSharedPreferences("settings", Context.MODE_PRIVATE);
                            String gpsLocation = pref.getString("gps", "");
                            // The "gps" preference is shared with openGpsReminder. Whichever
                            // prompt runs first writes it, so only one of the two dialogs appears
                            // while the preference persists.
                            if (TextUtils.isEmpty(gpsLocation)) {
                                SharedPreferences.Editor editor = pref.edit();
                                editor.putString("gps", getString(R.string.beijing));
                                editor.commit();
                                CustomDialog dialog = new CustomDialog(FmTmActivityGroup.this);
                                dialog.setMessage(getString(R.string.please_open_network));
                                dialog.setLeftButton(getString(R.string.set), new CustomDialog.OnLeftClickListener() {
                                    @Override
                                    public void onClickListener() {
                                        try {
                                            Intent intent = new Intent(Settings.ACTION_SETTINGS);
                                            startActivity(intent);
                                            // Set only after the settings screen has launched, so
                                            // onResume restarts location when the user comes back.
                                            locationFail = true;
                                        } catch (Exception e) {
                                        }
                                    }
                                });
                                dialog.setRightButton(getString(R.string.cancel), null);
                                dialog.show();
                            }
                        }else{
                            Toast.makeText(FmTmActivityGroup.this, getString(R.string.location_fail), Toast.LENGTH_SHORT).show();
                        }
                        break;
                }
                super.handleMessage(msg);
            }
        };
    }

    /**
     * Cuts both names to their first two characters, such as "Zhejiang" to "Zh". It matches them
     * with contains against the province and city lists and posts the result. Empty names send
     * nothing at all.
     */
    public void autoChangCityHttpPost(){
        Location location = FmTmApplication.getInstance().getLocation();
        String pName,cName;
        int cityID = -1;
        pName = location.getProvince();
        cName = location.getCity();
        if(!TextUtils.isEmpty(pName) && !TextUtils.isEmpty(cName)) {
            if (pName.length() >= 2) {
                pName = pName.substring(0, 2);
            }
            if (cName.length() >= 2) {
                cName = cName.substring(0, 2);
            }
            AssetsDataManager assetsDataManager = FmTmApplication.getInstance().getAssetsData();
            if(assetsDataManager != null){
                if (!assetsDataManager.checkCityInfoFileExists()) {
                    assetsDataManager.copyCityInfoFile();
                }
                ProvinceListEntity provinceListEntity = FmTmApplication.getInstance().getProvinceListEntity();
                // When the list is not loaded yet, it is only requested here. This call then posts
                // cityID -1.
                if(provinceListEntity == null){
                    assetsDataManager.setProvinceList();
                }else{
                    List<ProvinceEntity> list = provinceListEntity.getProvinceList();
                    // The loop does not stop on the first match, so the last matching city wins.
                    // cityID stays -1 when nothing matches.
                    for (int j = 0; j < list.size(); j++) {
                        if(list.get(j).getName().contains(pName)){
                            List<ProvinceCityEntity> cityList = list.get(j).getCityList();
                            for(int k = 0; k < cityList.size(); k++){
                                if(cityList.get(k).getCity().contains(cName)){
                                    cityID = cityList.get(k).getCityId();
                                }
                            }
                        }
                    }
                }
            }
            changeCityWithAddr(pName, cName, cityID);
        }
    }

    /**
     * Builds the body by concatenation, for example cityID 12, "AB", "CD" gives
     * {"cityId":12,"pname":"AB","cname":"CD"}. Parsing runs on a new thread, so the dialog helper
     * marshals its message back to the UI thread.
     */
    private void changeCityWithAddr(String pName, String cName, int cityID) {
        String cityNameStr =pName.equals("\u53f0\u6e7e")?pName:cName;//台湾用省名作为城市名
        String jsonContent = "{\"cityId\":"+cityID+",\"pname\":\""+pName+"\",\"cname\":\""+cityNameStr+"\"}";
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(FMutils.PostUrlContent(this, "modifyCity",FmTmApplication.getInstance().getFMUtil()), jsonContent,
                new Listener<JSONObject>() {
                    @Override
                    public void onSuccess(final JSONObject obj) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                BaseEntity<ModifyCityEntity> baseEntity = JSON.parseObject(obj.toString(), new TypeReference<BaseEntity<ModifyCityEntity>>() {
                                });
                                if(baseEntity != null && baseEntity.getResCode() == 0 && baseEntity.getResContent() != null){
                                    ModifyCityEntity modifyCityEntity = baseEntity.getResContent();
                                    int cityId = modifyCityEntity.getCityId();
                                    String cityStr = modifyCityEntity.getCity();
                                    ModifyCityDMEntity dmEntity = modifyCityEntity.getDm();
                                    StartEntity startEntity = FmTmApplication.getInstance().getStartEntity();
                                    if(startEntity == null){
                                        startEntity = new StartEntity();
                                    }
                                    StartUserInfoEntity userInfoEntity = startEntity.getUserInfo();
                                    if(userInfoEntity == null){
                                        userInfoEntity = new StartUserInfoEntity();
                                        startEntity.setUserInfo(userInfoEntity);
                                    }
                                    // Writes the server's city and its DM fields into the current
                                    // StartEntity, creating the entity and its user info when
                                    // absent.
                                    userInfoEntity.setCity(cityStr);
                                    userInfoEntity.setCityId(cityId);
                                    startEntity.getDm().setDmTitle(dmEntity.getDmTitle());
                                    startEntity.getDm().setPtypeAll(dmEntity.getPtypeAll());
                                    startEntity.getDm().setPromotionshopList(dmEntity.getPromotionshopList());
                                    FmTmApplication.getInstance().setStartEntity(startEntity);
                                    // Rewrites the cached start JSON with the updated content, so
                                    // a later cache fallback in getStartData sees the new city.
                                    // Nothing is written when no cache entry parses.
                                    BaseEntity<StartEntity> newbaseEntity = JSON.parseObject(JsonCacheUtil.getEntityJsonStr("FmTmActivityGroup"), new TypeReference<BaseEntity<StartEntity>>() {
                                    });
                                    if(newbaseEntity != null){
                                        newbaseEntity.setResContent(startEntity);
                                        JsonCacheUtil.backupEntity("FmTmActivityGroup", JSON.toJSONString(newbaseEntity));
                                    }
                                    if(HomeActivity.handler != null) {
                                        // Message 3 tells HomeActivity the city changed.
                                        HomeActivity.handler.obtainMessage(3).sendToTarget();
                                    }
                                }else{
                                    dialog(getString(R.string.data_error));
                                }
                            }
                        }).start();
                    }
                    @Override
                    public void onError(FMutilsError error) {
                        super.onError(error);
                        dialog(getString(R.string.network_error));
                    }
                });
        jsonObjectRequest.setForceUpdate(true);
        mQueue.add(jsonObjectRequest);
    }

    /**
     * Posts to the UI thread because callers include the background parse thread in
     * changeCityWithAddr and network callbacks.
     */
    private void dialog(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CustomDialog dialog = new CustomDialog(FmTmActivityGroup.this);
                dialog.setMessage(msg);
                dialog.setLeftButton(getString(R.string.ok), null);
                dialog.show();
            }
        });
    }

    //GPS未开启时提示用户去设置中打开
    private void openGpsReminder(){
        //1.判断手机是否有GPS//
        if(hasGPSDevice(getApplicationContext())){
            LocationManager locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
            boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            if(!gpsEnabled){
                SharedPreferences sharedPrefs = getSharedPreferences("settings", Context.MODE_PRIVATE);
                String gpsLocation = sharedPrefs.getString("gps", "");
                if(TextUtils.isEmpty(gpsLocation)) {
                    SharedPreferences.Editor editor = sharedPrefs.edit();
                    editor.putString("gps",getString(R.string.beijing));
                    editor.commit();
                    CustomDialog dialog = new CustomDialog(FmTmActivityGroup.this);
                    String tip = String.format(getResources().getString(R.string.open_gps), FmTmApplication.getInstance().getAppName());
                    dialog.setMessage(tip);
                    dialog.setRightButton(getString(R.string.set), new CustomDialog.OnRightClickListener() {
                        @Override
                        public void onClickListener() {
                            try{
                                Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                startActivity(intent);
                            }catch (Exception e){
                            }
                        }
                    });
                    dialog.setLeftButton(getString(R.string.cancel), null);
                    dialog.show();
                }
            }
        }
    }

    /**
     * Returns false when the location service or its provider list is unavailable. Otherwise it
     * reports whether GPS is among all providers, enabled or not.
     */
    private boolean hasGPSDevice(Context context) {
        final LocationManager mgr = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if ( mgr == null ) {
            return false;
        }
        final List<String> providers = mgr.getAllProviders();
        if ( providers == null ) {
            return false;
        }
        return providers.contains(LocationManager.GPS_PROVIDER);
    }

    /**
     * Posts chid, device model and screen size as width*height, for example "1080*1920". A success
     * goes to getStartData as live data, then sends message 100 if a location is known. A failure
     * shows the toast at most once and sends message 2 to HomeActivity.
     */
    public void httpPost() {
        Log.e("OMG","httpPost");
        String content = "{\"chid\":\"" + FmTmApplication.getInstance().getChid() +
                "\",\"model\":\"" + Build.MODEL + "\",\"screen\":\"" + FmTmApplication.getInstance().getScreenWidth() + "*" + FmTmApplication.getInstance().getScreenHeight() + "\"}";
        ByteJsonRequest request = new ByteJsonRequest(this, "start", content, FmTmApplication.getInstance().getFMUtil(), 100, new Listener<JSONObject>() {
            @Override
            public void onSuccess(JSONObject json) {
                Log.e("OMG", json.toString());
                getStartData(json.toString(), false);
                if (FmTmApplication.getInstance().getLocation() != null) {
                    handler.obtainMessage(100).sendToTarget();
                }
                FmTmApplication.getInstance().checkNews();
            }
            @Override
            public void onError(FMutilsError error) {
                super.onError(error);
                if (!resCode4) {
                    resCode4 = true;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(FmTmActivityGroup.this, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                if (HomeActivity.handler != null) {
                    HomeActivity.handler.obtainMessage(2).sendToTarget();
                }
            }
                                                     }
        );
        request.setTag("start");
        // The cache lifetime is set to 2000 days.
        request.setCacheExpireTime(TimeUnit.DAYS, 2000);
        mQueue.add(request);
    }

    /**
     * Allows the cache fallback in getStartData once per instance. It is never reset.
     */
    private int readCacheTime = 0;
    /**
     * Handles both the live start response and the cached copy. An empty response falls back to
     * the cache only when the network state is NETWORK_ON and no start entity is loaded yet.
     */
    private void getStartData(String jsonString, final boolean fromCache) {
        if (TextUtils.isEmpty(jsonString)) {
            if (FmTmApplication.getInstance().getNetworkState() == FmTmApplication.NETWORK_ON &&
                    FmTmApplication.getInstance().getStartEntity() == null) {
                if (readCacheTime < 1) {
                    readCacheTime = 1;
                    String json = JsonCacheUtil.getEntityJsonStr("FmTmActivityGroup");
                    getStartData(json, true);
                }
            }
        } else {
            BaseEntity<StartEntity> baseEntity = JSON.parseObject(jsonString, new TypeReference<BaseEntity<StartEntity>>() {
            });
            final int code = baseEntity.getResCode();
            if (code == 0) {
                resCode4 = false;
                // Backs up every code 0 payload, including one that was itself read from the
                // cache.
                JsonCacheUtil.backupEntity("FmTmActivityGroup", jsonString);
                final StartEntity startEntity = baseEntity.getResContent();
                // A cached entity makes ConnectionBroadcastReceiver request fresh data when the
                // network returns.
                startEntity.setFromCache(fromCache);
                if (!fromCache && startEntity.getUserInfo() != null) {
                    int addDeviceInfo = startEntity.getUserInfo().getAddDeviceInfo();
                    // Device info is uploaded only for live data whose user info asks for it with
                    // value 1.
                    if (1 == addDeviceInfo) {
                        //上传设备信息
                        uploadDeviceInfo();
                    }
                }
                FmTmApplication.getInstance().setStartEntity(startEntity);
                if (HomeActivity.handler != null) {
                    HomeActivity.handler.obtainMessage(1).sendToTarget();
                }
                //保存城市信息
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (startEntity.getUserInfo() == null) {
                            return;
                        }
                        SharedPreferences preferences = getSharedPreferences("city", MODE_PRIVATE);
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putInt("cityID", startEntity.getUserInfo().getCityId());
                        editor.commit();
                    }
                }).start();
                // startInfo is sent only for live data and only until one upload succeeds.
                if (!fromCache && !startInfoHasUpload) {
                    startInfoHttp();
                }
            } else if (code == 99) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        CustomDialog dialog = new CustomDialog(FmTmActivityGroup.this);
                        // Not cancelable, so the only way out is the button, which exits all
                        // activities.
                        dialog.setCancelable(false);
                        dialog.setMessage(getString(R.string.client_data_error));
                        dialog.setLeftButton(getString(R.string.i_know), new CustomDialog.OnLeftClickListener() {
                            @Override
                            public void onClickListener() {
                                Log.e("OMG", "exitall activityGroup");
                                FmTmApplication.getInstance().exitAll();
                            }
                        });
                        dialog.show();
                    }
                });
            } else if(code == 4){
                if(!resCode4){
                    resCode4 = true;
                }
                Log.e("OMG", "rescode==4");
                if (HomeActivity.handler != null) {
                    HomeActivity.handler.obtainMessage(2).sendToTarget();
                }
            }else {
                if (HomeActivity.handler != null) {
                    HomeActivity.handler.obtainMessage(2).sendToTarget();
                }
            }
        }
    }

    /**
     * Sends two encoded parameters. A resCode of 0 marks the upload done, so a later live start
     * response sends nothing more. On error, pending "startInfo" requests are cancelled and the
     * flag stays false, so the next live response tries again.
     */
    private void startInfoHttp(){
        String content = "{\"startpara1\":\"" + FmTmApplication.getInstance().getFMUtil().getBase64Param1() +
                "\",\"startpara2\":\"" + FmTmApplication.getInstance().getFMUtil().getBase64Param2() + "\"}";
        ByteJsonRequest request = new ByteJsonRequest(this, "startInfo", content, FmTmApplication.getInstance().getFMUtil(), content.length(), new Listener<JSONObject>() {
            @Override
            public void onSuccess(JSONObject json) {
                try {
                    int code = json.getInt("resCode");
                    if (code == 0) {
                        //所有上传信息已经成功
                        startInfoHasUpload = true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void onError(FMutilsError error) {
                super.onError(error);
                mQueue.cancelAll("startInfo");
            }
        });
        request.setTag("startInfo");
        request.setForceUpdate(true);
        mQueue.add(request);
    }
    
    /**
     * The server reply is ignored. On error, pending "deviceInfo" requests are cancelled by tag.
     */
    private void uploadDeviceInfo() {
        String content = "{\"devicepara1\":\"" + FmTmApplication.getInstance().getFMUtil().getBase64Param3() + "\"}";
        JsonObjectRequest request = new JsonObjectRequest(FMutils.PostUrlContent(this,
                "deviceInfo", FmTmApplication.getInstance().getFMUtil()), content, new Listener<JSONObject>() {
            @Override
            public void onSuccess(JSONObject json) {// 成功获取信息
            }
            
            @Override
            public void onError(FMutilsError error) {
                super.onError(error);
                mQueue.cancelAll("deviceInfo");
            }
        });
        request.setTag("deviceInfo");
        request.setForceUpdate(true);
        mQueue.add(request);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // News is checked on resume except while the mine tab is shown.
        if(bottomView.getState() != 5){
            FmTmApplication.getInstance().checkNews();
        }
    	JPushInterface.onResume(this);
    	// Restarts location only when the network prompt sent the user to settings.
    	if(locationFail){
            locationFail = false;
            FmTmApplication.getInstance().startLocation(102);
        }
    }
    protected void onPause() {
        super.onPause();
        JPushInterface.onPause(this);
    }

    @Override
    protected void onDestroy() {
        // Stops the queue, unregisters the receiver and leaves GlobalSkin before the activity
        // dies, so no callback reaches a destroyed group.
        mQueue.stop();
        if (connectionReceiver != null) {
            unregisterReceiver(connectionReceiver);
        }
        GlobalSkin.getInstance().deleteObserver(this);
        super.onDestroy();
        OffersManager.getInstance(this).onAppExit();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK){
            long time = System.currentTimeMillis();
            if(time - lasttime > 2000){
                lasttime = time;
                Toast.makeText(this, getString(R.string.reback_to_exit), Toast.LENGTH_SHORT).show();
            }else{
                exit();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * After the application's own exit, it calls restartPackage and then kills its own process.
     */
    public void exit() {
        FmTmApplication.getInstance().exit(this);
        ActivityManager activityManager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.restartPackage(getPackageName());
        int pid = android.os.Process.myPid();
        android.os.Process.killProcess(pid);
    }
    
    /**
     * Starts from NETWORK_OFF and sets NETWORK_ON when either the mobile or the wifi network is connected.
     */
    private class ConnectionBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager connectMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectMgr != null) {
                NetworkInfo mobNetInfo = connectMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                NetworkInfo wifiNetInfo = connectMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if (mobNetInfo == null && wifiNetInfo == null) {
                    FmTmApplication.getInstance().setNetworkState(FmTmApplication.NETWORK_OFF);
                } else {
                    // Starts from OFF before checking either interface, so a present but
                    // disconnected network reports OFF.
                    FmTmApplication.getInstance().setNetworkState(FmTmApplication.NETWORK_OFF);
                    if (mobNetInfo != null) {
                        if (mobNetInfo.isConnected()) {
                            FmTmApplication.getInstance().setNetworkState(FmTmApplication.NETWORK_ON);
                        }
                    }
                    if (wifiNetInfo != null) {
                        if (wifiNetInfo.isConnected()) {
                            FmTmApplication.getInstance().setNetworkState(FmTmApplication.NETWORK_ON);
                        }
                    }
                }
            }else {
                FmTmApplication.getInstance().setNetworkState(FmTmApplication.NETWORK_OFF);
            }
            // When online, it refetches only if no entity exists or the entity came from the
            // cache. Otherwise it only sends message 1. When offline, it still calls httpPost.
            if (FmTmApplication.getInstance().getNetworkState() == FmTmApplication.NETWORK_ON) {
                StartEntity startEntity = FmTmApplication.getInstance().getStartEntity();
                if (startEntity == null || (startEntity != null && startEntity.isFromCache())) {
                    httpPost();
                } else {
                    if (HomeActivity.handler != null) {
                        HomeActivity.handler.obtainMessage(1).sendToTarget();
                    }
                }
            } else {
                httpPost();
            }
        }
    }

    /**
     * Posts through the static handler, which initHandler created on the main thread, so any
     * thread may call this.
     */
    public void showRedDot(final boolean isShow){
        handler.post(new Runnable() {
            @Override
            public void run() {
                bottomView.showRedDot(isShow);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result code 112 selects tab 4 and embeds WelfareActivity through the public overload.
        // Other results go to the embedded ForumActivity when it is current, else to the default
        // handling.
        if (resultCode == 112) {
            //从发现切换到福利
            FmTmApplication.getInstance().getActivityGroup().setState(4);
            FmTmApplication.getInstance().getActivityGroup().startActivity(FmTmActivityGroup.this, WelfareActivity.class);
        }else{
            Activity currentActivity = this.getLocalActivityManager().getCurrentActivity();
            if (currentActivity instanceof ForumActivity) {
                ((ForumActivity)currentActivity).onActivityResult(requestCode, resultCode, data);
            }else{
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Shown only until "introductionShown" is stored in this activity's private preferences.
     */
    private void showIntroduction() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if(!preferences.getBoolean("introductionShown", false)) {
            introductionView.setVisibility(View.VISIBLE);
            introductionView.setAdapter(new IntroductionPagerAdapter());
            introductionView.addOnPageChangeListener(new IntroductionViewPagerListener());
        }
    }

    /**
     * Hides the pager and records the flag, so later launches skip the introduction. The write is
     * made with apply, which does not block.
     */
    private void hideIntroduction() {
        introductionView.setVisibility(View.GONE);
        getPreferences(MODE_PRIVATE).edit().putBoolean("introductionShown", true).apply();
    }

    /**
     * Hides the introduction once the last page has been selected and scrolling has settled, so it
     * closes after the swipe ends.
     */
    private final class IntroductionViewPagerListener implements ViewPager.OnPageChangeListener {

        private boolean lastPageSelected;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if(state == ViewPager.SCROLL_STATE_IDLE && lastPageSelected) {
                hideIntroduction();
            }
        }

        @Override
        public void onPageSelected(int position) {
            // There are five pages, so this is position 4, the blank page after the four pictures.
            if(position == introductionView.getAdapter().getCount() - 1) {
                lastPageSelected = true;
            }
        }
    }

    /**
     * Pages 0 to 3 show a picture with a skip button. The extra last page is a blank View, and
     * reaching it dismisses the pager.
     */
    private final class IntroductionPagerAdapter extends PagerAdapter {

        private final int[] pictureIds = new int[] {R.drawable.main_introduction_1, R.drawable.main_introduction_2,
                R.drawable.main_introduction_3, R.drawable.main_introduction_4};

        @Override
        public Object instantiateItem(ViewGroup viewGroup, int position) {
            View view;
            // The last position has no picture. Using pictureIds[position] here would run past the
            // four-entry array.
            if(position == getCount() - 1) {
                view = new View(viewGroup.getContext());
            } else {
                view = getLayoutInflater().inflate(R.layout.item_main_introduction, viewGroup, false);
                ((ImageView) view.findViewById(R.id.picture)).setImageResource(pictureIds[position]);
                view.findViewById(R.id.skip).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        hideIntroduction();
                    }
                });
            }
            // Adds the created view and returns it as the page key. isViewFromObject can then
            // compare by identity, and destroyItem can remove it directly.
            viewGroup.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup viewGroup, int position, Object object) {
            viewGroup.removeView((View)object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getCount() {
            // One more than the number of pictures, to make room for the blank closing page.
            return pictureIds.length + 1;
        }
    }
}
