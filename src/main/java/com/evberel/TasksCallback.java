package com.evberel;

import java.util.List;

/**
 * Hears a reload of the task list: the answer replaces the rows shown (and the started tasks that
 * waited for it), and a failure lets the next load try again.
 */
class TasksCallback implements TaskListener {
    private final MkynjoNativeActivity activity;

    TasksCallback(MkynjoNativeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onTasksLoaded(List advertises) {
        MkynjoOfferHelpService.pendingTasks.clear();
        activity.items.clear();
        activity.adapter.notifyDataSetChanged();
        activity.onTasksLoaded(advertises);
    }

    @Override
    public void showTaskResult(String errorCode) {
        activity.taskLoaded = false;
        activity.showTaskResult(errorCode);
    }
}
