package com.android.Mobi.fmutils;

/**
 *  负责分发请求的各个阶段的代码
 *
 */
public interface Delivery {
    /**
     * 准备执行请求
     * @param request 将要执行的请求
     */
    public void postPreExecute(Request<?> request);
    /**
     * 获得了请求后响应后准备执行
     * @param request 请求类
     * @param response 响应类
     */
    public void postResponse(Request<?> request, Response<?> response);

    public void postResponse(Request<?> request ,Response<?> response ,Runnable runnable);
    /**
     * 获得了请求后执行响应失败,而且失败信息也相应
     *
     * @param request 请求类
     * @param error 错误类型
     */
    public void postError(Request<?> request, FMutilsError error);
    /**
     * 重试请求
     */
    public void postRetry(Request<?> request);

    /**
     * 缓存
     */
    public void postUsedCache(Request<?> request);

    /**
     * 网络访问
     * @param request
     */
    public void postNetworking(Request<?> request);
    /**
     * 完成请求的最后一个执行,通知队列移除等处理
     */
    public void postFinish(Request<?> request);

    public void postCancel(Request<?> request);
    /**
     * 下载进度
     * @param request
     * @param downLoadSize
     * @param totalSize
     */
    public void postDownloadProgress(Request<?> request ,long downLoadSize ,long totalSize);
}
