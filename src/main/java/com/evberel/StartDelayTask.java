package com.evberel;

import java.util.TimerTask;

/**
 * Runs once after the task screen resumes: when the user came back from a task's detail screen
 * (pendingRefresh), the task list is loaded again, since the task may have changed.
 */
class StartDelayTask extends TimerTask {
    private final MkynjoNativeActivity activity;

    StartDelayTask(MkynjoNativeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.uiHandler.post(new Runnable() {
            public void run() {
                if (activity.pendingRefresh && !activity.isFinishing()) {
                    activity.pendingRefresh = false;
                    activity.taskLoaded = false;
                    activity.loadTodayTasks();
                }
            }
        });
    }
}
