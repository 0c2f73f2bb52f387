// A stand-in for the Youmi ad SDK's AdManager, for running here: no ad service is reached.
package aa.oo.pp;

import android.content.Context;

public final class AdManager {
    private static final AdManager INSTANCE = new AdManager();

    private AdManager() {
    }

    public static AdManager getInstance(Context context) {
        return INSTANCE;
    }

    public void init(String appId, String appSecret, boolean testMode) {
    }
}
