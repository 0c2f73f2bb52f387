package com.evberel;

import android.view.View;

/**
 * The deep-task page's retry icon: loads the deep tasks again.
 */
class RetryClickListener implements View.OnClickListener {
    private final MkynjoNativeActivity activity;

    RetryClickListener(MkynjoNativeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.loadDeepTasks();
    }
}
