// A stand-in for the DevInit offer-wall SDK, for running here: it shows nothing and pays nothing.
package com.mobiqfeim;

import android.content.Context;

public final class DevInit {
    private DevInit() {
    }

    public static void initGoogleContext(Context context, String appId) {
    }

    public static void setCurrentUserID(Context context, String userId) {
    }

    public static void showOffers(Context context) {
    }
}
