/*
 * Cancel handle that holds its AsyncHttpRequest only weakly, so handlers kept in AsyncHttpClient's
 * map do not keep finished requests alive.
 */
package com.evnotec.yqbsdk.http;

import java.lang.ref.WeakReference;

public class RequestHandler {

    private final WeakReference request;

    public RequestHandler(AsyncHttpRequest request) {
        this.request = new WeakReference(request);
    }

    public void cancel() {
        AsyncHttpRequest asyncRequest = (AsyncHttpRequest) this.request.get();
        if (asyncRequest != null) {
            asyncRequest.cancel();
        }
    }

    public boolean isDone() {
        AsyncHttpRequest asyncRequest = (AsyncHttpRequest) this.request.get();
        // A request that has been collected counts as done.
        return asyncRequest == null || asyncRequest.isDone();
    }

    /**
     * Used by AsyncHttpClient to prune its lists; once done, the reference is cleared, so later
     * calls see null and keep returning true.
     */
    public boolean shouldBeGarbageCollected() {
        boolean should = this.isDone();
        if (should) {
            this.request.clear();//请求已经完成，清理掉引用
        }

        return should;
    }

}
