// A stand-in for the Baidu map SDK's OverlayOptions, for running here: describes an overlay that
// BaiduMap.addOverlay creates.
package com.baidu.mapapi.map;

public abstract class OverlayOptions {
    OverlayOptions() {
    }

    abstract Overlay build();
}
