/*
 * Builds and runs the scan home screen. It inflates one of two layouts by screen width, then
 * onActivityCreated sizes the header, area bar and scanner icon from density and screen height,
 * wires clicks, and fills the point counter and hint from the application's scan info. Clicks go
 * through onClick to other activities, to dialogs, or to a calendar request queued on the shared
 * request manager. onResume starts a 3-second repeating timer, an optional refresh timer and a
 * request, and onPause cancels both timers; isTaskScheduled reports whether the refresh timer is
 * active.
 */
package com.albetra.feimaor;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.Mobi.fmutils.RequestManager;
import com.android.Mobi.fmutils.RequestUrlBuilder;
import com.android.Mobi.fmutils.http.HttpRequest;
import com.android.Mobi.fmutils.resource.ApiRequest;
import com.albetra.feimaor.model.CityItem;
import com.albetra.feimaor.code.FMCreateTwoDimensionCodeActivity;
import com.albetra.feimaor.compare.FMCaptureActivity;
import com.albetra.feimaor.compare.FMWebviewActivity;
import com.albetra.feimaor.plan.FMShoppingPlanActivity;
import com.albetra.feimaor.sale.FMDMCollectActivity;
import com.albetra.feimaor.sale.FMLocalDMActivity;
import com.albetra.feimaor.search.FMSearchActivity;
import com.albetra.feimaor.view.CityDialog;
import com.albetra.feimaor.view.DialogButtonListener;
import com.albetra.feimaor.view.LoadingDialog;
import com.albetra.feimaor.view.MessageDialog;
import com.albetra.feimaor.view.TrapezoidImageButton;
import com.albetra.feimaor.welfare.FMWelfareAreaActivity;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as its own click listener: every clickable view set up in onActivityCreated and
 * layoutCityBar registers this fragment, and onClick dispatches on the view id.
 */
public class FMScan_Fragment_app1 extends Fragment implements View.OnClickListener {

    private View rootView;
    private ApiRequest apiRequest;
    /**
     * Both onResume and onPause act on this only when it is non-null.
     */
    AnimationDrawable animationDrawable;

    ImageView scanTopBg;
    ImageView scanCameraBtn;
    ImageView scanBg;
    ImageView scanLineView;
    TextView dmPointText;
    TextView dmHintText;
    Button searchButton;
    LoadingDialog loadingDialog;
    private TextView areaLinkText;
    private LinearLayout areaBar;
    private ImageView starImage;
    private ImageView scanButton;
    private RelativeLayout swingLayout;
    private TextView areaTitleText;
    private TextView areaPriceText;
    private CityDialog cityDialog;
    private DisplayMetrics displayMetrics;
    private float density;
    private int screenWidth;
    private int screenHeight;
    /**
     * Icon and timer state; timerCount and timerFirstRun are reset on every onResume before the
     * switch timer is created.
     */
    boolean iconEnlarged = false;
    int timerCount = 0;
    boolean timerFirstRun = true;
    /**
     * Pixel sizes set in the constructor from 40dp and 52dp, e.g. density 2 gives 80 and 104.
     */
    int iconSmallSize;
    int iconLargeSize;
    int iconCurrentSize;
    int animationStep;
    int taskCount;
    /**
     * switchTimer runs the periodic task and refreshTimer runs the refresh task; each is cancelled
     * and set to null in onPause, and a new one is created on resume.
     */
    private Timer switchTimer;
    private Timer refreshTimer;
    private int contentHeight;
    /**
     * Static and shared, so it points at the most recent instance whose onActivityCreated passed
     * its early checks, and it stays null until one does.
     */
    public static Handler handler = null;
    /**
     * True only while refreshTimer holds a scheduled RefreshTask; set and cleared together with
     * that timer.
     */
    private boolean taskScheduled = false;

    public FMScan_Fragment_app1() {
        // Display metrics come from the application's resources at construction, so the sizes
        // below reflect the display as it was when the fragment was created.
        apiRequest = FeimaorApplication.getInstance().getApiRequest();
        displayMetrics = FeimaorApplication.getInstance().getAppResources().getDisplayMetrics();
        density = displayMetrics.density;
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;
        // Worked example: at density 1.5 the small icon is 60 px and the large one is 78 px; the
        // icon starts small.
        iconSmallSize = (int) (40 * density);
        iconLargeSize = (int) (52 * density);
        iconCurrentSize = iconSmallSize;
        animationStep = 0;
        taskCount = 0;
        // Copied once from FMScanActivity's static field, so that field has to be set before this
        // fragment is constructed; otherwise this reference stays null for the fragment's
        // lifetime.
        requestManager = FMScanActivity.requestManager;
    }

