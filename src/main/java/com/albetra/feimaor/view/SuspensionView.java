/*
 * Floating, draggable offer button laid over an activity, plus a bottom panel holding an icon and
 * a hint line, all built from one PostHandler. The constructor forms a user id from the offer id
 * and the logged-in user's name and, only when that id exists, initializes several offer SDKs with
 * channel-specific keys before building the views. buildViews lays out the panel and button,
 * formats the label, picks a background bitmap by offer type, requests the icon image, attaches a
 * touch listener and starts a repeating timer. Static helpers take the view as an argument so
 * helper objects can show or hide the panel, scale the icon, test overlap and run the click
 * action. release must be called when the view is done, to recycle the bitmap, close SDK sessions
 * and stop the timer.
 */
package com.albetra.feimaor.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.Mobi.fmutils.RequestManager;
import com.android.Mobi.fmutils.RequestUrlBuilder;
import com.android.Mobi.fmutils.image.ApiRequest;
import com.android.Mobi.fmutils.request.ImageRequest;
import com.zalmelix.dm.DMManager;
import com.evberel.AdLauncher;
import com.albetra.feimaor.FeimaorApplication;
import com.albetra.feimaor.R;
import com.albetra.feimaor.model.PostHandler;
import com.albetra.feimaor.util.TipsStateStore;
import com.albetra.feimaor.welfare.FMEarnMoneyActivity;
import com.albetra.wppoints.AppConnect;
import com.albetra.ymcatmoney.AdManager;
import com.albetra.ymcatmoney.os.OffersManager;

import java.util.Timer;

public class SuspensionView extends RelativeLayout {
    RelativeLayout slidePanel;
    RelativeLayout.LayoutParams buttonParams;
    private RelativeLayout.LayoutParams iconParams;
    ImageButton iconButton;
    Button mainButton;
    Timer autoHideTimer;
    private RelativeLayout.LayoutParams panelParams;
    PostHandler offerInfo;
    Activity activity;
    private RequestManager requestQueue;
    private ApiRequest resourceLoader;
    public OnSuspensionClickListener clickListener;
    Handler uiHandler;
    /**
     * Metrics are read once, at construction. The sizes below are dp values times density; at
     * density 2, buttonSize is (int) 146.66 = 146 px and baseSize is 106 px.
     */
    float density = FeimaorApplication.getInstance().getAppResources().getDisplayMetrics().density;
    int screenWidth = FeimaorApplication.getInstance().getAppResources().getDisplayMetrics().widthPixels;
    int screenHeight = FeimaorApplication.getInstance().getAppResources().getDisplayMetrics().heightPixels;
    int statusBarHeight;
    int buttonSize = (int) (73.33 * density);
    int baseSize = (int) (53.33 * density);
    int expandedSize = (int) (73.33 * density);
    /**
     * currentSize sizes the panel icon and is half of the distance threshold in isOverlapping.
     */
    int currentSize = baseSize;
    int panelHeight = (int) (100 * density);
    int startX;
    int startY;
    float downX = 0, downY = 0, lastX = 0, lastY = 0, offsetX = 0, offsetY = 0;
    boolean isDragging = false, isHidden = false;
    /**
     * Four slots match the {x, y, width, height} layout that isOverlapping reads.
     */
    int location[] = new int[4];
    int otherLocation[] = new int[4];
    int animDuration = 200;
    boolean panelShown = false;
    Bitmap backgroundBitmap = null;
    String userId;
    /**
     * Milliseconds used both as the first delay and as the repeat interval of autoHideTimer.
     */
    int timerPeriod = 5000;
    private int offerType;

