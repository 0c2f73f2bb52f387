// A stand-in for the JPush client's JPushInterface, for running here: no push service is reached;
// it keeps the stopped/resumed switch and the action that an opened notification carries.
package cn.jpush.android.api;

import android.content.Context;

public final class JPushInterface {
    /** The action of the broadcast sent when the user opens a push notification. */
    public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";

    private static final String PREFS = "jpush_stand_in";
    private static final String KEY_STOPPED = "stopped";

    private JPushInterface() {
    }

    public static void init(Context context) {
    }

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }

    public static boolean isPushStopped(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_STOPPED, false);
    }

    public static void stopPush(Context context) {
        setStopped(context, true);
    }

    public static void resumePush(Context context) {
        setStopped(context, false);
    }

    private static void setStopped(Context context, boolean stopped) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_STOPPED, stopped).commit();
    }
}
