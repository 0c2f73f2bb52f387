// A stand-in for the Baidu map SDK's MapView, for running here: no map tiles, a plain ground on
// which the markers' icons and the info window stand at their points around the centre.
package com.baidu.mapapi.map;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.baidu.mapapi.model.LatLng;

import java.util.IdentityHashMap;
import java.util.Map;

public class MapView extends FrameLayout {
    private static final int GROUND_COLOR = 0xFFE6EDE0;

    private final BaiduMap map = new BaiduMap(this);
    /** Each shown view and the point its bottom centre stands on. */
    private final Map<View, LatLng> anchors = new IdentityHashMap<View, LatLng>();

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setBackgroundColor(GROUND_COLOR);
        // A tap on the ground reports the centre as the tapped point.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                map.mapTapped(map.getCenter());
            }
        });
    }

    public BaiduMap getMap() {
        return map;
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
        map.clear();
    }

    /** Rebuilds the shown views from the map's markers and info window. */
    void refresh() {
        removeAllViews();
        anchors.clear();
        for (Overlay overlay : map.getOverlays()) {
            if (overlay instanceof Marker) {
                final Marker marker = (Marker) overlay;
                ImageView icon = new ImageView(getContext());
                if (marker.getIcon() != null) {
                    icon.setImageResource(marker.getIcon().resourceId);
                }
                icon.setContentDescription(marker.getTitle());
                icon.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        map.markerTapped(marker);
                    }
                });
                show(icon, marker.getPosition());
            }
        }
        InfoWindow window = map.getInfoWindow();
        if (window != null) {
            if (window.view.getParent() instanceof ViewGroup) {
                ((ViewGroup) window.view.getParent()).removeView(window.view);
            }
            show(window.view, window.position);
        }
        requestLayout();
        invalidate();
    }

    private void show(View view, LatLng point) {
        addView(view, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        anchors.put(view, point);
    }

    /**
     * Puts the centre in the middle and scales so that the farthest marker lies within 40% of the
     * shorter side from it.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        LatLng center = map.getCenter();
        if (center == null) {
            return;
        }
        int width = right - left;
        int height = bottom - top;
        double reach = 0;
        for (LatLng point : anchors.values()) {
            if (point != null) {
                reach = Math.max(reach, Math.max(Math.abs(point.latitude - center.latitude),
                        Math.abs(point.longitude - center.longitude)));
            }
        }
        double scale = reach == 0 ? 0 : Math.min(width, height) * 0.4 / reach;
        InfoWindow window = map.getInfoWindow();
        for (Map.Entry<View, LatLng> entry : anchors.entrySet()) {
            View child = entry.getKey();
            LatLng point = entry.getValue() == null ? center : entry.getValue();
            int x = width / 2 + (int) ((point.longitude - center.longitude) * scale);
            int y = height / 2 - (int) ((point.latitude - center.latitude) * scale);
            if (window != null && child == window.view) {
                y += window.yOffset;
            }
            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();
            child.layout(x - childWidth / 2, y - childHeight, x - childWidth / 2 + childWidth, y);
        }
    }
}
