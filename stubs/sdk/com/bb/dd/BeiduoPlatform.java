// A stand-in for the Beiduo offer-wall SDK, for running here: it shows nothing and pays nothing.
package com.bb.dd;

import android.content.Context;

public final class BeiduoPlatform {
    private BeiduoPlatform() {
    }

    public static void setAppId(Context context, String appId, String appKey) {
    }

    public static void setUserId(String userId) {
    }

    public static void showOfferWall(Context context) {
    }
}
