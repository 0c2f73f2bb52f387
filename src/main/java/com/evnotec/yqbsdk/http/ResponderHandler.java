/*
 * Forwards every message to the AsyncHttpResponseHandler it was built for, on the thread of the
 * Looper this Handler is bound to.
 */
package com.evnotec.yqbsdk.http;

import android.os.Handler;
import android.os.Message;

class ResponderHandler extends Handler {

    private final AsyncHttpResponseHandler mResponder;

    ResponderHandler(AsyncHttpResponseHandler responder) {
        this.mResponder = responder;
    }

    @Override
    public void handleMessage(Message msg) {
        this.mResponder.handleMessage(msg);
    }

}
