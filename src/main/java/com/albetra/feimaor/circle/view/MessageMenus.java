/*
 * A horizontal segmented menu built from a list of labels. setMenusText builds one clickable
 * segment per label and applies the default selection. setSelected paints the segments, with
 * distinct left, right and centre backgrounds and a checked or unchecked look for each. Each
 * segment holds a hidden badge image kept in iconViews, which showBadge reveals.
 */
package com.albetra.feimaor.circle.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.albetra.feimaor.FeimaorApplication;
import com.albetra.feimaor.R;
import com.albetra.feimaor.circle.util.DensityUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class MessageMenus extends LinearLayout {

    private Context context;
    /**
     * Holds one LinearLayout per segment in label order; indexes match the positions given to
     * setSelected and to the click listeners.
     */
    private LinkedList menuLayouts;
    private float density = FeimaorApplication.getInstance().getAppResources().getDisplayMetrics().density;
    /**
     * Stays 0 when the platform version string cannot be parsed, which selects the non-v14
     * backgrounds.
     */
    private int sdkVersion = 0;

    private int textSize = 16;
    private int iconSize = 5;
    private List iconViews = new ArrayList();
    OnMenuClickListener menuClickListener;

    public MessageMenus(Context context) {
        super(context);
        this.context = context;
        menuLayouts = new LinkedList();
    }

    public MessageMenus(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        menuLayouts = new LinkedList();
    }

    @SuppressLint("NewApi")
    public MessageMenus(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        menuLayouts = new LinkedList();
    }

    /**
     * 根据传入的数组文字类型创建相应的按钮
     * @param texts 按钮的文字内容
     * @param defaultSelectedPosition  默认选中的按钮坐标
     */
    public void setMenusText(List texts, int defaultSelectedPosition) {
        this.setOrientation(LinearLayout.HORIZONTAL);
        // Build.VERSION.SDK is a string, so it is parsed here; a failure is only logged.
        String osVersion = Build.VERSION.SDK;
        try {
            sdkVersion = Integer.parseInt(osVersion);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if(texts != null){
            // A second call replaces the segments and badges of the first.
            removeAllViews();
            menuLayouts.clear();
            iconViews.clear();
            for (int i = 0; i < texts.size(); i++) {
                //每个btn添加对应的点击事件
                LinearLayout menuLayout = new LinearLayout(context);
                menuLayout.setOrientation(LinearLayout.HORIZONTAL);
                menuLayout.setGravity(Gravity.CENTER);
                String text = (String) texts.get(i);

                TextView menuTextView = new TextView(context);
                menuTextView.setTag("text1");
                menuTextView.setText(text);
                menuTextView.setTextSize(textSize);
                menuTextView.setSingleLine();
                menuLayout.addView(menuTextView);

                // The badge is a 5dp square placed 2dp to the right of the label.
                int realIconSize = DensityUtils.dpToPx(context, iconSize);
                LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(realIconSize, realIconSize);
                iconParams.setMargins((int)(2 * density), 0, 0, 0);
                ImageView iconImageView = new ImageView(context);
                iconViews.add(i, iconImageView);
                iconImageView.setBackgroundResource(R.drawable.message_count_badge_bg);
                iconImageView.setVisibility(View.GONE);
                menuLayout.addView(iconImageView, iconParams);

                menuLayouts.add(menuLayout);

                // Equal weights share the width evenly, and a -2dp left margin overlaps each
                // segment after the first onto its neighbour.
                LinearLayout.LayoutParams menuParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int)(40 * density));
                menuParams.weight = 1;

                if (i != 0) {
                    menuParams.setMargins((int)(-2 * density), 0, 0, 0);
                }
                // Each listener gets this menu and the segment index.
                menuLayout.setOnClickListener(new MenuItemClickListener(this, i));
                this.addView(menuLayout, menuParams);
            }

            // Runs only when texts is non-null; a null list leaves the existing segments
            // unchanged.
            this.setSelected(defaultSelectedPosition);
        }
    }

    public void setSelected(int position){
        if(menuLayouts != null){
            for(int i=0; i< menuLayouts.size(); i++){
                LinearLayout layout = (LinearLayout)menuLayouts.get(i);
                if(layout != null){
                    TextView menuTextView = (TextView)layout.findViewWithTag("text1");
                    if(menuTextView != null){
                        // The first segment takes the left style even when it is also the last, so
                        // a single segment is drawn as a left piece.
                        if(i == 0){
                            if(i == position){
                                menuTextView.setTextColor(0xffffffff);
                                if(sdkVersion >= 14){
                                    layout.setBackgroundResource(R.drawable.menu_item_left_checked_v14);
                                }else{
                                    layout.setBackgroundResource(R.drawable.menu_item_left_checked);
                                }
                            }else{
                                menuTextView.setTextColor(getResources().getColor(R.color.text_color_666666));
                                if(sdkVersion >= 14){
                                    layout.setBackgroundResource(R.drawable.menu_item_left_v14);
                                }else{
                                    layout.setBackgroundResource(R.drawable.menu_item_left);
                                }
                            }
                        }else if(i == menuLayouts.size()-1){
                            // A position outside 0..size-1 matches no segment and leaves every
                            // segment unchecked.
                            if(i == position){
                                menuTextView.setTextColor(0xffffffff);
                                if(sdkVersion >= 14){
                                    layout.setBackgroundResource(R.drawable.menu_item_right_checked_v14);
                                }else{
                                    layout.setBackgroundResource(R.drawable.menu_item_right_checked);
                                }
                            }else{
                                menuTextView.setTextColor(getResources().getColor(R.color.text_color_666666));
                                if(sdkVersion >= 14){
                                    layout.setBackgroundResource(R.drawable.menu_item_right_v14);
                                }else{
                                    layout.setBackgroundResource(R.drawable.menu_item_right);
                                }
                            }
                        }else{
                            // Centre segments use the same drawables on every platform version.
                            if(i == position){
                                menuTextView.setTextColor(0xffffffff);
                                layout.setBackgroundResource(R.drawable.menu_item_center_checked);
                            }else{
                                menuTextView.setTextColor(getResources().getColor(R.color.text_color_666666));
                                layout.setBackgroundResource(R.drawable.menu_item_center);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * menu的点击事件
     */
    public void setOnClickListener(OnMenuClickListener listener) {
        // Stores the listener for menu clicks; the View click listener of the menu itself is left
        // untouched.
        this.menuClickListener = listener;
    }

    public final void showBadge(){
        ((ImageView)iconViews.get(1)).setVisibility(View.VISIBLE);
    }
}
