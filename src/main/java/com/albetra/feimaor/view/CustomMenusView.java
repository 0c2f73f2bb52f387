/*
 * Builds a horizontal row of equal-width text tabs and highlights one of them. setMenusText
 * creates one TextView per label, gives each a MenuItemClickHandler carrying its index, and adds
 * it both to the layout and to the views list. It then calls setSelected, which walks that list
 * and styles each tab by its position (first, last or middle) and by whether it is the chosen one.
 * sdkVersion is filled in only by setMenusText, so until that runs setSelected picks the drawables
 * meant for SDK levels below 14.
 */
package com.albetra.feimaor.view;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.albetra.feimaor.FeimaorApplication;
import com.albetra.feimaor.R;

import java.util.LinkedList;
import java.util.List;

/**
 * 多个Tab标签按钮组合在一起的View
 */
public class CustomMenusView extends LinearLayout {

    private Context context;
    /**
     * Holds the same TextViews that setMenusText adds as children, in the same order. A list
     * position therefore equals the tab index used by setSelected and by the click handlers.
     */
    private LinkedList views;

    public CustomMenusView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        views = new LinkedList();
    }

    public CustomMenusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        views = new LinkedList();
    }

    public CustomMenusView(Context context) {
        super(context);
        this.context = context;
        views = new LinkedList();
    }

    /**
     * Read once per instance from the application's display metrics. It converts the 2 dp overlap
     * applied in setMenusText into pixels.
     */
    private float density = FeimaorApplication.getInstance().getUtil().getDisplayMetrics().density;
    private int sdkVersion = 0;
    public void setMenusText(List<String> texts, int selectIndex) {
        setOrientation(LinearLayout.HORIZONTAL);
        // Build.VERSION.SDK is a string. If parsing fails, the exception is only printed and
        // sdkVersion keeps its previous value, which is 0 on the first call.
        String ver = android.os.Build.VERSION.SDK;  
        try {
            sdkVersion = Integer.parseInt(ver);  
        } catch (Exception e) {  
            e.printStackTrace();  
        }
        // A null list leaves the existing tabs and the selection untouched.
        if (texts != null) { 
            views.clear();
            for (int i = 0; i < texts.size(); i++) {
                final String text = texts.get(i);
                TextView view = new TextView(context);
                view.setText(text);
                view.setTextSize(16);
                view.setSingleLine();
                view.setGravity(Gravity.CENTER);

                // Each handler is given its own index i, so a click can be mapped back to the tab
                // it came from.
                view.setOnClickListener(new MenuItemClickHandler(CustomMenusView.this, i));
                views.add(view);

                // With every tab at weight 1 the row's width is shared equally; for example, three
                // labels each get a third.
                LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
                params.weight = 1;
                // Every tab after the first is pulled 2 dp to the left so that it overlaps its
                // neighbour's edge. At a density of 2.0 this gives a left margin of -4 px.
                if (i != 0) {
                    params.setMargins((int) (-2 * density), 0,0, 0);

                }
                addView(view, params);
            }
            setSelected(selectIndex);
        }
    }

    /**
     * The chosen index gets white text and a "_sel" background; every other tab gets the RGB
     * 65,149,178 text colour and a "_normal" background. The first and last tabs use left and
     * right drawables, with "_4" variants from SDK level 14 up, and the tabs in between use the
     * middle drawables. A single tab counts as the first one. An index outside 0..size-1 leaves
     * every tab unselected.
     */
    public void setSelected(int index) {
        if (views != null) {
            for (int i = 0; i < views.size(); i++) {
                TextView view = (TextView) views.get(i);
                if (view != null) {
                    if (i == 0) {
                        if (i == index) {
                            view.setTextColor(Color.WHITE);
                            if(sdkVersion >= 14){
                                view.setBackgroundResource(R.drawable.menusview_left_sel_4);
                            } else {
                                view.setBackgroundResource(R.drawable.menusview_left_sel);
                            }
                        } else {
                            view.setTextColor(Color.rgb(65, 149, 178));
                            if(sdkVersion >= 14){
                                view.setBackgroundResource(R.drawable.menusview_left_normal_4);
                            } else {
                                view.setBackgroundResource(R.drawable.menusview_left_normal);
                            }
                        }
                    } else if (i == views.size() - 1) {
                        if (i == index) {
                            view.setTextColor(Color.WHITE);
                            if(sdkVersion >= 14){
                                view.setBackgroundResource(R.drawable.menusview_right_sel_4);
                            } else {
                                view.setBackgroundResource(R.drawable.menusview_right_sel);
                            }
                        } else {
                            view.setTextColor(Color.rgb(65, 149, 178));
                            if(sdkVersion >= 14){
                                view.setBackgroundResource(R.drawable.menusview_right_normal_4);
                            } else {
                                view.setBackgroundResource(R.drawable.menusview_right_normal);
                            }
                        }
                    } else {
                        if (i == index) {
                            view.setTextColor(Color.WHITE);
                            view.setBackgroundResource(R.drawable.menusview_middle_sel);
                        } else {
                            view.setTextColor(Color.rgb(65, 149, 178));
                            view.setBackgroundResource(R.drawable.menusview_middle_normal);
                        }
                    }
                }
            }
        }
        
    }

    /**
     * Package-private field holding the listener passed to the method below. It stays null until
     * that method is called.
     */
    OnMenuItemClickListener itemClickListener;
    public void setOnClickListener(OnMenuItemClickListener listener) {
        itemClickListener = listener;
    }
}
