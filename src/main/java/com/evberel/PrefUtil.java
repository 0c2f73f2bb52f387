package com.evberel;

import android.content.Context;

/**
 * The offer wall's switches, kept as text in its preferences: whether the money shows ("false"
 * hides it) and whether new deep tasks wait to be seen ("true" shows the tab's dot).
 */
final class PrefUtil {
    private PrefUtil() {
    }

    static String getShowMoney(Context context) {
        return DpUtil.getPrefString(context, "show_money", "true");
    }

    static String getDeepTaskPoint(Context context) {
        return DpUtil.getPrefString(context, "deep_task_point", "false");
    }

    static void setDeepTaskPoint(Context context, String value) {
        context.getSharedPreferences(DpUtil.PREFS, Context.MODE_PRIVATE).edit().putString("deep_task_point", value)
                .apply();
    }
}
