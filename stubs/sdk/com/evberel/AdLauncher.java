// A stand-in for the offer wall's ad service, for running here: it has no offers and pays nothing,
// so the task lists it answers are empty and it gives no money.
package com.evberel;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

final class AdLauncher {
    private AdLauncher() {
    }

    /** Answers a page of the task list, later on the main thread: no tasks. */
    static void loadTasks(Activity activity, String page, final TaskListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                listener.onTasksLoaded(new ArrayList());
            }
        });
    }

    /** Answers the user's money and deep tasks, later on the main thread: no money, no tasks. */
    static void load(Activity activity, final LoadCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                callback.onLoaded(null, new ArrayList());
            }
        });
    }
}
