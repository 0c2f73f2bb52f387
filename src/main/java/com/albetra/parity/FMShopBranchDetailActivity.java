/*
 * Shows one shop branch. It builds a scrolling list of address, phone, business-hours and transit
 * rows in code from the FMShopListInfoEntity passed as the "data" intent extra, then adds a Baidu
 * map with markers for the user and the store. Tapping the phone row opens a confirmation dialog
 * that dials the number's digits, and tapping the transit row opens a dialog with the full traffic
 * text. When the stored last city contains the server city, transit, driving and walking buttons
 * appear: the chosen mode is held in searchType, and the search button sends a RoutePlanSearch
 * whose listener draws the first route and lists its steps in a dialog. The MapView and the search
 * object are created only in initLayout and are released through the lifecycle callbacks, which
 * null-check them.
 */
package com.albetra.parity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.Mobi.fmutils.toolbox.BitmapLoader;
import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.overlayutil.DrivingRouteOverlay;
import com.baidu.mapapi.overlayutil.TransitRouteOverlay;
import com.baidu.mapapi.overlayutil.WalkingRouteOverlay;
import com.baidu.mapapi.search.core.RouteLine;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.route.DrivingRouteLine;
import com.baidu.mapapi.search.route.DrivingRoutePlanOption;
import com.baidu.mapapi.search.route.DrivingRouteResult;
import com.baidu.mapapi.search.route.OnGetRoutePlanResultListener;
import com.baidu.mapapi.search.route.PlanNode;
import com.baidu.mapapi.search.route.RoutePlanSearch;
import com.baidu.mapapi.search.route.TransitRouteLine;
import com.baidu.mapapi.search.route.TransitRoutePlanOption;
import com.baidu.mapapi.search.route.TransitRouteResult;
import com.baidu.mapapi.search.route.WalkingRouteLine;
import com.baidu.mapapi.search.route.WalkingRoutePlanOption;
import com.baidu.mapapi.search.route.WalkingRouteResult;
import com.albetra.BaseActionBarActivity;
import com.albetra.FmTmApplication;
import com.albetra.R;
import com.albetra.entity.FMShopListInfoEntity;
import com.albetra.view.CustomDialog;
import com.albetra.view.FMBusDialog;
import com.albetra.view.FMToast;

import java.util.ArrayList;
import java.util.List;

/**
 * Sizes are written in dp and multiplied by density wherever they are used. The map, markers and
 * route search exist only when both the user's and the store's coordinates are nonzero, so every
 * later use of mMapView, mBaiduMap or mSearch depends on that path through initLayout.
 */
public class FMShopBranchDetailActivity extends BaseActionBarActivity implements View.OnClickListener {

    /**
     * Read from the intent in onCreate before initLayout runs; the rows, markers, dialogs and
     * title all read from it afterwards.
     */
    private FMShopListInfoEntity data;
    /**
     * Pixels per dp; for example 45 * density gives 135 px on a density of 3.0, and the int casts
     * truncate any fraction.
     */
    private float density = FmTmApplication.getInstance().getFMUtil().getDisplayMetrics().density;
    /**
     * The smaller of the display width and height in pixels, used as the map height; on a 1080 x
     * 1920 display it is 1080, so in portrait the map is as tall as the screen is wide.
     */
    private int shorterSide = FmTmApplication.getInstance().getFMUtil().getDisplayMetrics().widthPixels 
            < FmTmApplication.getInstance().getFMUtil().getDisplayMetrics().heightPixels ? FmTmApplication
                    .getInstance().getFMUtil().getDisplayMetrics().widthPixels : FmTmApplication.getInstance()
                    .getFMUtil().getDisplayMetrics().heightPixels;
    private String storeName = "";
    private LinearLayout main;

    private BitmapLoader loader;

    /**
     * Kinds passed to the row click listener: TEL opens the dial confirmation and TRAFFIC opens
     * the transit text dialog.
     */
    private final static int TEL = 1;
    private final static int TRAFFIC = 2;
    private MapView mMapView;
    private BaiduMap mBaiduMap;
    /**
     * Marker A is the user's location and marker B is the store, both added by initOverlay; the
     * mBaiduMap.clear() before a route search removes them from the map.
     */
    private Marker mMarkerA;
    private Marker mMarkerB;

