package com.evberel;

import android.view.View;

import java.util.List;

/**
 * Hears the deep tasks' load: they replace the second page's rows (and the started deep tasks that
 * waited for it); with none, the page says so and offers to try again.
 */
class DeepTasksCallback implements LoadCallback {
    private final MkynjoNativeActivity activity;

    DeepTasksCallback(MkynjoNativeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onLoaded(String money, List deepTasks) {
        MkynjoOfferHelpService.pendingDeepTasks.clear();
        activity.deepLoaded = true;
        activity.itemsPage2.clear();
        activity.itemsPage2.addAll(deepTasks);
        activity.adapterPage2.notifyDataSetChanged();
        activity.stopProgressText(1);
        if (deepTasks.isEmpty()) {
            activity.resultLayoutPage2.setVisibility(View.VISIBLE);
            activity.failIconPage2.setVisibility(View.GONE);
            activity.refreshIconPage2.setVisibility(View.VISIBLE);
            activity.failTitlePage2.setVisibility(View.GONE);
            activity.failMessagePage2.setText("暂时无数据,请重试");
        }
    }
}