    RequestManager requestManager;

    /**
     * Widths below 720 px use the app2 layout and others use app1, e.g. 480 gives app2 and 720
     * gives app1. Both layouts need every id looked up in onActivityCreated.
     */
    public View onCreateView(LayoutInflater layoutinflater, ViewGroup viewgroup, Bundle bundle) {
        if (screenWidth < 720) {
            rootView = layoutinflater.inflate(R.layout.fm_scan_fragment_app2, viewgroup, false);
        } else {
            rootView = layoutinflater.inflate(R.layout.fm_scan_fragment_app1, viewgroup, false);
        }
        return rootView;
    }

    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        // Copied first because layoutCityBar, called below, derives some margins from
        // contentHeight.
        contentHeight = FMScanActivity.contentHeight;
        // These two views are looked up before the early returns, so they are set even when the
        // rest of setup is skipped.
        scanLineView = (ImageView) rootView.findViewById(R.id.scan_view);
        scanButton = (ImageView) rootView.findViewById(R.id.scan_btn);
        // When either check fails, the views, listeners, handler and texts below are never set up
        // for this instance.
        if (getActivity() == null) {
            return;
        }
        if (FMScanActivity.isReady == false) {
            return;
        }
        handler = new ScanFragmentHandler(this);
        scanTopBg = (ImageView) rootView.findViewById(R.id.scan_top_bg);
        scanCameraBtn = (ImageView) rootView.findViewById(R.id.scan_camera_btn);
        scanBg = (ImageView) rootView.findViewById(R.id.scan_bg);
        // The background is still assigned below, but the view stays hidden.
        scanBg.setVisibility(View.GONE);
        swingLayout = (RelativeLayout) rootView.findViewById(R.id.top_swing_view);
        swingLayout.clearAnimation();
        RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params1.addRule(RelativeLayout.CENTER_HORIZONTAL);
        scanBg.setBackgroundDrawable(new BitmapDrawable(apiRequest.getBitmap(R.drawable.scan_bg)));

