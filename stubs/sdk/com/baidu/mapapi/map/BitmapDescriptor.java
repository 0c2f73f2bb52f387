// A stand-in for the Baidu map SDK's BitmapDescriptor, for running here: a marker icon, kept as a
// drawable resource.
package com.baidu.mapapi.map;

public final class BitmapDescriptor {
    final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
