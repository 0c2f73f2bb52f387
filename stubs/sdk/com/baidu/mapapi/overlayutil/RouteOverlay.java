// A stand-in for the Baidu map demo's route overlay base, for running here: the stand-in route search
// finds no route, and a route line carries no points to draw, so a route adds nothing to the map.
package com.baidu.mapapi.overlayutil;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.search.core.RouteLine;

public abstract class RouteOverlay<L extends RouteLine<?>> implements BaiduMap.OnMarkerClickListener {
    private final BaiduMap baiduMap;
    private L routeLine;

    protected RouteOverlay(BaiduMap baiduMap) {
        this.baiduMap = baiduMap;
    }

    /** The icon of the route's start; null for the default. */
    public BitmapDescriptor getStartMarker() {
        return null;
    }

    /** The icon of the route's end; null for the default. */
    public BitmapDescriptor getTerminalMarker() {
        return null;
    }

    public void setData(L routeLine) {
        this.routeLine = routeLine;
    }

    public void addToMap() {
    }

    public void zoomToSpan() {
    }

    /** The overlay draws no markers of its own, so a tap is left unhandled. */
    @Override
    public boolean onMarkerClick(Marker marker) {
        return false;
    }
}
