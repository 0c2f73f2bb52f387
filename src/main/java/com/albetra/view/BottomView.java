/*
 * Five-tab bottom navigation bar (home, circle, scan, welfare, mine) that tracks the selected tab
 * as state 1 to 5 and reports clicks to a StateChangeListener. init inflates the layout into this
 * view, wires each tab group to onClick and draws the current skin. setSkin repaints all tabs in
 * their plain look and then highlights the tab for the current state with the global skin's icon
 * and colour. onClick and setState both change state and may call setSkin, and showRedDot toggles
 * a badge image.
 */
package com.albetra.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.albetra.FmTmApplication;
import com.albetra.R;
import com.albetra.entity.StartEntity;
import com.albetra.home.HomeActivity;
import com.albetra.skin.GlobalSkin;
import com.albetra.skin.Skin;

public class BottomView extends LinearLayout implements View.OnClickListener {

    /**
     * 1 home, 2 circle, 3 scan, 4 welfare, 5 mine; starts on home.
     */
    private int state = 1;
    private LinearLayout groupHome, groupCircle, groupScan, groupWelfare, groupMine;
    private TextView groupHomeText, groupCircleText, groupScanText, groupWelfareText, groupMineText;
    private ImageView groupHomeImage, groupCircleImage, groupScanImage, groupWelfareImage, groupMineImage;
    private ImageView redDot;   /*  点亮小红点  */
    private Skin skin;
    private StateChangeListener listener = null;

    public BottomView(Context context) {
        super(context);

        init(context);
    }