        // Top margin for the header by screen height, e.g. height 800 at density 2 gives 30 px and
        // height 320 gives 2dp.
        int i;
        if (screenHeight <= 320) {
            i = (int) (2 * density);
        } else if (screenHeight <= 480) {
            i = (int) (5 * density);
        } else {
            i = (int) (15 * density);
        }
        params1.setMargins(0, i, 0, 0);
        swingLayout.setLayoutParams(params1);
        areaBar = (LinearLayout) rootView.findViewById(R.id.area_bar);
        layoutCityBar();
        areaTitleText = (TextView) rootView.findViewById(R.id.area_bar_title);
        starImage = (ImageView) rootView.findViewById(R.id.area_bar_star);
        areaPriceText = (TextView) rootView.findViewById(R.id.area_bar_price);
        RelativeLayout relativelayout = (RelativeLayout) rootView.findViewById(R.id.area_line_layout);
        int k;
        int l;
        // k is the height of the area line layout and l is the side of the square scanner icon; at
        // width 720 and density 2 they come to 510 and 490 px.
        if (screenWidth >= 720) {
            k = (int) (255.33 * density);
            l = (int) (245.33 * density);
        } else {
            k = (int) (222.33 * density);
            l = (int) (213.33 * density);
        }
        RelativeLayout.LayoutParams layoutparams4 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, k);
        layoutparams4.addRule(RelativeLayout.CENTER_HORIZONTAL);
        layoutparams4.addRule(RelativeLayout.BELOW, R.id.area_bar);
        // Effective margins: heights up to 480 get -10dp, which pulls the layout up under the area
        // bar; exactly 800 gets 0; other heights of 720 or more get 4dp; the rest get 7dp. At
        // height 1280 and density 2 that is 8 px.
        if (screenHeight <= 480) {
            i = (int) (-10 * density);
            layoutparams4.setMargins(0, i, 0, 0);
        } else if (screenHeight <= 480) {
            i = (int) (0 * density);
            layoutparams4.setMargins(0, i, 0, 0);
        } else if (screenHeight == 800) {
            i = (int) (0 * density);
            layoutparams4.setMargins(0, i, 0, 0);
        } else if (screenHeight >= 720) {
            i = (int) (4 * density);
            layoutparams4.setMargins(0, i, 0, 0);
        } else {

            i = (int) (7 * density);
            layoutparams4.setMargins(0, i, 0, 0);
        }
        RelativeLayout relativelayout1 = (RelativeLayout) rootView.findViewById(R.id.scanner_icon);
        // Square l by l, centred and pinned to the bottom of its parent.
        RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(l, l);
        params2.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        relativelayout1.setLayoutParams(params2);
        dmPointText = (TextView) rootView.findViewById(R.id.scan_btn_dm_point);
        relativelayout.setLayoutParams(layoutparams4);
        RelativeLayout relativelayout2 = (RelativeLayout) rootView.findViewById(R.id.scan_create_2_dbar_layout);
        RelativeLayout relativelayout3 = (RelativeLayout) rootView.findViewById(R.id.tomain_textlayout);
        RelativeLayout relativelayout4 = (RelativeLayout) rootView.findViewById(R.id.scan_water_dbar_layout);
        RelativeLayout relativelayout5 = (RelativeLayout) rootView.findViewById(R.id.scan_shopping_dbar_layout);
        // Same id as scanButton, so this is the same view, cast to the custom button type to
        // register the click listener.
        TrapezoidImageButton trapezoidimagebutton = (TrapezoidImageButton) rootView.findViewById(R.id.scan_btn);
        scanLineView = (ImageView) rootView.findViewById(R.id.scan_view);
        scanLineView.setImageResource(R.drawable.scan_line);
        searchButton = (Button) rootView.findViewById(R.id.top_serch);
        searchButton.setTextColor(Color.rgb(102, 102, 102));
        searchButton.clearAnimation();
        relativelayout2.setOnClickListener(this);
        relativelayout3.setOnClickListener(this);
        relativelayout4.setOnClickListener(this);
        relativelayout5.setOnClickListener(this);
        trapezoidimagebutton.setOnClickListener(this);
        searchButton.setOnClickListener(this);
        areaBar.setOnClickListener(this);

        dmHintText = (TextView) rootView.findViewById(2131165580);
        // Default hint; the scan-info branch below may replace it.
        dmHintText.setText(getString(R.string.scan_colloct_get_new_dm));
        // For login state 213 the counter is hidden and the alert style is applied, and the rest
        // of setup, including the scan-info texts and the city label, is skipped.
        if (FeimaorApplication.getInstance().getLoginState() == 213) {
            if (getActivity() == null) {
                return;
            }
            getActivity().getSharedPreferences("settings", 0).getString("curCity", getString(R.string.city_qingdao));
            dmPointText.setVisibility(View.GONE);
            applyAlertStyle();
            return;
        }
        if (FeimaorApplication.getInstance().hasScanInfo()) {
            if (FeimaorApplication.getInstance().getScanInfo() != null) {
                // The items list needs at least one entry here, since get(0) throws on an empty
                // list; cityTextView is a static on FMScanActivity and must already exist.
                String s1 = FeimaorApplication.getInstance().getScanInfo().getCity().getName();
                ((CityItem) FeimaorApplication.getInstance().getScanInfo().getItems().get(0)).getTitle();
                int l2 = FeimaorApplication.getInstance().getScanInfo().getDmCount();
                int l1 = FeimaorApplication.getInstance().getScanInfo().getCollectCount();
                FMScanActivity.cityTextView.setText(s1);
                // The collect count takes priority over the DM count: collect 3 and DM 10 show "3"
                // with the till-now hint, while collect 0 and DM 0 hide the counter.
                if (l1 > 0) {
                    dmPointText.setVisibility(View.VISIBLE);
                    dmPointText.setText(new StringBuilder(String.valueOf(l1)).toString());
                    dmHintText.setText(getString(R.string.scan_colloct_get_new_dm_till_now));
                } else {
                    if (l2 == 0) {
                        dmPointText.setVisibility(View.GONE);
                    } else {
                        dmPointText.setVisibility(View.VISIBLE);
                        dmPointText.setText(new StringBuilder(String.valueOf(l2)).toString());
                    }
                    dmHintText.setText(getString(2131230912));
                }
                String s = getActivity().getString(2131230792);
                // The area bar texts are refreshed only when the application's current city equals
                // that string resource.
                if (FeimaorApplication.getInstance().getCurrentCity().equals(s)) {
                    updateCityInfo();
                }

            }
        } else if (getActivity() != null) {
            // Without scan info the city label comes from the "settings" preferences key
            // "curCity", falling back to the city_qingdao string.
            String s = getActivity().getSharedPreferences("settings", 0).getString("curCity", getString(R.string.city_qingdao));
            FMScanActivity.cityTextView.setText(s);
        }

        // Applied after the counter is set, so state 212 keeps the counter and hint chosen above.
        if (FeimaorApplication.getInstance().getLoginState() == 212) {
            applyAlertStyle();
        }
    }

    // Scales the icon up (enlarge) or back down between the small and large icon sizes
    static void scaleIcon(FMScan_Fragment_app1 fragment, ImageView view, boolean enlarge) {
        view.clearAnimation();
        float scale;
        if (enlarge) {
            // The ratio keeps the pivot at the view's centre; with 104 and 80 px, enlarging scales
            // by 1.3 and shrinking by about 0.769.
            scale = (float) fragment.iconLargeSize / fragment.iconSmallSize;
        } else {
            scale = (float) fragment.iconSmallSize / fragment.iconLargeSize;
        }
        AnimationSet set = new AnimationSet(true);
        ScaleAnimation animation = new ScaleAnimation(1.0F, scale, 1.0F, scale, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
        animation.setDuration(200);
        set.addAnimation(animation);
        set.setRepeatCount(1);
        set.setInterpolator(new LinearInterpolator());
        view.startAnimation(set);
        // The listener is given the fragment, the direction and the view.
        set.setAnimationListener(new IconScaleListener(fragment, enlarge, view));
    }

    /**
     * Shows the cached calendar text under the first item's title; it needs scan info with at
     * least one item and does nothing without scan info.
     */
    final void showMessageDialog() {

        if (FeimaorApplication.getInstance().getScanInfo() != null) {
            String s = FeimaorApplication.getInstance().getCalendarText();
            String s1 = ((CityItem) FeimaorApplication.getInstance().getScanInfo().getItems().get(0)).getTitle();
            // A new dialog is created only when none exists or the last one is closed, so repeated
            // taps while it is open don't stack dialogs.
            if (cityDialog == null || cityDialog.isShowing() == false) {
                cityDialog = new CityDialog(getActivity());
                cityDialog.setTitleText(s1);
                cityDialog.setMessageText(s);
                cityDialog.setButtonText(getString(R.string.scan_dialog_ok));
                cityDialog.show();
            }
        }
    }

    /**
     * Places the link text and the area bar under the header. The bar defaults to 140 by 50dp, and
     * the link text shows only when scan info has non-empty link text; without scan info the
     * no-link branch is used.
     */
    final void layoutCityBar() {
        int i;
        int j;
        int c = (int) (140 * density);
        int d = (int) (50 * density);
        boolean isShow = false;
        int j1 = screenHeight;
        areaBar = (LinearLayout) rootView.findViewById(R.id.area_bar);
        areaLinkText = (TextView) rootView.findViewById(R.id.area_bar_link);
        if (FeimaorApplication.getInstance().getScanInfo() != null) {
            String s = FeimaorApplication.getInstance().getScanInfo().getLinkText();

            if (!TextUtils.isEmpty(s)) {
                isShow = true;
                if (j1 <= 320) {
                    areaBar.setVisibility(View.GONE);
                }
                if (!TextUtils.isEmpty(FeimaorApplication.getInstance().getScanInfo().getLinkUrl())) {
                    // ">>" and the click handler are added only when a link URL is present, and
                    // onClick opens that URL.
                    areaLinkText.setText((new StringBuilder(String.valueOf(s))).append(">>").toString());
                    areaLinkText.setOnClickListener(this);
                } else {
                    areaLinkText.setText(s);
                }
            } else
            // 判断有没有效
            {
                isShow = false;
                if (j1 <= 320) {
                    areaLinkText.setVisibility(View.GONE);
                }
            }
        }

        if (isShow) {
            //有效
            if (j1 <= 320) {
                i = (int) (2 * density);
            } else if (j1 == 480) {
                i = 4;
            } else if (j1 == 800) {
                i = 5;
            } else if (j1 == 854) {
                i = 15;
            } else if (j1 == 960) {
                i = 38;
            } else if (j1 == 1280) {
                i = (int) ((float) (contentHeight / 9) - (9 * density));
                c = (int) (153.33 * density);
                d = (int) (45.33 * density);
            } else if (j1 > 1280) {
                i = (int) ((float) (contentHeight / 9) - (10 * density));
                c = (int) (153.33 * density);
                d = (int) (45.33 * density);
            } else {
                i = contentHeight / 7;
            }
            // The bar sits below the link text and the link text below the header, both with the
            // same top margin i.
            RelativeLayout.LayoutParams rl2 = new RelativeLayout.LayoutParams(c, d);
            rl2.addRule(RelativeLayout.CENTER_HORIZONTAL);
            rl2.addRule(RelativeLayout.BELOW, R.id.area_bar_link);
            rl2.setMargins(0, i, 0, 0);
            RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            rl.addRule(RelativeLayout.BELOW, R.id.top_swing_view);
            rl.setMargins(0, i, 0, 0);
            areaLinkText.setLayoutParams(rl);
            areaLinkText.setVisibility(View.VISIBLE);

            areaBar.setLayoutParams(rl2);
            // At heights of 320 or less, only the link text stays visible.
            if (j1 <= 320) {
                areaBar.setVisibility(View.GONE);
            }

        } else {
            //无效
            if (j1 <= 320) {
                j = (int) (2 * density);
            } else if (j1 == 480) {
                j = 18;
            } else if (j1 == 800) {
                j = 15;
            } else if (j1 == 854) {
                j = 40;
            } else if (j1 == 960) {
                j = 90;
            } else if (j1 == 1280) {
                j = (int) ((float) (contentHeight / 9) + (30 * density));
                c = (int) (153.33 * density);
                d = (int) (45.33 * density);
            } else if (j1 > 1280) {
                j = (int) ((float) (contentHeight / 9) + (30 * density));
                c = (int) (153.33 * density);
                d = (int) (45.33 * density);
            } else {
                j = contentHeight / 7;
            }
            areaLinkText.setVisibility(View.GONE);
            RelativeLayout.LayoutParams rl2 = new RelativeLayout.LayoutParams(c, d);
            rl2.addRule(RelativeLayout.CENTER_HORIZONTAL);
            rl2.addRule(RelativeLayout.BELOW, R.id.top_swing_view);
            rl2.setMargins(0, j, 0, 0);
            areaBar.setLayoutParams(rl2);

        }
    }

    /**
     * Grey background, red price text with the set-star string and the arrow icon. It needs the
     * area bar views already looked up, which onActivityCreated does before calling it.
     */
    final void applyAlertStyle() {

        areaBar.setBackgroundResource(R.drawable.point_bg_grey);
        areaTitleText.setTextColor(Color.rgb(51, 51, 51));
        starImage.setVisibility(View.VISIBLE);
        areaPriceText.setTextColor(Color.rgb(255, 0, 0));
        starImage.setImageResource(R.drawable.scan_arrow);
        areaPriceText.setText(getString(R.string.scan_colloct_set_star));

        // Login state 212 gets the shopping-plan title, and every other state gets the collect
        // title.
        if (FeimaorApplication.getInstance().getLoginState() == 212) {
            areaTitleText.setText(getString(R.string.shopping_plan_set_reminders));
        } else {
            areaTitleText.setText(getString(R.string.scan_colloct_set_reminders));
        }
        // On short screens the bar replaces the link text so the prompt stays visible.
        if (screenHeight <= 320) {
            areaLinkText.setVisibility(View.GONE);
            areaBar.setVisibility(View.VISIBLE);
        }
    }

    final void updateCityInfo() {
        // Index 0 is Monday through index 6 for Sunday, matched to the first item's weekday.
        int ai[] = {R.string.city_scan_mon, R.string.city_scan_tue, R.string.city_scan_wed, R.string.city_scan_thu, R.string.city_scan_fri, R.string.city_scan_sat, R.string.city_scan_sun};
        int index = 0;
        int status = 0;
        String s1;
        String s2;
        String s3;
        // Without scan info, status and index stay 0, so the grey style and the Monday title apply
        // with no time and an empty price.
        if (FeimaorApplication.getInstance().getScanInfo() != null) {
            status = ((CityItem) FeimaorApplication.getInstance().getScanInfo().getItems().get(0)).getStatus();
            index = ((CityItem) FeimaorApplication.getInstance().getScanInfo().getItems().get(0)).getWeekday();
            s1 = ((CityItem) FeimaorApplication.getInstance().getScanInfo().getItems().get(0)).getPriceText();
            s2 = ((CityItem) FeimaorApplication.getInstance().getScanInfo().getItems().get(0)).getTimeText();
        } else {
            s1 = null;
            s2 = null;
        }
        // Status 1 gives the red background with red price text; any other status gives grey with
        // dark text.
        if (status == 1) {
            areaBar.setBackgroundResource(R.drawable.point_bg_red);
            areaPriceText.setTextColor(Color.rgb(255, 0, 0));
        } else {
            areaBar.setBackgroundResource(R.drawable.point_bg_grey);
            areaPriceText.setTextColor(Color.rgb(51, 51, 51));
        }
        // Weekday 2 with time "10:00" gives the Wednesday string, two spaces, then "10:00". An
        // index outside 0 to 6 leaves the title unchanged.
        if (index >= 0 && index < 7) {
            String s = getString(ai[index]);
            if (!TextUtils.isEmpty(s2)) {
                s = new StringBuilder(String.valueOf(s)).append("  ").append(s2).toString();
            }

            areaTitleText.setText(s);
        }
        // A price of "5" is shown as "5>", and an empty or null price shows nothing.
        s3 = TextUtils.isEmpty(s1) ? "" : (new StringBuilder(String.valueOf(s1))).append(">").toString();
        starImage.setVisibility(View.GONE);

        areaPriceText.setText(s3);

        // On short screens only one of the link text or the bar is shown, depending on whether
        // link text exists.
        if (screenHeight <= 320 && FeimaorApplication.getInstance().getScanInfo() != null) {
            if (TextUtils.isEmpty(FeimaorApplication.getInstance().getScanInfo().getLinkText())) {
                areaLinkText.setVisibility(View.GONE);
                areaBar.setVisibility(View.VISIBLE);
            } else {
                areaLinkText.setVisibility(View.VISIBLE);
                areaBar.setVisibility(View.GONE);
            }
        }

    }

    final void setRandomSearchHint() {
        searchButton = (Button) rootView.findViewById(R.id.top_serch);
        if (searchButton == null) {
            return;
        }
        List list = FeimaorApplication.getInstance().getSearchHints();
        if (list == null || list.size() <= 0) {
            return;
        }
        // Math.random is below 1, so j falls in 0 to size-1, e.g. size 4 and 0.9 give index 3. A
        // null or empty list leaves the current text.
        int j = (int) (Math.random() * (double) list.size());
        String s = (String) list.get(j);

        searchButton.setText(s);
    }

    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.area_bar_link:
                // Opens the web view only when both the link text and the URL are non-empty,
                // passing the URL under "url".
                if (FeimaorApplication.getInstance().getScanInfo() == null || TextUtils.isEmpty(FeimaorApplication.getInstance().getScanInfo().getLinkText())) {
                    return;
                }
                String s = FeimaorApplication.getInstance().getScanInfo().getLinkUrl();
                if (!TextUtils.isEmpty(s)) {
                    Intent intent = new Intent(getActivity(), FMWebviewActivity.class);
                    intent.putExtra("url", s);
                    startActivity(intent);
                }
                return;
            case R.id.scan_create_2_dbar_layout:
                Intent i = new Intent(getActivity(), FMCreateTwoDimensionCodeActivity.class);
                startActivity(i);
                return;
            case R.id.tomain_textlayout:// 福利专区
                Intent i1 = new Intent(getActivity(), FMWelfareAreaActivity.class);
                // The "from" extra carries 33 to the welfare screen.
                i1.putExtra("from", 33);
                startActivity(i1);
                return;
            case R.id.scan_water_dbar_layout:
                // Login state 213, or no scan info, opens the local DM screen. Otherwise the
                // collect screen opens with "collectType" set true when the collect count is above
                // zero.
                if (FeimaorApplication.getInstance().getLoginState() == 213) {
                    Intent intent1 = new Intent(getActivity(), FMLocalDMActivity.class);
                    startActivity(intent1);
                    return;
                }
                if (FeimaorApplication.getInstance().getScanInfo() == null) {
                    Intent intent2 = new Intent(getActivity(), FMLocalDMActivity.class);
                    startActivity(intent2);
                    return;
                }
                boolean isHeart = false;
                if (FeimaorApplication.getInstance().getScanInfo().getCollectCount() > 0) {
                    isHeart = true;
                }
                Intent intent3 = new Intent(getActivity(), FMDMCollectActivity.class);
                intent3.putExtra("collectType", isHeart);
                startActivity(intent3);
                return;
            case R.id.scan_btn:
                Intent i3 = new Intent(getActivity(), FMCaptureActivity.class);
                // The capture screen is opened with this action string set on the intent.
                i3.setAction("com.google.zxing.client.android.SCAN");
                startActivity(i3);
                return;
            case R.id.scan_shopping_dbar_layout: // 购物清单

                // States 211 and any other state open the plan screen; only state 212 shows a
                // dialog with an apply button and a plain OK button.
                if (FeimaorApplication.getInstance().getLoginState() == 211) {
                    Intent i5 = new Intent(getActivity(), FMShoppingPlanActivity.class);
                    startActivity(i5);
                } else if (FeimaorApplication.getInstance().getLoginState() == 212) {

                    MessageDialog m = new MessageDialog(getActivity());
                    m.setMessageText(getString(R.string.shopping_plan_no_commodity_is_added));
                    m.addButton(getString(R.string.shopping_plan_apply_immediately), new ApplyPlanClickListener(this));
                    m.addButton(getString(R.string.scan_dialog_ok), (DialogButtonListener) null);
                    m.show();
                } else {
                    Intent i5 = new Intent(getActivity(), FMShoppingPlanActivity.class);
                    startActivity(i5);
                }
                return;
            case R.id.area_bar:
                // Acts only for login state 211 with scan info. Cached calendar text shows the
                // dialog at once; otherwise the calendar is requested.
                if (FeimaorApplication.getInstance().getLoginState() != 211 || FeimaorApplication.getInstance().getScanInfo() == null) {
                    return;
                }
                if (!TextUtils.isEmpty(FeimaorApplication.getInstance().getCalendarText())) {
                    showMessageDialog();
                    return;
                }
                loadingDialog = new LoadingDialog(getActivity());
                // The dismiss listener is attached before show, the request is tagged "Calendar",
                // and prepare runs before the request is queued on the shared manager.
                HttpRequest get = new HttpRequest(1, RequestUrlBuilder.build(getActivity(), "calendar", FeimaorApplication.getInstance().getAppResources()), null, new CalendarResponseListener(this));
                get.setTag((Object) "Calendar");
                if (loadingDialog != null) {
                    loadingDialog.setOnDismissListener(new CalendarDialogDismissListener(this));
                    loadingDialog.show();
                }
                get.prepare();
                requestManager.add(get);
                return;
            case R.id.top_serch:
                startActivityForResult(new Intent(getActivity(), FMSearchActivity.class), 0);
                // The transition is applied on the host's parent activity, so this needs the
                // hosting activity to have a parent.
                getActivity().getParent().overridePendingTransition(R.anim.push_down_in, R.anim.push_down_out);
                Interpolator interpolator1 = AnimationUtils.loadInterpolator(getActivity(), android.R.anim.decelerate_interpolator);
                AnimationSet animationset = new AnimationSet(true);
                animationset.setInterpolator(interpolator1);
                // Moves the header toward the search bar position, e.g. width 720 at density 2
                // gives xTo = 118 - 140 = -22 px and startY = -108 px, or -82 px at heights of 320
                // or less. Type 0 is absolute pixels.
                int xTo = (int) (59 * density - ((screenWidth - 220 * density) / 2));
                int startY = (int) (6 * density - 60 * density);
                if (screenHeight <= 320) {
                    startY = (int) (6 * density - 47 * density);
                }
                float from = 220 * density;
                float to = (float) (screenWidth - 113.33 * density);
                TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, 0, xTo, 0, 0, 0, startY);
                translateAnimation.setDuration(500);
                translateAnimation.setFillAfter(false);
                animationset.addAnimation(translateAnimation);

                // Stretches horizontally from the left edge, e.g. (720 - 226.66) / 440, about 1.12
                // at width 720 and density 2.
                ScaleAnimation suofang = new ScaleAnimation(1, (float) to / from, 1, 1, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0.0f);
                suofang.setDuration(500);
                suofang.setFillAfter(false);
                animationset.addAnimation(suofang);
                animationset.setDuration(500);
                // fillAfter on the set keeps the moved header in place after the animation;
                // onStart clears it on return.
                animationset.setFillAfter(true);
                animationset.setAnimationListener(new SearchAnimationListener(this));
                swingLayout.startAnimation(animationset);
                break;
            default:
                break;
        }
    }

    public void onResume() {
        super.onResume();
        // The switch timer first fires after 3 s and then every 3 s. Timer tasks run on the
        // timer's own thread, not the main thread.
        timerCount = 0;
        timerFirstRun = true;
        switchTimer = new Timer();
        TimerTask tt = new PeriodicAnimationTask(this);
        if (animationDrawable != null) {
            if (!animationDrawable.isRunning()) {
                // Starting is delayed 200 ms through the scan button's message queue rather than
                // started directly.
                scanButton.postDelayed(new StartAnimationRunnable(this), 200);
            }
        }
        switchTimer.schedule(tt, 3000, 3000);
        Message msg = new Message();
        msg.what = -1;
        // FMMainActivity.handler is static and must exist when this fragment resumes.
        FMMainActivity.handler.sendMessage(msg);

        setRandomSearchHint();

        Log.e("OhMyGod", "fragment  执行");

        if (FeimaorApplication.getInstance().getScanInfo() != null) {
            // Any existing refresh timer is cancelled first, so at most one runs; an interval of
            // 60000 fires first after a minute and then every minute. A zero or negative interval,
            // or no scan info, schedules nothing.
            int timespan = FeimaorApplication.getInstance().getScanInfo().getRefreshInterval();
            if (timespan > 0) {
                getActivity();
                if (refreshTimer != null) {
                    refreshTimer.cancel();
                    refreshTimer.purge();
                    refreshTimer = null;
                    taskScheduled = false;
                }
                Log.e("OhMyGod", "fragment onResume执行定时任务");
                refreshTimer = new Timer();
                TimerTask tt1 = new RefreshTask(this);
                taskScheduled = true;
                refreshTimer.schedule(tt1, timespan, timespan);
            }
        }

        // The float task count is requested on every resume and handled by the listener built with
        // this fragment.
        HttpRequest request = new HttpRequest(RequestUrlBuilder.build(getActivity(), "floattasknum", FeimaorApplication.getInstance().getAppResources()), null, new FloatTaskNumListener(this));
        request.prepare();
        requestManager.add(request);
    }

    public void onPause() {
        super.onPause();
        // A cancelled Timer can't schedule again, so both are set to null and rebuilt in onResume.
        if (switchTimer != null) {
            switchTimer.cancel();
            switchTimer.purge();
            switchTimer = null;
        }

        Log.e("OhMyGod", "fragment onPause终止定时任务");
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer.purge();
            refreshTimer = null;
            // Cleared together with the timer, so isTaskScheduled reports false while the fragment
            // is paused.
            taskScheduled = false;
        }

        // Stopped only while it is running.
        if (animationDrawable != null && animationDrawable.isRunning()) {
            animationDrawable.stop();
        }
    }

    /**
     * Reports whether a refresh task is active, i.e. between a resume with a positive refresh
     * interval and the next pause.
     */
    public final boolean isTaskScheduled() {
        return taskScheduled;
    }

    public void onStart() {
        // Runs before onResume, so the hint is picked here and again there.
        super.onStart();

        // searchButton may be set by onResume even when setup stopped early, so swingLayout is checked.
        // Clearing it removes the end position held by the search animation.
        if (searchButton != null) {
            if (swingLayout != null) swingLayout.clearAnimation();
            setRandomSearchHint();
        }
    }
}
