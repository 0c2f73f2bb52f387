// A stand-in for the DOW offer-wall SDK, for running here: it shows nothing and pays nothing.
package cn.dow.android;

import android.content.Context;

public final class DOW {
    private static final DOW INSTANCE = new DOW();

    private DOW() {
    }

    public static DOW getInstance(Context context) {
        return INSTANCE;
    }

    public void init() {
    }

    public void setUserId(String userId) {
    }

    public void show(Context context) {
    }
}
