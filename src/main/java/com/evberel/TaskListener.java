package com.evberel;

import java.util.List;

/**
 * Hears the answer to AdLauncher.loadTasks: the page's tasks, one HashMap of an ad's fields each, or
 * an error code when the list could not be had.
 */
interface TaskListener {
    void onTasksLoaded(List advertises);

    void showTaskResult(String errorCode);
}
