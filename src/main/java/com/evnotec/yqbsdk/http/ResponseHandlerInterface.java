/*
 * Callbacks for AsyncHttpClient.post: onStart on the caller's thread, then from the worker
 * onSuccess or onFailure followed by onFinish, or onFinish alone when cancelled; when offline only
 * onFailure is called.
 */
package com.evnotec.yqbsdk.http;

public interface ResponseHandlerInterface {

    /**
     * 请求开始执行时调用
     */
    void onStart();

    /**
     * 请求成功后调用
     *
     * @param content 网络请求返回的数据
     */
    public void onSuccess(String content);

    /**
     * 请求失败调用，包括网络中断和响应异常
     */
    void onFailure(Exception failureException);

    /**
     * 请求结束时调用
     */
    void onFinish();
}