    public BottomView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public BottomView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public BottomView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        init(context);
    }

    private void init(Context context) {
        // Inflates with this as parent, so the tab views become children of this LinearLayout and
        // are looked up from it.
        View rootView = View.inflate(context, R.layout.view_activity_group_bottom, this);

        groupHome = (LinearLayout) rootView.findViewById(R.id.group_bottom_home);
        groupCircle = (LinearLayout) rootView.findViewById(R.id.group_bottom_circle);
        groupScan = (LinearLayout) rootView.findViewById(R.id.group_bottom_scan);
        groupWelfare = (LinearLayout) rootView.findViewById(R.id.group_bottom_welfare);
        groupMine = (LinearLayout) rootView.findViewById(R.id.group_bottom_mine);
        groupHome.setOnClickListener(this);
        groupCircle.setOnClickListener(this);
        groupScan.setOnClickListener(this);
        groupWelfare.setOnClickListener(this);
        groupMine.setOnClickListener(this);

        groupHomeImage = (ImageView) rootView.findViewById(R.id.group_bottom_home_image);
        groupCircleImage = (ImageView) rootView.findViewById(R.id.group_bottom_circle_image);
        groupScanImage = (ImageView) rootView.findViewById(R.id.group_bottom_scan_image);
        groupWelfareImage = (ImageView) rootView.findViewById(R.id.group_bottom_welfare_image);
        groupMineImage = (ImageView) rootView.findViewById(R.id.group_bottom_mine_image);

        // The scan icon is not set here; it comes from the skin in initImageAndText, reached
        // through setSkin at the end of init.
        groupHomeImage.setBackgroundResource(R.mipmap.tab_home);
        groupCircleImage.setBackgroundResource(R.mipmap.tab_forum);   /*  circle  */
        groupWelfareImage.setBackgroundResource(R.mipmap.tab_welfare);    /*  welfare  */
        groupMineImage.setBackgroundResource(R.mipmap.tab_mine);

        groupHomeText = (TextView) rootView.findViewById(R.id.group_bottom_home_text);
        groupCircleText = (TextView) rootView.findViewById(R.id.group_bottom_circle_text);
        groupScanText = (TextView) rootView.findViewById(R.id.group_bottom_scan_text);
        groupWelfareText = (TextView) rootView.findViewById(R.id.group_bottom_welfare_text);
        groupMineText = (TextView) rootView.findViewById(R.id.group_bottom_mine_text);
        redDot = (ImageView) rootView.findViewById(R.id.image_red_dot);
        showRedDot(false);

        setSkin();
    }

    public void setSkin() {
        // Reads the current global skin on each call, so calling this after a skin change repaints
        // the bar with the new skin.
        skin = GlobalSkin.getInstance().getSkin();

        initImageAndText();
        int currentColor;
        // The "app1" build highlights with the skin's base colour; other builds use the fixed
        // home_background colour.
        if (FmTmApplication.getInstance().getBuildVersion().equals("app1")){
        	currentColor = Color.parseColor(skin.baseColor);
        }else {
        	currentColor = ContextCompat.getColor(getContext(), R.color.home_background);
        }
        // State 3 has no case: scan has no highlighted look, and a setSkin while on it leaves
        // every tab plain.
        switch (state) {
            case 1:   /*  home  */
                groupHomeImage.setBackgroundDrawable(skin.bottomHome);
                groupHomeText.setTextColor(currentColor);
                break;
            case 2:   /*  forum  */
                groupCircleImage.setBackgroundDrawable(skin.bottomCircle);
                groupCircleText.setTextColor(currentColor);
                break;
            case 4:   /*  welfare  */
                groupWelfareImage.setBackgroundDrawable(skin.bottomWelfare);
                groupWelfareText.setTextColor(currentColor);
                break;
            case 5:   /*  mine  */
                groupMineImage.setBackgroundDrawable(skin.bottomMine);
                groupMineText.setTextColor(currentColor);
                break;
        }
    }

    /**
     * Reset step: every icon goes back to its default and every label turns white, so only the tab
     * picked in setSkin stands out. The scan icon always comes from the skin.
     */
    private void initImageAndText() {
        groupHomeImage.setBackgroundResource(R.mipmap.tab_home);
        groupCircleImage.setBackgroundResource(R.mipmap.tab_forum);   /*  circle  */
        groupScanImage.setBackgroundDrawable(skin.bottomScan);
        groupWelfareImage.setBackgroundResource(R.mipmap.tab_welfare);    /*  welfare  */
        groupMineImage.setBackgroundResource(R.mipmap.tab_mine);

        groupHomeText.setTextColor(Color.WHITE);
        groupCircleText.setTextColor(Color.WHITE);
        groupScanText.setTextColor(Color.WHITE);
        groupWelfareText.setTextColor(Color.WHITE);
        groupMineText.setTextColor(Color.WHITE);
    }

    @Override
    public void onClick(View v) {
        HomeActivity activity = FmTmApplication.getInstance().getHomeActivity();
        // While the home activity's progress layout is visible, every tab except scan ignores
        // clicks.
        if (activity != null && activity.isProgLayoutVisible() && v.getId() != R.id.group_bottom_scan) {
            return;
        }

        switch (v.getId()) {
            case R.id.group_bottom_home:
                state = 1;
                break;
            case R.id.group_bottom_circle:
                state = 2;
                break;
            case R.id.group_bottom_scan:
                state = 3;
                break;
            case R.id.group_bottom_welfare:
                state = 4;
                break;
            case R.id.group_bottom_mine:
                state = 5;
                break;
        }

        StartEntity startEntity = FmTmApplication.getInstance().getStartEntity();
        boolean noStartEntity = startEntity == null ? true : false;
        // The highlight moves only once the start entity exists, and never for scan, so a scan
        // click keeps the previous tab highlighted. The listener below is still told the new
        // state, including 3.
        if (!noStartEntity && state != 3) {
            setSkin();
        }

        if (listener != null) {
            listener.onStateChanged(state);
        }
    }

    public void setOnStateChangeListener(StateChangeListener listener) {
        this.listener = listener;
    }

    public int getState() {
        return state;
    }

    /**
     * Repaints only when the value changes; setting the current state again does nothing, even if
     * onClick skipped the repaint.
     */
    public void setState(int state) {
        if (this.state != state) {
            this.state = state;
            setSkin();
        }
    }

    /**
     * GONE rather than INVISIBLE, so the hidden dot takes no layout space.
     */
    public void showRedDot(boolean show) {
        if (show) {
            redDot.setVisibility(VISIBLE);
        } else {
            redDot.setVisibility(GONE);
        }
    }

    public interface StateChangeListener {
        void onStateChanged(int state);
    }
}