    public SuspensionView(Activity activity, PostHandler offerInfo) {
        // The layout itself uses the application context, while every child view below is created
        // with the activity.
        super(activity.getApplicationContext());
        requestQueue = RequestUrlBuilder.newRequestManager(activity);
        this.activity = activity;
        this.offerInfo = offerInfo;
        statusBarHeight = FeimaorApplication.getInstance().getStatusBarHeight(this.activity);
        resourceLoader = FeimaorApplication.getInstance().getApiRequest();
        // Without login info userId stays null, so the whole SDK block is skipped and offerType
        // keeps its default of 0.
        if (FeimaorApplication.getInstance().getLoginInfo() != null) {
            String userName = FeimaorApplication.getInstance().getLoginInfo().getUser().getName();
            userId = offerInfo.getId() + ";" + userName;
        }

        if (!TextUtils.isEmpty(userId)) {
            offerType = offerInfo.getType();
            // Channel "app1" selects one set of key resources; any other channel uses the app7
            // set.
            if (FeimaorApplication.getInstance().getAppChannel().equals("app1")) {
                AdManager.getInstance(getContext()).init(getContext().getString(R.string.ym_android_app1_key), getContext().getString(R.string.ym_android_app1_secret), false);
                AppConnect.getInstance(getContext().getString(R.string.dianru_android_key_app1), "default", getContext());
                DMManager.init(getContext(), getContext().getString(R.string.dianmi_android_id_app1), userId);
                AdLauncher.init(getContext(), getContext().getString(R.string.feibijia_android_key_app1));
            } else {
                AdManager.getInstance(getContext()).init(getContext().getString(R.string.ym_android_app7_key), getContext().getString(R.string.ym_android_app7_secret), false);
                AppConnect.getInstance(getContext().getString(R.string.dianru_android_key_app7), "default", getContext());
                DMManager.init(getContext(), getContext().getString(R.string.dianmi_android_id_app7), userId);
                AdLauncher.init(getContext(), getContext().getString(R.string.feibijia_android_key_app7));
            }

            // These calls run only after the SDKs above are initialized with the same userId.
            OffersManager.getInstance(getContext()).onAppLaunch();
            OffersManager.getInstance(getContext()).setCustomUserId(userId);
            AdLauncher.setUserId(userId);
            AdLauncher.setNativeViewClass("com.albetra.feimaor.welfare.MyNativeView");
            AdLauncher.setServiceClass("com.albetra.feimaor.welfare.MyService");
        }
        // Runs last because it reads offerInfo, resourceLoader and statusBarHeight, which are set
        // above.
        buildViews();
    }

    static void clearPanelShown(SuspensionView view) {
        view.panelShown = false;
    }

    /**
     * Clamps the button's top-left margin so the whole button stays on screen. With screenWidth
     * 1080 and buttonSize 146, x = 1000 gives 1146 >= 1080, so x becomes 934. Negative values
     * become 0, and y also leaves room for statusBarHeight.
     */
    public void setShowLocation(int x, int y) {
        if (x <= 0) {
            x = 0;
        }
        if (y <= 0) {
            y = 0;
        }
        if (x + buttonSize >= screenWidth) {
            x = screenWidth - buttonSize;
        }
        if (y + buttonSize + statusBarHeight >= screenHeight) {
            y = screenHeight - buttonSize - statusBarHeight;
        }

        buttonParams.setMargins(x, y, 0, 0);
        mainButton.setLayoutParams(buttonParams);
    }

