/*
 * Builds the scan home screen and routes its taps to the scan, search, QR-code, shopping-plan,
 * welfare and calendar features. onActivityCreated does all setup: it finds the views, points
 * their clicks at onClick, sizes the scan box, card and search bar from the screen's pixel-width
 * bracket, then fills the city and status line through updateCityStatus. onClick maps each view id
 * to an activity, a dialog, an animated hand-off to search, or a calendar request. Data is shared
 * through FeimaorApplication (calendar info, search words, locate state) and FMScanActivity
 * statics (initialized, requestManager, cityText). onStart refreshes the search hint, and onResume
 * queues a floattasknum request each time the fragment resumes.
 */
package com.albetra.feimaor;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.Mobi.fmutils.image.ApiRequest;
import com.android.Mobi.fmutils.net.HttpRequest;
import com.albetra.feimaor.code.FMCreateTwoDimensionCodeActivity;
import com.albetra.feimaor.compare.FMCaptureActivity;
import com.albetra.feimaor.compare.FMWebviewActivity;
import com.albetra.feimaor.plan.FMShoppingPlanActivity;
import com.albetra.feimaor.say.FMSayActivity;
import com.albetra.feimaor.search.FMSearchActivity;
import com.albetra.feimaor.view.CityDialog;
import com.albetra.feimaor.view.ConfirmDialog;
import com.albetra.feimaor.view.DialogButtonListener;
import com.albetra.feimaor.view.LoadingDialog;
import com.albetra.feimaor.view.ToastUtil;
import com.albetra.feimaor.welfare.FMWelfareAreaActivity;

import java.util.List;

/**
 * 扫一扫首页：扫一扫、搜索框、创建二维码、购物计划、福利区等入口
 */
public class FMScan_Fragment_app2 extends Fragment implements View.OnClickListener {
    /**
     * Floating content card. Its margin is set from the width bracket, and the search tap animates
     * it. Because that animation fills after, onStart and onActivityCreated call clearAnimation to
     * put the card back.
     */
    private RelativeLayout cardLayout;
    /**
     * Tip line under the card that shows the calendar title, a server status, or a red error. It
     * is also a click target (tv_scan_tip) handled in onClick.
     */
    private TextView statusText;
    /**
     * Badge beside the status. It shows the init count when that is positive, otherwise the unread
     * count, and it is hidden when neither applies.
     */
    private TextView countText;

    ImageView backgroundImage;
    ImageView scanImage;

    /**
     * Turns drawable resource ids into bitmaps, both for the background and for each frame of the
     * scan animation.
     */
    ApiRequest imageLoader = FeimaorApplication.getInstance().getApiRequest();

    /**
     * Read once when the fragment is constructed. Every dp size below is multiplied by density, so
     * at density 2.0 a 166.66 dp box becomes (int)333.32 = 333 px. The width brackets compare raw
     * pixels, not dp.
     */
    private DisplayMetrics metrics = FeimaorApplication.getInstance().getAppResources().getDisplayMetrics();
    private float density = metrics.density;
    private int screenWidth = metrics.widthPixels;
    private int screenHeight = metrics.heightPixels;

    private ImageView scanButton;
    Button searchButton;

    View rootView;

    int requestCount = 0;

    /**
     * Static, so each fragment that passes the guard in onActivityCreated replaces it with a
     * FragmentHandler bound to itself.
     */
    public static Handler updateHandler;

