package com.evberel;

import java.util.ArrayList;
import java.util.List;

/**
 * The tasks the user started from a detail screen (downloaded their app) whose list has not been
 * reloaded since: the task list reloads on its next resume while one waits here.
 */
final class MkynjoOfferHelpService {
    static final List pendingTasks = new ArrayList();
    static final List pendingDeepTasks = new ArrayList();

    private MkynjoOfferHelpService() {
    }
}
