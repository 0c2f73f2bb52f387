// A stand-in for the Baidu map SDK's Overlay, for running here: something drawn on the map.
package com.baidu.mapapi.map;

public abstract class Overlay {
    Overlay() {
    }
}