    // 添加弹出框
    private TextView tip;
    /**
     * Built anew on each marker tap from the marker's title; a tap anywhere else on the map hides
     * it.
     */
    private InfoWindow mInfoWindow;

    /**
     * Both are set together in initLayout, and only after the coordinate checks pass; they are the
     * start and end nodes of every route search.
     */
    private LatLng userPoint;
    private LatLng storePoint;

    /**
     * Captured once, when the activity object is constructed, from the application's location; a
     * value of exactly 0.0 in either is treated as no location and suppresses the map.
     */
    private double longitude = FmTmApplication.getInstance().getLocation().getLongitude();
    private double latitude = FmTmApplication.getInstance().getLocation().getLatitude();

    private LinearLayout bus;
    private LinearLayout car;
    private LinearLayout walk;
    private TextView busIcon;
    private TextView carIcon;
    private TextView walkIcon;

    /**
     * True when the last located city stored in preferences contains the server city name; only
     * then are the route buttons and the RoutePlanSearch created.
     */
    private boolean isSameCity = false;

    private int nodeIndex = -1;
    private RoutePlanSearch mSearch = null;
    /**
     * The first route line of the latest successful result. showRouteDialog reads its steps, so it
     * must be set before that call; searchButtonProcess resets it to null before each new search.
     */
    private RouteLine route = null;

    /**
     * The selected travel mode: 11 is transit, 12 driving and 13 walking. It starts at 11 to match
     * the bus button, changeButton updates it, and searchButtonProcess switches on it.
     */
    private int searchType = 11;

    /**
     * Receives the asynchronous RoutePlanSearch callbacks for all three modes; each handler runs
     * the same steps with its own overlay type, dialog title and icon.
     */
    private OnGetRoutePlanResultListener resultListener = new OnGetRoutePlanResultListener() {

        public void onGetWalkingRouteResult(WalkingRouteResult result) {
            // 获取步行线路规划结果
            if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
                Toast.makeText(FMShopBranchDetailActivity.this, "抱歉，未找到结果", Toast.LENGTH_SHORT).show();
                return;
            }
            if (result.error == SearchResult.ERRORNO.AMBIGUOUS_ROURE_ADDR) {
            } else if (result.error == SearchResult.ERRORNO.NO_ERROR) {
                nodeIndex = -1;
                // Only the first of the returned route lines is kept and drawn.
                route = result.getRouteLines().get(0);
                WalkingRouteOverlay overlay = new MyWalkingRouteOverlay(mBaiduMap);
                // The overlay replaces the marker-tap listener set in initLayout. After a route is
                // drawn, marker taps go to the overlay instead of showing the title popup.
                mBaiduMap.setOnMarkerClickListener(overlay);
                overlay.setData(result.getRouteLines().get(0));
                overlay.addToMap();
                // Zooms the map until the whole route fits, then lists the route's step
                // instructions in a dialog.
                overlay.zoomToSpan();
                showRouteDialog(R.string.route_title_walking, R.drawable.icon_walk);
            }

        }

