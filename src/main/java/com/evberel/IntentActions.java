package com.evberel;

/**
 * Broadcast actions, each sent after the app's package name and a dot: the started tasks or deep
 * tasks are to be brought up to date.
 */
final class IntentActions {
    static final String ACTION_TASK_UPDATE = "TASK_UPDATE";
    static final String ACTION_DEEP_TASK_UPDATE = "DEEP_TASK_UPDATE";

    private IntentActions() {
    }
}
