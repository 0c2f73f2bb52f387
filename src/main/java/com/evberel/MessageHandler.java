package com.evberel;

import android.os.Handler;
import android.os.Message;

/**
 * The task screen's main-thread handler: a message's what is the page (0 tasks, 1 deep tasks) and
 * its arg1 the percent that page's loading counter shows.
 */
class MessageHandler extends Handler {
    private final MkynjoNativeActivity activity;

    MessageHandler(MkynjoNativeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        (msg.what == 0 ? activity.percentText : activity.percentTextPage2).setText(msg.arg1 + "%");
    }
}