    private void buildViews() {
        startX = (screenWidth - currentSize) / 2;
        // Centers an icon of currentSize vertically in the bottom panel band, less the status bar.
        // With screenHeight 1920, panelHeight 200, currentSize 106 and a 50 px status bar, this
        // gives 1920 - 200 + 47 - 50 = 1717.
        startY = screenHeight - panelHeight + (panelHeight / 2 - currentSize / 2) - statusBarHeight;

        slidePanel = new RelativeLayout(activity);
        slidePanel.setVisibility(View.GONE);
        panelParams = new RelativeLayout.LayoutParams(
                LayoutParams.FILL_PARENT, panelHeight);
        panelParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        addView(slidePanel, panelParams);
        slidePanel.setBackgroundResource(2130838295);

        iconButton = new ImageButton(activity);
        // The id 1 lets textParams place the hint text BELOW this icon.
        iconButton.setId(1);
        iconButton.setBackgroundResource(2130838297);
        iconParams = new RelativeLayout.LayoutParams(currentSize, currentSize);
        iconParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        slidePanel.addView(iconButton, iconParams);

        TextView textView = new TextView(activity);
        textView.setText(activity.getString(R.string.fm_sj_slide_tips));
        textView.setTextSize(12);
        textView.setTextColor(0xffffffff);
        textView.setSingleLine();
        RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        textParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        textParams.addRule(RelativeLayout.BELOW, 1);
        slidePanel.addView(textView, textParams);

        mainButton = new Button(activity);
        mainButton.setTextSize(13);
        mainButton.setMaxLines(2);
        mainButton.setPadding(0, (int) (10 * density), 0, 0);
        mainButton.setEllipsize(TextUtils.TruncateAt.valueOf("END"));
        mainButton.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
        buttonParams = new RelativeLayout.LayoutParams(buttonSize, buttonSize);
        // Added after slidePanel, so RelativeLayout draws the button above the panel.
        addView(mainButton, buttonParams);
        String buttonText = offerInfo.getText();
        boolean hasFive = false;
        boolean hasFour = false;
        // Only text that contains CRLF is examined. A line of 5 or more characters sets hasFive,
        // and a line of exactly 4 sets hasFour. Text without CRLF is shown unchanged at size 13.
        if (buttonText.contains("\r\n")) {
            String[] array = buttonText.split("\r\n");
            if (array != null && array.length > 0) {
                for (int i = 0; i < array.length; i++) {
                    if (array[i].length() >= 5) {
                        hasFive = true;
                    } else if (array[i].length() >= 4) {
                        hasFour = true;
                    }
                }
            }
        }

        if (hasFive) {
            // Joins the lines and breaks after four characters. "ABCDE\r\nFGH" becomes "ABCDEFGH"
            // (8 > 7), giving "ABCD\nEFG...". "ABCDE\r\nF" becomes "ABCDEF", giving "ABCD\nEF".
            String text = buttonText.replaceAll("\r\n", "");
            buttonText = text.length() > 7 ? (text.substring(0, 4) + "\n" + text.substring(4, 7) + "...") : (text.substring(0, 4) + "\n" + text.substring(4));
        }

        if (hasFour || hasFive) {
            mainButton.setTextSize(12);
        }

        mainButton.setText(buttonText);
        // Keeps only the RGB bytes, so the text is fully opaque. For 0x80FF8000 this gives 255,
        // 128, 0.
        int red = (offerInfo.getTextColor() & 0x00ff0000) >> 16;
        int green = (offerInfo.getTextColor() & 0x0000ff00) >> 8;
        int blue = offerInfo.getTextColor() & 0x000000ff;
        mainButton.setTextColor(Color.rgb(red, green, blue));
        int type = offerInfo.getType();
        // Types 50 through 99 inclusive get one background bitmap; every other type gets the other
        // one.
        if (type < 50 || type > 99) {
            backgroundBitmap = resourceLoader.getBitmap(2130838298);
        } else {
            backgroundBitmap = resourceLoader.getBitmap(2130838299);
        }
        mainButton.setBackgroundDrawable(new BitmapDrawable(backgroundBitmap));

        String iconUrl = offerInfo.getIconUrl();
        if (!TextUtils.isEmpty(iconUrl)) {
            // The loaded icon is delivered to IconLoadListener, which holds this view.
            ImageRequest imageRequest = new ImageRequest(iconUrl,
                    new IconLoadListener(this), 0, 0, null);
            requestQueue.add(imageRequest);
        }

        mainButton.setOnTouchListener(new ButtonTouchListener(this, type));
        uiHandler = new SuspensionHandler(this);
        // Cancels any earlier timer so that a rebuild leaves only one running.
        if (autoHideTimer != null) {
            autoHideTimer.cancel();
            autoHideTimer.purge();
            autoHideTimer = null;
        }

        autoHideTimer = new Timer();
        // SuspensionTimerTask runs on the Timer thread, first after timerPeriod and then every
        // timerPeriod. The handler created above is the view's channel back to the UI thread.
        autoHideTimer.schedule(new SuspensionTimerTask(this), timerPeriod, timerPeriod);
    }

