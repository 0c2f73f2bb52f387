/*
 * Turns ResponseHandlerInterface calls, which may come from worker threads, into messages on a
 * Handler. Subclasses then receive handleStart, handleSuccess, handleFail and handleFinish on that
 * Handler's thread, in the order they were posted.
 */
package com.evnotec.yqbsdk.http;

import android.os.Handler;
import android.os.Message;

/**
 * 将回调方法代理到主线程中
 *
 */
public abstract class AsyncHttpResponseHandler implements ResponseHandlerInterface {

    /**
     * Created during construction with no Looper given, so the subclass must be instantiated on a
     * thread that has a Looper; all handle* methods run on that thread.
     */
    private Handler handler = new ResponderHandler(
            this);

    protected AsyncHttpResponseHandler() {
    }

    @Override
    public void onStart() {
        this.handler.sendEmptyMessage(0);
    }

    @Override
    public void onSuccess(String result) {
        this.handler.obtainMessage(1, result).sendToTarget();
    }

    @Override
    public void onFailure(Exception e) {
        this.handler.obtainMessage(2, e).sendToTarget();
    }

    @Override
    public void onFinish() {
        this.handler.sendEmptyMessage(3);
    }

    protected abstract void handleStart();

    protected abstract void handleSuccess(String result);

    protected abstract void handleFail(Exception e);

    protected abstract void handleFinish();

    /**
     * Codes: 0 start, 1 success with a String in obj, 2 failure with an Exception in obj, 3
     * finish; any other code is ignored.
     */
    final void handleMessage(Message msg) {
        switch (msg.what) {
            case 0:
                this.handleStart();
                break;
            case 1:
                this.handleSuccess((String) msg.obj);
                break;
            case 2:
                this.handleFail((Exception) msg.obj);
                break;
            case 3:
                this.handleFinish();
                break;
        }

    }
}
