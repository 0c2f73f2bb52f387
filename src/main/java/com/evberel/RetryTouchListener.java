package com.evberel;

/**
 * The deep-task page's retry icon has the same pressed look.
 */
class RetryTouchListener extends RefreshTouchListener {
    RetryTouchListener(MkynjoNativeActivity activity) {
        super(activity);
    }
}
