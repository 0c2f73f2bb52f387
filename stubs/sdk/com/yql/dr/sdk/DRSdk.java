// A stand-in for the DR offer-wall SDK, for running here: it shows nothing and pays nothing.
package com.yql.dr.sdk;

import android.content.Context;

public final class DRSdk {
    private DRSdk() {
    }

    public static void initialize(Context context, boolean debug, String userId) {
    }

    public static void showOfferWall(Context context, int type) {
    }
}
