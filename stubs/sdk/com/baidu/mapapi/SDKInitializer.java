// A stand-in for the Baidu map SDK's SDKInitializer, for running here: the stand-in map needs no setup.
package com.baidu.mapapi;

import android.content.Context;

public final class SDKInitializer {
    private SDKInitializer() {
    }

    public static void initialize(Context context) {
    }
}
