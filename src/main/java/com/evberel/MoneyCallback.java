package com.evberel;

import android.content.Context;

import java.util.List;

/**
 * Shows the user's money in the title bar when it may show, and keeps it ("moneyNumber") for the
 * next start; no money leaves the bar as it is.
 */
class MoneyCallback implements LoadCallback {
    private final MkynjoNativeActivity activity;

    MoneyCallback(MkynjoNativeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onLoaded(String money, List deepTasks) {
        if (money == null) {
            return;
        }
        activity.getSharedPreferences(DpUtil.PREFS, Context.MODE_PRIVATE).edit().putString("moneyNumber", money)
                .apply();
        if (!PrefUtil.getShowMoney(activity).equals("false")) {
            activity.moneyText.setText(money);
            activity.moneyDisplayed = true;
        }
    }
}
