package com.evberel;

import java.util.List;

/**
 * Hears the answer to AdLauncher.load: the user's money (null when there is none to show) and the
 * deep tasks, one HashMap of an ad's fields each.
 */
interface LoadCallback {
    void onLoaded(String money, List deepTasks);
}
