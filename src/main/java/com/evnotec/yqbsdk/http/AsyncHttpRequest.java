/*
 * Performs one blocking POST through HttpUtils.doPost and reports the outcome to its
 * ResponseHandlerInterface. An AtomicBoolean done flag is shared between the worker thread and
 * cancel(), and whichever sets it first decides the callbacks. A cancelled request gets only
 * onFinish, while a completed one gets onSuccess or onFailure followed by onFinish.
 */
package com.evnotec.yqbsdk.http;

import com.evnotec.yqbsdk.util.HttpUtils;
import com.evnotec.yqbsdk.util.LogUtils;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class AsyncHttpRequest implements Runnable {

    private String url;
    private Map params;
    private ResponseHandlerInterface responseHandler;
    private Object lock;
    private AtomicBoolean done;

    public AsyncHttpRequest(String url, Map params,
                            ResponseHandlerInterface responseHandler, Object lock) {
        done = new AtomicBoolean();
        this.url = url;
        this.params = params;
        this.responseHandler = responseHandler;
        this.lock = lock;
    }

    @Override
    public void run() {

        // Checked before taking the lock so a request cancelled while queued does not wait on
        // other requests for the same URL.
        if (!this.isDone()) {
            if (this.lock != null) {
                synchronized (lock) {
                    this.execute();
                }
            } else {
                this.execute();
            }
        }

    }

    private void execute() {
        // Checked again inside the lock because cancel may have run while this thread waited for
        // it.
        if (!this.isDone()) {
            try {
                String responseContent = HttpUtils.doPost(this.params, this.url);
                // 请求成功，获取请求结果，并回调
                if (this.done.compareAndSet(false, true)) {
                    this.responseHandler.onSuccess(responseContent);
                    this.responseHandler.onFinish();
                }
            } catch (IOException e) {
                // 请求失败，进行回调
                if (this.done.compareAndSet(false, true)) {
                    this.responseHandler.onFailure(e);
                    this.responseHandler.onFinish();
                }
            }
        }

    }

    public boolean isDone() {
        return this.done.get();
    }

    public void cancel() {
        // 请求未完成就进行取消，进行回调
        if (this.done.compareAndSet(false, true)) {
            LogUtils.i("request:" + url + " canceled");
            this.responseHandler.onFinish();
        }
    }
}