    /**
     * Captured from FMScanActivity.requestManager when the fragment is constructed; onResume
     * queues into this reference, while onClick reads the static again.
     */
    private com.android.Mobi.fmutils.RequestManager requestQueue = FMScanActivity.requestManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fm_newfragment_scan, container, false);

        return rootView;
    }

    /**
     * Set only by startScanAnimation. Once it is non-null, later calls skip building the frames,
     * so the animation is created at most once per fragment.
     */
    AnimationDrawable scanAnimation;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Returning here leaves every view field null, including searchButton, which is why
        // onStart checks that field before touching cardLayout.
        if (getActivity() == null || !FMScanActivity.initialized) {
            return;
        } else {
            updateHandler = new FragmentHandler(this);
        }

        //背景图
        backgroundImage = (ImageView)rootView.findViewById(R.id.iv_background);
        // The background view is hidden, but its bitmap drawable is still decoded and attached
        // below.
        backgroundImage.setVisibility(View.GONE);
        Drawable drawableBg = new BitmapDrawable(imageLoader.getBitmap(R.drawable.newfragment_main_background));
        backgroundImage.setBackgroundDrawable(drawableBg);

        //扫一扫图片
        scanImage = (ImageView)rootView.findViewById(R.id.iv_scan);
        // The static image is the same resource as the first frame in startScanAnimation, so
        // starting the animation causes no visible jump.
        scanImage.setImageResource(R.drawable.newfragment_scan_32scanqrcodebtn);

        //浮动内容背景
        cardLayout = (RelativeLayout)rootView.findViewById(R.id.rl_scan_centent);
        // Drops any fill-after transform left on the card by the search animation from an earlier
        // session.
        cardLayout.clearAnimation();

        // Card parameters: full width, wrapped height, centred. The top margin is filled in after
        // the width brackets are chosen.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.BELOW, 2131165238);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);

        statusText = (TextView)rootView.findViewById(R.id.tv_scan_tip);
        // Runs DelayedShowRunnable 100 ms later on the status view's message queue, after this
        // method has finished laying things out.
        statusText.postDelayed(new DelayedShowRunnable(this), 100);

        // The status line sits below the card; its top margin also comes from the bracket logic.
        RelativeLayout.LayoutParams recommendTextParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        recommendTextParams.addRule(RelativeLayout.BELOW, R.id.rl_scan_centent);

        statusText.setOnClickListener(this);

        countText = (TextView)rootView.findViewById(R.id.tv_scan_ellipsis);

        //主页3个图标
        LinearLayout linearLayout_createTwoDimensionCode = (LinearLayout)rootView.findViewById(R.id.ll_scan_image_popularize);
        LinearLayout linearlayout_compareButton = (LinearLayout)rootView.findViewById(R.id.ll_scan_image_compare);
        LinearLayout linearLayout_welfare = (LinearLayout)rootView.findViewById(R.id.ll_scan_image_welfare);

        //浮动扫一扫图片
        RelativeLayout rl_scanbutton = (RelativeLayout)rootView.findViewById(R.id.rl_scan_shadow);
        // This is the same view as scanImage (both are iv_scan). Its click opens the capture
        // screen.
        scanButton = (ImageView)rootView.findViewById(R.id.iv_scan);
        Button scanText = (Button)rootView.findViewById(R.id.btn_scan_text);
        searchButton = (Button)rootView.findViewById(R.id.btn_scan_search);
        ImageView searchComment = (ImageView)rootView.findViewById(R.id.iv_scan_search_comment);

        searchComment.setBackgroundResource(R.drawable.newfragment_scan_search_comment);

        searchButton.setTextColor(Color.rgb(102, 102, 102));

        searchButton.clearAnimation();
        searchComment.clearAnimation();

        linearLayout_createTwoDimensionCode.setOnClickListener(this);
        linearlayout_compareButton.setOnClickListener(this);
        linearLayout_welfare.setOnClickListener(this);
        scanButton.setOnClickListener(this);
        scanText.setOnClickListener(this);
        rl_scanbutton.setOnClickListener(this);
        searchButton.setOnClickListener(this);

        RelativeLayout mainIconLayout = (RelativeLayout)rootView.findViewById(R.id.ll_scan_icon_group);

        // The search-bar icon group is a fixed 255.66 × 82.33 dp placed below the scan shadow box.
        // Its left margin is computed at the end of this method.
        RelativeLayout.LayoutParams seachBarParams = new RelativeLayout.LayoutParams(
                (int)(255.66 * density),
                (int)(82.33 * density));
        seachBarParams.addRule(RelativeLayout.BELOW, R.id.rl_scan_shadow);

        // 按屏幕像素宽度（及高度）调整各控件的边距和扫一扫区域大小
        int cardMargin = (int)(2 * density);
        int statusTextMargin = (int)(5 * density);
        int scanBoxMargin = (int)(-20 * density);
        int searchBarMargin = (int)(-30 * density);
        int scanBoxSize = (int)(166.66 * density);

        // Example: a 720 px wide screen at density 2.0 lands in the 720–1080 bracket. That gives
        // card 30 px, status 30 px, scan box margin 136 px, search bar margin 136 px and scan box
        // 333 px. A 300 px screen at density 1.0 gives a scan box of 148 px and a search bar
        // margin of -10 px, which pulls the bar up.
        if (screenWidth < 320) {
            cardMargin = (int)(2 * density);
            statusTextMargin = (int)(5 * density);
            scanBoxMargin = (int)(0 * density);
            searchBarMargin = (int)(-10 * density);
            scanBoxSize = (int)(148.14 * density);
        } else if (screenWidth >= 320 && screenWidth < 480) {
            cardMargin = (int)(5 * density);
            statusTextMargin = (int)(10 * density);
            scanBoxMargin = (int)(16 * density);
            searchBarMargin = (int)(16 * density);
            scanBoxSize = (int)(148.11 * density);
        } else if (screenWidth >= 480 && screenWidth < 540) {
            cardMargin = (int)(15 * density);
            statusTextMargin = (int)(15 * density);
            scanBoxMargin = (int)(36 * density);
            searchBarMargin = (int)(31 * density);
            scanBoxSize = (int)(148.14 * density);

            // Only the 480–540 bracket also checks height. Below 800 px it lowers the card and
            // status margins from 15 to 10 dp, the scan margin from 36 to 26 dp and the search
            // margin from 31 to 21 dp. The scan box size stays the same.
            if (screenHeight < 800) {
                cardMargin = (int)(10 * density);
                statusTextMargin = (int)(10 * density);
                scanBoxMargin = (int)(26 * density);
                searchBarMargin = (int)(21 * density);
            }

        } else if (screenWidth >= 540 && screenWidth < 720) {
            cardMargin = (int)(15 * density);
            statusTextMargin = (int)(15 * density);
            scanBoxMargin = (int)(68 * density);
            searchBarMargin = (int)(68 * density);
            scanBoxSize = (int)(166.66 * density);
        } else if (screenWidth >= 720 && screenWidth < 1080) {
            cardMargin = (int)(15 * density);
            statusTextMargin = (int)(15 * density);
            scanBoxMargin = (int)(68 * density);
            searchBarMargin = (int)(68 * density);
            scanBoxSize = (int)(166.66 * density);

        } else if (screenWidth >= 1080) {
            cardMargin = (int)(15 * density);
            statusTextMargin = (int)(15 * density);
            scanBoxMargin = (int)(68 * density);
            searchBarMargin = (int)(68 * density);
            scanBoxSize = (int)(166.66 * density);
        }

        //浮动的扫一扫图标
        RelativeLayout.LayoutParams scanBoxLayoutParams = new RelativeLayout.LayoutParams(
                scanBoxSize,
                scanBoxSize);
        scanBoxLayoutParams.addRule(RelativeLayout.BELOW,R.id.tv_scan_tip);
        scanBoxLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        // The scan box is centred below the status line, with only a top margin.
        scanBoxLayoutParams.setMargins(0, scanBoxMargin, 0, 0);
        rl_scanbutton.setLayoutParams(scanBoxLayoutParams);

        params.setMargins(0, cardMargin, 0, 0);
        cardLayout.setLayoutParams(params);

        recommendTextParams.setMargins(0, statusTextMargin, 0, 0);
        statusText.setLayoutParams(recommendTextParams);
		
		// The left margin roughly centres a 246.66 dp span, then shifts it 3 dp right. At 720 px
		// and density 2.0 this is (720 − 493.32) / 2 + 6 = 119.34, which truncates to 119 px.
		seachBarParams.setMargins(
                (int)((screenWidth - 246.66 * density) / 2 + 3 * density),
                searchBarMargin,
                0,
                0);
        mainIconLayout.setLayoutParams(seachBarParams);

        // Runs once all layout parameters are set, so the city, badge and status views get filled
        // on first show.
        updateCityStatus();
    }


    /**
     * 根据之前获取到的信息显示状态
     */
    final void updateCityStatus() {
        // Has three outcomes. With status 0 or 1 and city info present, it shows the calendar
        // city, the badge and the status line. With status 0 or 1 but no city info, or with any
        // other status, it shows the saved city and a red error. When calendar info is still null,
        // the views are left as they are.
        if (getActivity() == null) {
            return;
        }

        if (com.android.Mobi.fmutils.RequestUrlBuilder.getStatus(getActivity()) == 0
                || com.android.Mobi.fmutils.RequestUrlBuilder.getStatus(getActivity()) == 1) {

            if (FeimaorApplication.getInstance().hasCityInfo()) {
                // 如果已经获取到城市信息
                if (FeimaorApplication.getInstance().getCalendarInfo() == null) {
                    // City info can be flagged while calendar info is still null; in that case
                    // nothing is shown yet.
                    return;
                }

                String cityName = FeimaorApplication.getInstance().getCalendarInfo().getCity().getName();
                // Requires at least one calendar entry; get(0) on an empty list throws
                // IndexOutOfBoundsException.
                String calendarCity = FeimaorApplication.getInstance().getCalendarInfo().getCalendars().get(0).getTitle();

                int unreadCount = FeimaorApplication.getInstance().getCalendarInfo().getUnreadCount();
                int initCalendarCount = FeimaorApplication.getInstance().getCalendarInfo().getInitCount();

                FMScanActivity.cityText.setText(cityName);
                countText.setVisibility(View.VISIBLE);
                // Example: init 3 and unread 5 shows "3"; init 0 and unread 5 shows "5"; init 0
                // and unread 0 hides the badge. A negative init count also falls through to the
                // unread check.
                if (initCalendarCount > 0) {
                    countText.setText(new StringBuilder(String.valueOf(initCalendarCount)).toString());
                } else {
                    if (unreadCount == 0) {
                        countText.setVisibility(View.GONE);
                    } else {
                        countText.setText(new StringBuilder(String.valueOf(unreadCount)).toString());
                    }
                }

                String statusValue = FeimaorApplication.getInstance().getCalendarInfo().getStatusText();
                // When there is no server status text, the first calendar's title is shown with "
                // >>". It is blue when that calendar's type is 1 and light grey otherwise.
                if (TextUtils.isEmpty(statusValue)) {
                    if (FeimaorApplication.getInstance().getCalendarInfo().getCalendars().get(0).getType() == 1) {
                        // 带白色阴影
                        statusText.setShadowLayer(1f, 0f, -1f, Color.WHITE);
                        ColorStateList colorstatelist_bluetext =
                                getResources().getColorStateList(R.color.calendar_blue);
                        statusText.setTextColor(colorstatelist_bluetext);

                    } else {
                        // 带白色阴影
                        statusText.setShadowLayer(1f, 0f, -1f, Color.WHITE);
                        ColorStateList colorstatelist_bluetext =
                                getResources().getColorStateList(R.color.calendar_lightgrey);
                        statusText.setTextColor(colorstatelist_bluetext);
                    }
                    statusText.setText(calendarCity + " >>");

                } else {
                    ColorStateList colorstatelist_bluetext =
                            getResources().getColorStateList(R.color.calendar_Grey);
                    statusText.setTextColor(colorstatelist_bluetext);

                    // The ">>" marker appears only when a status URL exists, matching onClick,
                    // which opens that URL in the web view.
                    if (TextUtils.isEmpty(FeimaorApplication.getInstance().getCalendarInfo().getStatusUrl())) {
                        statusText.setText(statusValue);
                    } else {
                        statusText.setText(statusValue + ">>");
                    }
                }
            } else {
                if (getActivity() == null) {
                    return;
                }

                // Falls back to the "curCity" value in the private "settings" preferences, or the
                // default city string if that is absent.
                SharedPreferences sharedPreferences = getActivity().getSharedPreferences("settings",
                        Activity.MODE_PRIVATE);
                String cityName = sharedPreferences.getString("curCity", getString(R.string.message_default_city));

                FMScanActivity.cityText.setText(cityName);
                countText.setVisibility(View.GONE);
                statusText.setTextColor(Color.RED);
                // Locate state 212 selects the geocoding error text; every other state shows the
                // no-calendar text.
                if (FeimaorApplication.getInstance().getLocateState() == 212) {
                    statusText.setText(getString(R.string.calendar_error_geocoding));
                } else {
                    statusText.setText(getString(R.string.calendar_no_calendar));
                }
            }
        } else {
            // Same fallback display as the no-city-info branch, used for any status other than 0
            // or 1.
            if (getActivity() == null) {
                return;
            }

            SharedPreferences sharedPreferences = getActivity().getSharedPreferences("settings",
                    Activity.MODE_PRIVATE);
            String cityName = sharedPreferences.getString("curCity", getString(R.string.message_default_city));

            FMScanActivity.cityText.setText(cityName);
            countText.setVisibility(View.GONE);
            statusText.setTextColor(Color.RED);
            if (FeimaorApplication.getInstance().getLocateState() == 212) {
                statusText.setText(getString(R.string.calendar_error_geocoding));
            } else {
                statusText.setText(getString(R.string.calendar_no_calendar));
            }
        }
    }

    /**
     * 扫一扫图标的逐帧动画
     */
    static void startScanAnimation(FMScan_Fragment_app2 fragment) {
        // Looks up scanImage again from the root view, so the fragment's view must already exist.
        // It builds four frames of 400 ms each, set not to stop after one pass, giving a 1.6 s
        // repeating cycle. The first frame is the static scan image.
        fragment.scanImage = (ImageView)fragment.rootView.findViewById(R.id.iv_scan);
        Bitmap[] bitmaps = new Bitmap[4];
        if (fragment.scanAnimation == null) {
            AnimationDrawable drawable = new AnimationDrawable();
            for (int index = 0; index < 4; index++) {
                int resId = index == 0 ? R.drawable.newfragment_scan_32scanqrcodebtn
                        : index == 1 ? 2130838112 : index == 2 ? 2130838113 : 2130838114;
                bitmaps[index] = fragment.imageLoader.getBitmap(resId);
                drawable.addFrame(new BitmapDrawable(bitmaps[index]), 400);
                drawable.setOneShot(false);
            }
            fragment.scanImage.setImageDrawable(drawable);
            // Reads the drawable back from the image view and starts it only if it is not already
            // running.
            fragment.scanAnimation = (AnimationDrawable)fragment.scanImage.getDrawable();
            if (fragment.scanAnimation != null && !fragment.scanAnimation.isRunning()) {
                fragment.scanAnimation.start();
            }
        }
    }

    /**
     * Created on a status-line tap when there is no city message. It is shown while the calendar
     * request runs, and DialogDismissListener is attached.
     */
    LoadingDialog loadingDialog;
    /**
     * Kept as a field so a second tap while the dialog is showing returns early instead of opening
     * another one.
     */
    private CityDialog cityDialog;

    /**
     * 显示城市提示框
     */
    final void showCityDialog() {
        if (FeimaorApplication.getInstance().getCalendarInfo() == null) {
            return;
        }

        String messageString = FeimaorApplication.getInstance().getCityMessage();
        // The dialog title is the first calendar's title, so the calendar list must not be empty.
        String cityName = FeimaorApplication.getInstance().getCalendarInfo().getCalendars().get(0).getTitle();
        if (cityDialog != null && cityDialog.isShowing()) {
            return;
        }

        cityDialog = new CityDialog(getActivity());
        cityDialog.setCityName(cityName);
        cityDialog.setCityMessage(messageString);
        cityDialog.setButtonText(getString(R.string.retry));
        cityDialog.show();
    }

    final void refreshSearchHint() {
        // Looked up again from the root view each time; if the view is not found, nothing happens.
        searchButton = (Button)rootView.findViewById(R.id.btn_scan_search);
        if (searchButton == null) {
            return;
        }

        List<String> searchList = FeimaorApplication.getInstance().getSearchWords();
        if (searchList == null) {
            // 词库里面没数据
            return;
        }

        if (searchList != null && searchList.size() > 0) {
            // Math.random() lies in [0, 1), so truncating random × size gives an index from 0 to
            // size − 1. For example, size 5 and 0.93 gives 4.65, which becomes index 4. An empty
            // list skips the update.
            int position = (int)(Math.random() * searchList.size());
            String word = searchList.get(position);
            searchButton.setTextColor(Color.rgb(102, 102, 102));
            searchButton.setText(word);
        }
    }

    @Override
    public void onClick(View paramView) {
        // Dispatches on the clicked view's id. Ids that match no case do nothing.
        switch (paramView.getId()) {
            case R.id.ll_scan_image_popularize:
                Intent i = new Intent(getActivity(), FMCreateTwoDimensionCodeActivity.class);
                startActivity(i);
                break;

            case R.id.ll_scan_image_compare:
                i = new Intent(getActivity(), FMShoppingPlanActivity.class);
                startActivity(i);
                break;

            case R.id.iv_scan:
                i = new Intent(getActivity(), FMCaptureActivity.class);
                // Both scan targets (the image and the text button) open the capture activity with
                // the ZXing SCAN action.
                i.setAction("com.google.zxing.client.android.SCAN");
                startActivity(i);
                break;

            case R.id.btn_scan_text:
                i = new Intent(getActivity(), FMCaptureActivity.class);
                i.setAction("com.google.zxing.client.android.SCAN");
                startActivity(i);
                break;

            case R.id.ll_scan_image_welfare:
                i = new Intent(getActivity(), FMWelfareAreaActivity.class);
                // The welfare screen is told the caller through the "from" extra, set to 33.
                i.putExtra("from", 33);
                startActivity(i);
                break;

            case 2131165582:
                // State 211 opens the say screen directly. State 212 shows a confirm dialog whose
                // first button uses SayConfirmListener and whose retry button has no listener. Any
                // other state shows a toast.
                if (FeimaorApplication.getInstance().getLocateState() == 211) {
                    startActivity(new Intent(getActivity(), FMSayActivity.class));
                    break;
                }
                if (FeimaorApplication.getInstance().getLocateState() == 212) {
                    ConfirmDialog confirmDialog = new ConfirmDialog(getActivity());
                    confirmDialog.setMessageText(getString(2131230850));
                    confirmDialog.addButton(getString(2131230849), new SayConfirmListener(FMScan_Fragment_app2.this));
                    confirmDialog.addButton(getString(R.string.retry), (DialogButtonListener)null);
                    confirmDialog.show();
                    break;
                }
                ToastUtil.makeText(getActivity(), getString(2131231345), 0).show();
                break;

            case R.id.btn_scan_search:
                i = new Intent(getActivity(), FMSearchActivity.class);

                // Opens search with request code 0. The card animation below runs alongside the
                // activity transition.
                startActivityForResult(i, 0);

                //扫一扫界面切换到搜索界面的动画效果
                getActivity().getParent().overridePendingTransition(R.anim.search_activity_enter_anim,
                        R.anim.search_activity_leave_anim);

                android.view.animation.Interpolator interpolator =
                        AnimationUtils.loadInterpolator(getActivity(),
                                android.R.anim.decelerate_interpolator);
                AnimationSet enterAnimationSet = new AnimationSet(true);
                enterAnimationSet.setInterpolator(interpolator);
                // At 720 px wide and density 2.0: translateX = 118 − (720 − 440) / 2 = −22 px and
                // translateY = 12 − 120 = −108 px. On screens 320 px high or less, translateY
                // becomes 12 − 94 = −82 px.
                int translateX = (int)(59 * density - (screenWidth - 220 * density) / 2);
                int translateY = (int)(6 * density - 60 * density);//动画后的小点在Y轴的位置

                if (screenHeight <= 320) {
                    translateY = (int)(6 * density - 47 * density);
                }

                // The card's width scales from 220 dp to the screen width minus 113.33 dp. At 720
                // px and density 2.0 that is 440 to 493.34, a factor of about 1.12. The pivot is
                // at (0, 0) relative to the card, so it grows to the right, and its height stays
                // the same.
                float start_sizeX = 220 * density;
                float end_sizeX = (float)(screenWidth - 113.33 * density);

                TranslateAnimation translateAnimation =
                        new TranslateAnimation(0, translateX, 0, translateY);
                translateAnimation.setDuration(500);
                translateAnimation.setFillAfter(false);
                enterAnimationSet.addAnimation(translateAnimation);

                ScaleAnimation scaleAnimation = new ScaleAnimation(1, end_sizeX / start_sizeX,
                        1, 1, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
                scaleAnimation.setDuration(500);
                scaleAnimation.setFillAfter(false);
                enterAnimationSet.addAnimation(scaleAnimation);

                enterAnimationSet.setDuration(500);
                // The set fills after even though its children do not, so the card stays moved and
                // stretched until clearAnimation runs in onStart.
                enterAnimationSet.setFillAfter(true);
                enterAnimationSet.setAnimationListener(new SearchAnimationListener(FMScan_Fragment_app2.this));

                cardLayout.startAnimation(enterAnimationSet);
                break;

            case R.id.tv_scan_tip:
                // With no calendar info yet, the tap is ignored.
                if (FeimaorApplication.getInstance().getCalendarInfo() == null) {
                    return;
                }

                // With no server status: if there is no city message either, the calendar is
                // fetched while a loading dialog is shown; otherwise the city dialog is shown.
                // With a status, the status URL opens in the web view when one exists.
                if (TextUtils.isEmpty(FeimaorApplication.getInstance().getCalendarInfo().getStatusText())) {
                    String cityName = FeimaorApplication.getInstance().getCityMessage();
                    if (TextUtils.isEmpty(cityName)) {
                        loadingDialog = new LoadingDialog(getActivity());
                        String url = com.android.Mobi.fmutils.RequestUrlBuilder.buildUrl(getActivity(),
                                "calendar",
                                FeimaorApplication.getInstance().getAppResources());
                        HttpRequest httpRequest = new HttpRequest(
                                1,
                                url,
                                null,
                                new CalendarResponseListener(FMScan_Fragment_app2.this));
                        // The request is tagged "Calendar" and, like the one in onResume, prepared
                        // before it is queued.
                        httpRequest.setTag((Object)"Calendar");
                        if (loadingDialog != null) {
                            loadingDialog.setOnDismissListener(new DialogDismissListener(FMScan_Fragment_app2.this));
                            loadingDialog.show();
                        }
                        httpRequest.prepare();
                        FMScanActivity.requestManager.add(httpRequest);
                    } else {
                        showCityDialog();
                    }
                } else {
                    String calendarUrl = FeimaorApplication.getInstance().getCalendarInfo().getStatusUrl();
                    if (!TextUtils.isEmpty(calendarUrl)) {
                        i = new Intent(getActivity(), FMWebviewActivity.class);
                        i.putExtra("url", calendarUrl);
                        startActivity(i);
                    }
                }
                break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // searchButton is only set when onActivityCreated got past its guard, so this also
        // protects the cardLayout access.
        if (searchButton != null) {
            cardLayout.clearAnimation();
            refreshSearchHint();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, even when onActivityCreated returned early. The response goes to
        // FloatTaskResponseListener.
        String floatstaskUrl = com.android.Mobi.fmutils.RequestUrlBuilder.buildUrl(getActivity(),
                "floattasknum",
                FeimaorApplication.getInstance().getAppResources());
        HttpRequest jsonRequest = new HttpRequest(floatstaskUrl,
                null,
                new FloatTaskResponseListener(FMScan_Fragment_app2.this));
        jsonRequest.prepare();
        requestQueue.add(jsonRequest);
    }

}