    // Performs the action that belongs to the offer type
    static void handleOfferClick(SuspensionView view, int type) {
        // clickListener is notified only for types 3, 9 and 50. Types 8, 103 and 104 act without
        // notifying it, and any other type does nothing.
        switch (type) {
            case 3:
                OffersManager.getInstance(view.activity).showOffersWall();
                if (view.clickListener != null) {
                    view.clickListener.onSuspensionClick(view.mainButton);
                }
                break;
            case 8:
                AdLauncher.showOffers(view.activity);
                break;
            case 9:
                // userId is null here when no user was logged in at construction.
                AppConnect.getInstance(view.activity).showOffers(view.activity, view.userId);
                if (view.clickListener != null) {
                    view.clickListener.onSuspensionClick(view.mainButton);
                }
                break;
            case 50: {
                CommonDialog dialog = new CommonDialog(view.activity);
                dialog.setMessage(view.activity.getString(2131231460));
                // A single button with a null listener.
                dialog.setButton(view.activity.getString(2131230845), (CommonDialogListener) null);
                dialog.show();
                if (view.clickListener != null) {
                    view.clickListener.onSuspensionClick(view.mainButton);
                }
                break;
            }
            case 103:
                new OfferDialog(view.activity, view.offerInfo.getContent()).show();
                break;
            case 104: {
                Intent intent = new Intent(view.activity, FMEarnMoneyActivity.class);
                intent.putExtra("from", 70);
                view.activity.startActivity(intent);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Fades the button: background alpha 40 of 255, and text alpha 102, which is 40% of 255,
     * keeping the offer's RGB. The background drawable is changed in place.
     */
    public void setAlpha() {
        mainButton.getBackground().setAlpha(40);
        if (offerInfo != null) {
            int red = (offerInfo.getTextColor() & 0x00ff0000) >> 16;
            int green = (offerInfo.getTextColor() & 0x0000ff00) >> 8;
            int blue = offerInfo.getTextColor() & 0x000000ff;
            mainButton.setTextColor(Color.argb(102, red, green, blue));//40%透明，red,green,blue值
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // A second finger closes the panel if it is open, snaps the button to the nearest side and
        // saves its position. Returning true takes the gesture away from the children.
        if (event.getPointerCount() > 1) {
            if (panelShown) {
                hidePanel();
            }
            snapToEdge(mainButton.getLeft(), mainButton.getTop(), true);
            return true;
        } else
            return super.onInterceptTouchEvent(event);
    }

    // Checks whether the centers of two rectangles {x, y, width, height} are close enough to overlap
    static boolean isOverlapping(SuspensionView view, int[] first, int[] second) {
        // Compares the distance between centers with half of buttonSize plus half of currentSize.
        // With 146 and 106 the threshold is 73 + 53 = 126. Centers (100,100) and (200,150) give
        // sqrt(100² + 50²) ≈ 111.8, so this returns true.
        int firstX = first[0] + first[2] / 2;
        int firstY = first[1] + first[3] / 2;
        int secondX = second[0] + second[2] / 2;
        int secondY = second[1] + second[3] / 2;
        int dx = Math.abs(firstX - secondX);
        int dy = Math.abs(firstY - secondY);
        return Math.sqrt(dx * dx + dy * dy) <= view.buttonSize / 2 + view.currentSize / 2;
    }

    /**
     * Slides the panel down by its own height over animDuration. The method itself changes neither
     * visibility nor panelShown, and PanelHideListener receives the animation's events.
     */
    final void hidePanel() {
        AnimationSet set = new AnimationSet(true);
        TranslateAnimation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
                0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 1.0f);
        animation.setDuration(animDuration);

        set.addAnimation(animation);
        set.setRepeatCount(1);

        set.setInterpolator(new LinearInterpolator());

        slidePanel.startAnimation(set);
        set.setAnimationListener(new PanelHideListener(this));
    }

    /**
     * Sets panelShown and makes the panel visible before it slides up from one panel height below
     * its resting place.
     */
    static void showPanel(SuspensionView view) {
        view.panelShown = true;
        view.slidePanel.setVisibility(View.VISIBLE);
        AnimationSet set = new AnimationSet(true);
        TranslateAnimation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
                0.0f, Animation.RELATIVE_TO_SELF, 1.0f,
                Animation.RELATIVE_TO_SELF, 0.0f);
        animation.setDuration(view.animDuration);

        set.addAnimation(animation);
        set.setRepeatCount(1);

        set.setInterpolator(new LinearInterpolator());

        view.slidePanel.startAnimation(set);
        set.setAnimationListener(new PanelShowListener(view));
    }

    /**
     * The ratio of the two sizes gives the scale: 146 / 106 ≈ 1.377 to enlarge and ≈ 0.726 to
     * shrink at density 2. It is applied around the icon's center over animDuration - 100 = 100
     * ms.
     */
    static void scaleIcon(SuspensionView view, boolean enlarge) {
        float scale;
        if (enlarge) {
            scale = (float) view.expandedSize / view.baseSize;
        } else {
            scale = (float) view.baseSize / view.expandedSize;
        }
        AnimationSet set = new AnimationSet(true);
        ScaleAnimation animation = new ScaleAnimation(1.0f, scale, 1.0f, scale,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(view.animDuration - 100);

        set.addAnimation(animation);
        set.setRepeatCount(1);

        set.setInterpolator(new LinearInterpolator());

        view.iconButton.startAnimation(set);
        set.setAnimationListener(new IconScaleListener(view, enlarge));
    }

    /**
     * Picks the side by comparing the button's center with the screen midpoint. The offset is
     * measured in button widths because the animation is RELATIVE_TO_SELF. With width 1080 and
     * button 146, x = 700 has center 773 > 540, so snapX is 934 and the offset is (1080 - 700 -
     * 146) / 146 ≈ 1.6. With x = 200, snapX is 0 and the offset is -200 / 146 ≈ -1.37.
     */
    final void snapToEdge(int x, int y, boolean saveScreenLocation) {
        int snapX = 0;
        float offset = 0.0f;
        if (x + buttonSize / 2 > screenWidth / 2) {
            snapX = screenWidth - buttonSize;
            offset = (float) (screenWidth - x - buttonSize) / buttonSize;
        } else {
            snapX = 0;
            offset = -(float) x / buttonSize;
        }

        AnimationSet set = new AnimationSet(true);
        TranslateAnimation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
                offset, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f);

        animation.setDuration(animDuration);

        set.setDuration(animDuration);
        set.addAnimation(animation);
        set.setRepeatCount(1);
        // With one repeat in REVERSE, the motion plays forward and then back.
        // SnapAnimationListener receives the target snapX and the unchanged y.
        set.setRepeatMode(Animation.REVERSE);

        set.setInterpolator(new LinearInterpolator());

        mainButton.startAnimation(set);
        set.setAnimationListener(new SnapAnimationListener(this, snapX, y));
        // The storage keys depend on the activity's local class name, so each listed screen keeps
        // its own remembered position. y is stored as it was passed in, and only x is snapped.
        if (saveScreenLocation) {
            String storeX = "";
            String storeY = "";
            if (activity.getLocalClassName().equals("say.FMSayActivity")) {
                storeX = "FMSayActivity_SuspensionView_X";
                storeY = "FMSayActivity_SuspensionView_Y";
            } else if (activity.getLocalClassName().equals("sale.FMDMCollectActivity")) {
                storeX = "FMDMCollectActivity_SuspensionView_X";
                storeY = "FMDMCollectActivity_SuspensionView_Y";
            } else if (activity.getLocalClassName().equals("sale.FMSaleListActivity")) {
                storeX = "FMSaleListActivity_SuspensionView_X";
                storeY = "FMSaleListActivity_SuspensionView_Y";
            } else if (activity.getLocalClassName().equals("parity.FMComparePriceActivity")) {
                storeX = "FMComparePriceActivity_SuspensionView_X";
                storeY = "FMComparePriceActivity_SuspensionView_Y";
            }
            TipsStateStore.getInstance().putInt(storeX, snapX);
            TipsStateStore.getInstance().putInt(storeY, y);
        }


    }

    /**
     * Nulls the bitmap after recycling so that a second call skips it. Types 3 and 9 close the SDK
     * session that handleOfferClick opens for them. The timer is stopped so its task stops firing.
     * offerInfo must still be non-null here.
     */
    public final void release() {
        if (backgroundBitmap != null && !backgroundBitmap.isRecycled()) {
            backgroundBitmap.recycle();
            backgroundBitmap = null;
        }
        int type = offerInfo.getType();
        if (type == 3) {
            OffersManager.getInstance(activity).onAppExit();
        } else if (type == 9) {
            AppConnect.getInstance(activity).close();
        }

        if (autoHideTimer != null) {
            autoHideTimer.cancel();
            autoHideTimer.purge();
            autoHideTimer = null;
        }
    }

    /**
     * Its parameter type differs from View's, so this overloads rather than overrides
     * setOnClickListener. The stored listener is the one handleOfferClick notifies for types 3, 9
     * and 50.
     */
    public void setOnClickListener(OnSuspensionClickListener listener) {
        clickListener = listener;
    }
}
