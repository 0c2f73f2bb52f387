// A stand-in for ShareSDK's entry point, for running here: no sign-in service is rebuilt. A platform
// it hands out stands for this device's own account on that platform: an id made once per platform
// and kept in the app's preferences until removeAccount forgets it, with no name or picture.
package cn.sharesdk.framework;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public final class ShareSDK {
    private ShareSDK() {
    }

    /** The named platform, or null when the app names no such platform. */
    public static Platform getPlatform(Context context, final String name) {
        final int id;
        if ("SinaWeibo".equals(name)) {
            id = 1;
        } else if ("QZone".equals(name)) {
            id = 6;
        } else if ("WechatMoments".equals(name)) {
            id = 23;
        } else {
            return null;
        }
        SharedPreferences pref = context.getSharedPreferences("sharesdk_standin", Context.MODE_PRIVATE);
        String userId = pref.getString(name, null);
        if (userId == null) {
            userId = UUID.randomUUID().toString().replace("-", "");
            pref.edit().putString(name, userId).apply();
        }
        Platform platform = new Platform() {
            @Override
            public String getName() {
                return name;
            }

            @Override
            public int getId() {
                return id;
            }

            @Override
            public void removeAccount() {
                super.removeAccount();
                pref.edit().remove(name).apply();
            }
        };
        platform.getDb().setUserId(userId);
        return platform;
    }
}
