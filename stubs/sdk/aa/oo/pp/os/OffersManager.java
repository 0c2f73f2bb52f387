// A stand-in for the Youmi offer wall, for running here: it shows nothing and pays nothing.
package aa.oo.pp.os;

import android.content.Context;

public final class OffersManager {
    private static final OffersManager INSTANCE = new OffersManager();

    private OffersManager() {
    }

    public static OffersManager getInstance(Context context) {
        return INSTANCE;
    }

    public void onAppLaunch() {
    }

    public void onAppExit() {
    }

    public void setCustomUserId(String userId) {
    }

    public void showOffersWall() {
    }
}