        public void onGetTransitRouteResult(TransitRouteResult result) {
            // 获取公交换乘路径规划结果
            if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
                Toast.makeText(FMShopBranchDetailActivity.this, "抱歉，未找到结果", Toast.LENGTH_SHORT).show();
                return;
            }
            if (result.error == SearchResult.ERRORNO.AMBIGUOUS_ROURE_ADDR) {
            } else if (result.error == SearchResult.ERRORNO.NO_ERROR) {
                nodeIndex = -1;
                route = result.getRouteLines().get(0);
                TransitRouteOverlay overlay = new MyTransitRouteOverlay(mBaiduMap);
                mBaiduMap.setOnMarkerClickListener(overlay);
                overlay.setData(result.getRouteLines().get(0));
                overlay.addToMap();
                overlay.zoomToSpan();
                showRouteDialog(R.string.route_title_transit, R.drawable.icon_bus);
            }
        }

        public void onGetDrivingRouteResult(DrivingRouteResult result) {
            // 获取驾车线路规划结果
            if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
                Toast.makeText(FMShopBranchDetailActivity.this, "抱歉，未找到结果", Toast.LENGTH_SHORT).show();
                return;
            }
            if (result.error == SearchResult.ERRORNO.AMBIGUOUS_ROURE_ADDR) {
            } else if (result.error == SearchResult.ERRORNO.NO_ERROR) {
                nodeIndex = -1;
                route = result.getRouteLines().get(0);
                DrivingRouteOverlay overlay = new MyDrivingRouteOverlay(mBaiduMap);
                mBaiduMap.setOnMarkerClickListener(overlay);
                overlay.setData(result.getRouteLines().get(0));
                overlay.addToMap();
                overlay.zoomToSpan();
                showRouteDialog(R.string.route_title_driving, R.drawable.icon_taxi);
            }
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The Baidu SDK has to be initialised with the application context before any MapView is
        // inflated, which happens later in initLayout.
        SDKInitializer.initialize(getApplicationContext());

        loader = FmTmApplication.getInstance().getLoader();

        // Registers this activity with the application object.
        FmTmApplication.getInstance().addActivity(this);

        // 判断地址是否为同一个城市
        String serviceCity = FmTmApplication.getInstance().getServerCityName();
        // The "citystate" preferences hold the last located city under "lastcity". When that key
        // is absent, the R.string.beijing text is used, so the comparison below still has a value.
        SharedPreferences preferences = this.getSharedPreferences("citystate", Context.MODE_PRIVATE);
        String lastLocationCity = preferences.getString("lastcity", this.getString(R.string.beijing));

        // Uses contains rather than equals, so a stored city that includes the server city name
        // inside a longer string still counts as the same city. If either value is empty,
        // isSameCity stays false.
        if (!TextUtils.isEmpty(lastLocationCity) && !TextUtils.isEmpty(serviceCity)
                && lastLocationCity.contains(serviceCity)) {
            isSameCity = true;
        }

        // The caller must put a serialized FMShopListInfoEntity under "data"; the shop name is
        // read from it straight away.
        data = (FMShopListInfoEntity) getIntent().getSerializableExtra("data");
        storeName = data.getShopName();

        // The whole screen is built in code: mainLayout holds main, and initLayout fills main with
        // a ScrollView.
        RelativeLayout mainLayout = new RelativeLayout(this);

        main = new LinearLayout(this);
        main.setOrientation(LinearLayout.VERTICAL);
        RelativeLayout relativeLayout = new RelativeLayout(this);
        LinearLayout.LayoutParams relativeParam = new LinearLayout.LayoutParams(
                LayoutParams.FILL_PARENT, (int) (45 * density));
        relativeLayout.setPadding((int) (5 * density), (int) (0 * density), (int) (10 * density),
                (int) (0 * density));

        Button backButton = new Button(this);
        // Id 1 is the value onClick matches to call exit(), so it must stay distinct from the
        // other ids handled there.
        backButton.setId(1);
        backButton.setOnClickListener(this);

        RelativeLayout.LayoutParams btnParam = new RelativeLayout.LayoutParams((int)(56.66*density),
                (int)(33.33*density));
        btnParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        btnParam.addRule(RelativeLayout.CENTER_VERTICAL);


        relativeLayout.addView(backButton,btnParam);

        RelativeLayout.LayoutParams titleParam = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        titleParam.addRule(RelativeLayout.CENTER_IN_PARENT);

        ImageView iv = new ImageView(this);
        RelativeLayout.LayoutParams imgParam = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        imgParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        relativeLayout.addView(iv, imgParam);

        mainLayout.addView(main);
        setContentView(mainLayout);

        // Runs after data is loaded, because every row and the map are built from it.
        initLayout(savedInstanceState);

        // The action bar title is made from the shop name.
        setMiddleView(FmTmApplication.getInstance().getMiddleTextInActionBar(data.getShopName()));
    }

    private void initLayout(Bundle savedInstanceState) {
        ScrollView sv = new ScrollView(this);
        LinearLayout.LayoutParams svParam = new LinearLayout.LayoutParams(
                LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        main.addView(sv, svParam);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        sv.addView(layout, layoutParams);

        TextView action = new TextView(this);
        action.setText("");
        LinearLayout.LayoutParams actionParam = new LinearLayout.LayoutParams(
                LayoutParams.FILL_PARENT, (int) (45 * density));

        // 电话，地址，营业时间，公交信息
        List<String> list = new ArrayList<String>();

        // Each entry is a label resource followed by its value, in the order address, phone,
        // hours, transit, and empty fields are left out. The transit entry holds only its label;
        // the traffic text itself appears later in the dialog.
        String shopAddr = data.getShopAddr();
        if (!TextUtils.isEmpty(shopAddr)) {
            list.add(getString(R.string.FMShopBranchDetailActivity_addr) + shopAddr);
        }

        String shopTel = data.getShopTel();
        if (!TextUtils.isEmpty(shopTel)) {
            list.add(getString(R.string.FMShopBranchDetailActivity_tel) + shopTel);
        }

        String busTime = data.getBusinessTime();
        if (!TextUtils.isEmpty(busTime)) {
            list.add(getString(R.string.FMShopBranchDetailActivity_time) + busTime);
        }

        String traffic = data.getTraffic();
        if (!TextUtils.isEmpty(traffic)) {
            list.add(getString(R.string.FMShopBranchDetailActivity_bus));
        }

        // With no rows, nothing more is added: neither the content block nor the map container nor
        // the map.
        if (list.size() > 0) {
            LinearLayout content = new LinearLayout(this);
            content.setOrientation(LinearLayout.VERTICAL);
            content.setBackgroundColor(Color.WHITE);
            LinearLayout.LayoutParams contentParam = new LinearLayout.LayoutParams(
                    LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
            contentParam.setMargins(0, 0, 0, (int) (10 * density));

            for (int i = 0; i < list.size(); i++) {
                RelativeLayout view = new RelativeLayout(this);

                LinearLayout.LayoutParams detailViewParam = new LinearLayout.LayoutParams(
                        LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);

                final TextView detail = new TextView(this);
                // Id 2 lets the separator line be placed BELOW the text. Each row has its own
                // RelativeLayout, so reusing the same id in every row does not clash.
                detail.setId(2);
                detail.setTextColor(Color.rgb(51, 51, 51));
                detail.setTextSize(14);
                RelativeLayout.LayoutParams infoRels = new RelativeLayout.LayoutParams(
                        LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);

                detail.setPadding((int) (10 * density), (int) (6 * density), (int) (10 * density),
                        (int) (6 * density));
                view.addView(detail, infoRels);

                // A dotted line goes under every row except the last. With 4 rows, rows 0, 1 and 2
                // get one and row 3 does not; a single row gets none.
                boolean needLine = false;
                if (list.size() == 1) {
                    needLine = false;
                } else {
                    if (i == 0) {
                        needLine = true;
                    } else {
                        if (i == list.size() - 1) {
                            needLine = false;
                        } else {
                            needLine = true;
                        }
                    }
                }
                if (needLine) {
                    // 点状线
                    ImageView decoration = new ImageView(this);
                    decoration.setImageResource(R.drawable.line);

                    RelativeLayout.LayoutParams lineParams = new RelativeLayout.LayoutParams(
                            LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
                    lineParams.addRule(RelativeLayout.BELOW, detail.getId());
                    lineParams.setMargins((int) (3 * density), 0, (int) (3 * density), 0);
                    view.addView(decoration, lineParams);
                }

                // The position just after the first FMShopBranchDetailActivity_maohao string in
                // the row, taken as where the value starts. If that string is found at position 3,
                // index is 4; if it is absent, indexOf gives -1, so index is 0.
                final int index = list.get(i).indexOf(getString(R.string.FMShopBranchDetailActivity_maohao)) + 1;

                final String rowText = list.get(i);
                // Both branches set the row's text and add the row to content; the first wraps the
                // text in a SpannableStringBuilder.
                if ((0 <= index) && (index < rowText.length())) {
                    Spannable spStrBuilder = new SpannableStringBuilder(rowText);
                    detail.setText(spStrBuilder);
                    content.addView(view, detailViewParam);
                } else {
                    detail.setText(rowText);
                    content.addView(view, detailViewParam);
                }

                // The phone row colours its value blue, from index to the end, adds right padding
                // for the arrow, and makes the whole row open the dial dialog. For example, a row
                // of length 15 with index 4 has characters 4 through 14 coloured.
                if (rowText.contains(getString(R.string.FMShopBranchDetailActivity_tel))) {
                    // 设置字体颜色
                    SpannableString sp = new SpannableString(detail.getText());
                    sp.setSpan(new ForegroundColorSpan(Color.rgb(51, 189, 245)),
                            index, rowText.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                    detail.setText(sp);

                    detail.setPadding((int) (10 * density), (int) (6 * density), (int) (25 * density),
                            (int) (6 * density));
                    ImageView arrow = new ImageView(this);
                    arrow.setImageResource(R.drawable.right_arrow);

                    RelativeLayout.LayoutParams arrowParams = new RelativeLayout.LayoutParams(
                            LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                    arrowParams.setMargins(0, 0, (int) (15 * density), 0);
                    arrowParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    arrowParams.addRule(RelativeLayout.CENTER_VERTICAL);
                    view.addView(arrow, arrowParams);

                    // The listener gets the raw shop telephone, not the row text with its label.
                    view.setOnClickListener(new onClickListener(TEL, data.getShopTel()));
                }

                // The transit row is finished in a global-layout callback, because the line count
                // and line ends are only known once the TextView has been laid out.
                if (rowText.contains(getString(R.string.FMShopBranchDetailActivity_bus))) {
                    ViewTreeObserver vto = view.getViewTreeObserver();
                    vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            ViewTreeObserver observer = detail.getViewTreeObserver();
                            // The listener removes itself on its first call, so the truncation and
                            // the arrow are added once and not on every later layout pass.
                            observer.removeGlobalOnLayoutListener(this);
                            int lineCount = detail.getLineCount();
                            // 超过五行时截断显示
                            if (lineCount > 5) {
                                // Keeps the text up to the end of the fifth line, drops three more
                                // characters and appends "...". If the fifth line ends at offset
                                // 120, the text becomes characters 0 to 116 followed by "...".
                                int pos = detail.getLayout().getLineEnd(4);
                                CharSequence trimmed = detail.getText().subSequence(0, pos - 3)
                                        + "...";

                                final String str = trimmed + "";
                                if ((0 <= index) && (index < str.length())) {
                                    Spannable spStrBuilder = new SpannableStringBuilder(str);
                                    ForegroundColorSpan fcs = new ForegroundColorSpan(Color.rgb(
                                            255, 138, 0));
                                    // The string concatenation produced plain text without spans,
                                    // so the colour is applied again here: characters 0 up to
                                    // index, the label part, become orange.
                                    spStrBuilder.setSpan(fcs, 0, index,
                                            Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                                    detail.setText(spStrBuilder);
                                } else {
                                    detail.setText(str);
                                }

                            }

                            detail.setPadding((int) (10 * density), (int) (6 * density),
                                    (int) (25 * density), (int) (6 * density));
                            ImageView arrow = new ImageView(FMShopBranchDetailActivity.this);
                            arrow.setImageResource(R.drawable.right_arrow);

                            RelativeLayout.LayoutParams arrowParams = new RelativeLayout.LayoutParams(
                                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                            arrowParams.setMargins(0, 0, (int) (15 * density), 0);
                            arrowParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                            arrowParams.addRule(RelativeLayout.CENTER_VERTICAL);
                            view.addView(arrow, arrowParams);

                            // The listener carries the full traffic text, so the dialog shows it
                            // without truncation.
                            view.setOnClickListener(new onClickListener(TRAFFIC, data.getTraffic()));

                        }
                    });
                }
            }
            layout.addView(content, contentParam);

            RelativeLayout mapLayout = new RelativeLayout(this);
            LinearLayout.LayoutParams mapRelParam = new LinearLayout.LayoutParams(
                    LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
            layout.addView(mapLayout, mapRelParam);

            // If the user location or the store coordinates are zero, the method stops after
            // adding the empty map container, and mMapView, mBaiduMap and mSearch stay null.
            if (longitude == 0.0 || latitude == 0.0) {
                return;
            }

            if (data.getLongitude() == 0.0 || data.getLatitude() == 0.0) {
                return;
            }

            userPoint = new LatLng(latitude, longitude);
            storePoint = new LatLng(data.getLatitude(), data.getLongitude());

            // 百度地图
            View mapView = View.inflate(this, R.layout.mapview, null);
            mMapView = (MapView) mapView.findViewById(R.id.bmapView);

            // The height is the shorter screen side.
            RelativeLayout.LayoutParams mapViewParam = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, shorterSide);
            mapViewParam.setMargins(0, (int) (5 * density), 0, 0);

            mapLayout.addView(mapView, mapViewParam);

            mBaiduMap = mMapView.getMap();

            // Tapping a marker shows a popup with its title, either the user-location text or the
            // shop name, at the marker's position. Returning true marks the tap as handled.
            mBaiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(final Marker marker) {

                    tip = (TextView) getLayoutInflater().inflate(R.layout.custom_tip, null);
                    tip.setText(marker.getTitle());
                    LatLng position = marker.getPosition();
                    mInfoWindow = new InfoWindow(tip, position, -47);
                    mBaiduMap.showInfoWindow(mInfoWindow);

                    return true;
                }
            });

            mBaiduMap.setOnMapClickListener(new BaiduMap.OnMapClickListener() {

                @Override
                public boolean onMapPoiClick(MapPoi poi) {
                    // Returning false leaves POI taps unhandled here.
                    return false;
                }

                @Override
                public void onMapClick(LatLng point) {
                    mBaiduMap.hideInfoWindow();
                }
            });

            // The markers are added and the map is centred on the user before the route bar is
            // considered.
            initOverlay();

            // 判断是否是同一个城市
            if (isSameCity) {
                // The route bar is added to mapLayout after the map, so as a later child of the
                // RelativeLayout it draws on top of the map's upper edge.
                LinearLayout buttons = (LinearLayout) LayoutInflater.from(this).inflate(
                        R.layout.bus_layout, null);

                RelativeLayout.LayoutParams buttonsParams = new RelativeLayout.LayoutParams(
                        LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
                buttonsParams.setMargins(0, (int) (5 * density), 0, 0);
                bus = (LinearLayout) buttons.findViewById(R.id.bus);
                car = (LinearLayout) buttons.findViewById(R.id.car);
                walk = (LinearLayout) buttons.findViewById(R.id.walk);
                ImageButton searchBtn = (ImageButton) buttons.findViewById(R.id.search);

                busIcon = (TextView) buttons.findViewById(R.id.busIcon);
                carIcon = (TextView) buttons.findViewById(R.id.carIcon);
                walkIcon = (TextView) buttons.findViewById(R.id.walkIcon);

                bus.setOnClickListener(this);
                car.setOnClickListener(this);
                walk.setOnClickListener(this);
                searchBtn.setOnClickListener(this);

                mapLayout.addView(buttons, buttonsParams);

                // The search object and its listener are created only here. The search button
                // exists only in this layout, so a click on it always finds mSearch set.
                mSearch = RoutePlanSearch.newInstance();
                mSearch.setOnGetRoutePlanResultListener(resultListener);

            }
        }
    }

    /**
     * Clears the map, adds marker A at the user and marker B at the store with their titles, then
     * moves the map centre to the user without changing the zoom.
     */
    private void initOverlay() {

        BitmapDescriptor current = BitmapDescriptorFactory
                .fromResource(R.drawable.icon_marka);
        BitmapDescriptor dest = BitmapDescriptorFactory
                .fromResource(R.drawable.icon_markb);

        OverlayOptions ooMYLocation = new MarkerOptions().position(userPoint).icon(current)
                .title(getString(R.string.you_location));
        OverlayOptions ooStoreLocation = new MarkerOptions().position(storePoint).icon(dest)
                .title(data.getShopName());

        mBaiduMap.clear();
        mMarkerA = (Marker) mBaiduMap.addOverlay(ooMYLocation);
        mMarkerB = (Marker) mBaiduMap.addOverlay(ooStoreLocation);
        MapStatusUpdate update = MapStatusUpdateFactory.newLatLng(userPoint);
        mBaiduMap.setMapStatus(update);
    }

    /**
     * First resets all three buttons to grey text and plain icons, then highlights the chosen one
     * in blue with its pressed icon and records its mode. Any id other than bus or car selects
     * walking.
     */
    private void changeButton(int id) {
        busIcon.setTextColor(0xff666666);
        busIcon.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_bus, 0, 0, 0);
        carIcon.setTextColor(0xff666666);
        carIcon.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_taxi, 0, 0, 0);
        walkIcon.setTextColor(0xff666666);
        walkIcon.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_walk, 0, 0, 0);

        if (id == R.id.bus) {
            searchType = 11;
            busIcon.setTextColor(0xff33bdf5);
            busIcon.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_bus_pre, 0, 0, 0);
        } else if (id == R.id.car) {
            searchType = 12;
            carIcon.setTextColor(0xff33bdf5);
            carIcon.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_taxi_pre, 0, 0, 0);
        } else {
            searchType = 13;
            walkIcon.setTextColor(0xff33bdf5);
            walkIcon.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_walk_pre, 0, 0, 0);
        }
    }

    @Override
    public void onClick(View v) {
        // Id 1 is the back button created in onCreate; the route ids reach this method only when
        // the route bar was inflated.
        int id = v.getId();
        switch (id) {
        case 1:
            exit();
            break;
        case R.id.bus:
            changeButton(R.id.bus);
            break;
        case R.id.car:
            changeButton(R.id.car);
            break;
        case R.id.walk:
            changeButton(R.id.walk);
            break;
        case R.id.search:
            searchButtonProcess();
            break;
        default:
            break;
        }
    }

    /**
     * Does nothing when the location has no city name. Otherwise it drops the previous route and
     * clears the markers, then starts an asynchronous search from userPoint to storePoint whose
     * result arrives in resultListener. Only the transit search takes the city; driving and
     * walking send just the two nodes.
     */
    private void searchButtonProcess() {
        String city = FmTmApplication.getInstance().getLocation().getCity();
        if (!TextUtils.isEmpty(city)) {
            route = null;

            mBaiduMap.clear();
            // 处理搜索按钮响应
            PlanNode stNode = PlanNode.withLocation(userPoint);
            PlanNode enNode = PlanNode.withLocation(storePoint);
            switch (searchType) {
            case 11:
                mSearch.transitSearch(new TransitRoutePlanOption().from(stNode).city(city)
                        .to(enNode));
                break;
            case 12:
                mSearch.drivingSearch(new DrivingRoutePlanOption().from(stNode).to(enNode));
                break;
            case 13:
                mSearch.walkingSearch(new WalkingRoutePlanOption().from(stNode).to(enNode));
                break;
            default:
                break;
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key calls exit() and consumes the event, so the default back handling does not
        // also run.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exit();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onDestroy() {
        // The map and the search are released only if initLayout created them; mSearch is set to
        // null after destroy.
        super.onDestroy();
        // 在activity执行onDestroy时执行mMapView.onDestroy()，实现地图生命周期管理
        if (mMapView != null) {
            mMapView.onDestroy();
        }
        if (mSearch != null) {
            mSearch.destroy();
            mSearch = null;
        }
    }

    @Override
    protected void onPause() {
        // 在activity执行onPause时执行mMapView. onPause ()，实现地图生命周期管理
        if (mMapView != null) {
            // Forwards the pause to the MapView when one exists.
            mMapView.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        if (mMapView != null) {
            // Forwards the resume to the MapView when one exists.
            mMapView.onResume();
        }
        // 在activity执行onResume时执行mMapView. onResume ()，实现地图生命周期管理
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar home button behaves like the back key.
        switch (item.getItemId()) {
        case android.R.id.home:
            exit();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Click handler for a row. from selects the action and text carries the value, either the
     * phone number or the traffic text. Its own TEL and TRAFFIC hold the same 1 and 2 as the outer
     * constants.
     */
    class onClickListener implements View.OnClickListener {

        private int from;
        private String text;
        private int TEL = 1;
        private int TRAFFIC = 2;

        public onClickListener(int from, String text) {
            this.from = from;
            this.text = text;
        }

        @Override
        public void onClick(View v) {
            if (from == TEL) {
                // 拨打电话

                CustomDialog dialog = new CustomDialog(FMShopBranchDetailActivity.this);
                // The prompt shows the shop telephone as stored, while the digits actually dialled
                // are taken from text.
                dialog.setMessage(
                        getString(R.string.FMShopDetailActivity_tel_tip) + data.getShopTel() + "?");
                dialog.setLeftButton(getString(R.string.ok),
                        new CustomDialog.OnLeftClickListener() {

                            @Override
                            public void onClickListener() {
                                // Keeps only the characters 0 to 9, examined one at a time; for
                                // example "010-1234 5678" becomes "01012345678". Both substring
                                // branches take the single character at position i.
                                String phone = text;
                                // 将获取的tel的文字数字的提取出来，
                                String numbers = "";
                                for (int i = 0; i < phone.length(); i++) {

                                    String number = "";
                                    if ((i + 1) < phone.length()) {
                                        number = phone.substring(i, i + 1);

                                    } else {
                                        number = phone.substring(i);
                                    }

                                    if ("0123456789".contains(number)) {
                                        numbers += number;

                                    }
                                }
                                if (!TextUtils.isEmpty(numbers)) {
                                    try {
                                        // ACTION_DIAL opens the dialer with the number filled in
                                        // rather than placing the call. If no activity accepts the
                                        // intent, the exception is caught and a toast says calls
                                        // are not supported.
                                        Uri telUri = Uri.parse("tel:" + numbers);
                                        Intent dialIntent = new Intent(Intent.ACTION_DIAL, telUri);
                                        startActivity(dialIntent);
                                    } catch (Exception e) {
                                        FMToast.makeText(FMShopBranchDetailActivity.this,
                                                getString(R.string.FMShopBranchDetailActivity_nonsupport_tel),
                                                Toast.LENGTH_SHORT).show();
                                    }
                                }

                            }
                        });
                // The cancel button has no listener.
                dialog.setRightButton(getString(R.string.cancel), null);
                dialog.show();
            } else if (from == TRAFFIC) {
                // 公交详情
                new FMBusDialog(FMShopBranchDetailActivity.this, getString(R.string.FMShopBranchDetailActivity_busdetail), text, R.drawable.icon_bus)
                        .show();
            }
        }

    }

    // 定制RouteOverly
    private class MyDrivingRouteOverlay extends DrivingRouteOverlay {

        /**
         * Draws a driving route with the shared start and end icons; the base overlay draws the
         * line and its nodes.
         */
        public MyDrivingRouteOverlay(BaiduMap baiduMap) {
            super(baiduMap);
        }

        @Override
        public BitmapDescriptor getStartMarker() {
            return BitmapDescriptorFactory.fromResource(R.drawable.icon_st);
        }

        @Override
        public BitmapDescriptor getTerminalMarker() {
            return BitmapDescriptorFactory.fromResource(R.drawable.icon_en);
        }

    }

    private class MyTransitRouteOverlay extends TransitRouteOverlay {

        /**
         * Transit overlay with the same start and end icons as the other two modes.
         */
        public MyTransitRouteOverlay(BaiduMap baiduMap) {
            super(baiduMap);
        }

        @Override
        public BitmapDescriptor getStartMarker() {
            return BitmapDescriptorFactory.fromResource(R.drawable.icon_st);
        }

        @Override
        public BitmapDescriptor getTerminalMarker() {
            return BitmapDescriptorFactory.fromResource(R.drawable.icon_en);
        }
    }

    private class MyWalkingRouteOverlay extends WalkingRouteOverlay {

        public MyWalkingRouteOverlay(BaiduMap baiduMap) {
            // Walking overlay with the same start and end icons as the other two modes.
            super(baiduMap);
        }

        @Override
        public BitmapDescriptor getStartMarker() {
            return BitmapDescriptorFactory.fromResource(R.drawable.icon_st);
        }

        @Override
        public BitmapDescriptor getTerminalMarker() {
            return BitmapDescriptorFactory.fromResource(R.drawable.icon_en);
        }
    }

    @Override
    public void changeSkin() {

    }
    
    /**
     * Builds the dialog text from the steps of route, reading each step's instructions through its
     * concrete driving, walking or transit type and putting a blank line between steps. Three
     * steps give the first, two newlines, the second, two newlines, the third. The result handlers
     * set route just before calling this.
     */
    private void showRouteDialog(int title, int icon) {
        StringBuilder info = new StringBuilder();
        
        for (int i = 0; i < route.getAllStep().size(); ++i) {
            String desc = null;
            Object step = route.getAllStep().get(i);
            if (step instanceof DrivingRouteLine.DrivingStep) {
                desc = ((DrivingRouteLine.DrivingStep) step).getInstructions();
            } else if (step instanceof WalkingRouteLine.WalkingStep) {
                desc = ((WalkingRouteLine.WalkingStep) step).getInstructions();
            } else if (step instanceof TransitRouteLine.TransitStep) {
                desc = ((TransitRouteLine.TransitStep) step).getInstructions();
            }

            info.append(desc);
            if (i < route.getAllStep().size() - 1) {
                info.append("\n\n");
            }
        }
        
        // Reuses FMBusDialog, with the mode's title and icon.
        new FMBusDialog(this, getString(title), info.toString(), icon).show();
    }
}
