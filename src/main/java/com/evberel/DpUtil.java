package com.evberel;

import android.app.Activity;
import android.content.Context;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

final class DpUtil {
    /** The offer wall's preferences file. */
    static final String PREFS = "evberel";

    private DpUtil() {
    }

    /** The screen's width in pixels. */
    static int getScreenWidth(Activity activity) {
        return activity.getResources().getDisplayMetrics().widthPixels;
    }

    /** Density-independent pixels to pixels, rounded. */
    static int dip2px(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    static String getPrefString(Context context, String key, String defValue) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(key, defValue);
    }

    /**
     * An ad's fields from its JSON object text, each value as text (an array keeps its JSON form,
     * such as ["a","b"]); text that is no JSON object gives an empty map.
     */
    static HashMap parseMap(String json) {
        HashMap map = new HashMap();
        if (json == null) {
            return map;
        }
        try {
            JSONObject object = new JSONObject(json);
            for (Iterator keys = object.keys(); keys.hasNext();) {
                String key = (String) keys.next();
                map.put(key, object.get(key).toString());
            }
        } catch (JSONException e) {
            map.clear();
        }
        return map;
    }
}
