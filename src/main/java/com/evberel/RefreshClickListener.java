package com.evberel;

import android.view.View;

/**
 * The task page's retry icon: loads the task list again.
 */
class RefreshClickListener implements View.OnClickListener {
    private final MkynjoNativeActivity activity;

    RefreshClickListener(MkynjoNativeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.taskLoaded = false;
        activity.loadTodayTasks();
    }
}
