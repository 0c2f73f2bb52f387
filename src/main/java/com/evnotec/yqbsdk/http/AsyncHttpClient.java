/*
 * Sends HTTP POST requests and image downloads on background thread pools. Each post first checks
 * that a network is available, calls onStart, and runs an AsyncHttpRequest on a cached pool. It
 * returns a RequestHandler, and when a requestKey is given it records that handler so
 * cancelRequests can cancel the whole group. safePost passes a monitor object tied to the URL, so
 * requests to the same URL run one at a time. Image loads run an ImageLoader on the cached pool,
 * which hands downloads back through submitImageTask and shares per-URL monitors from getFileLock.
 */
package com.evnotec.yqbsdk.http;

import android.content.Context;

import com.evnotec.yqbsdk.util.Tools;
import com.evnotec.yqbsdk.util.naming.FileNameGenerator;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AsyncHttpClient {

    private Context context;
    /**
     * Cached pool that runs every AsyncHttpRequest and the first ImageLoader step, so a request
     * that blocks on its URL lock holds a thread without stopping other requests.
     */
    private ExecutorService executor;
    /**
     * Fixed pool of three threads, so at most three ImageLoadTask downloads run at once; further
     * tasks wait in its queue.
     */
    private ExecutorService executorImage;
    /**
     * URL to monitor object for safePost; an entry is created on first use and never removed.
     */
    private final Map apiLock;
    private final Map fileLock;
    /**
     * Caller-supplied requestKey to a LinkedList of RequestHandler; weak keys let an entry
     * disappear once the key object is otherwise unreachable.
     */
    private final Map requestMap;

    public AsyncHttpClient(Context context) {
        this.context = context;
        executor = Executors.newCachedThreadPool();
        executorImage = Executors.newFixedThreadPool(3);
        apiLock = new HashMap();
        fileLock = new HashMap();
        requestMap = new WeakHashMap();
    }

    /**
     * 对同一个api接口的调用会按照调用的顺序执行（同步） 适用于对同一个接口的一系列调用有顺序要求的情况下
     *
     * @param url              请求的地址
     * @param params           请求的参数
     * @param responseHandler  回调接口
     * @return 返回requestHanler，可以通过此对象取消本次的请求
     */
    public RequestHandler safePost(String url, Map params, ResponseHandlerInterface responseHandler,
                                   Object requestKey) {
        return this.post(url, params, responseHandler, requestKey, this.getApiLock(url));
    }

    public RequestHandler post(String url, Map params, ResponseHandlerInterface responseHandler,
                               Object requestKey) {
        return this.post(url, params, responseHandler, requestKey, null);
    }

    public RequestHandler safePost(String url, Map params,
                                   ResponseHandlerInterface responseHandler) {
        return this.post(url, params, responseHandler, null, this.getApiLock(url));
    }

    public RequestHandler post(String url, Map params,ResponseHandlerInterface responseHandler) {
        return this.post(url, params, responseHandler, null, null);
    }

    /**
     * Returns null when offline; in that case onFailure gets a NetworkException on the calling
     * thread and onStart is not called. A null lock means the request is not serialized.
     */
    public RequestHandler post(String url, Map params, ResponseHandlerInterface responseHandler,
                               Object requestKey, Object lock) {
        RequestHandler handler = null;
        if (Tools.isNetworkAvailable(this.context)) {
            // Called before the task is queued, so onStart precedes any callback from the worker
            // thread.
            responseHandler.onStart();
            AsyncHttpRequest request = new AsyncHttpRequest(url, params,
                    responseHandler, lock);
            executor.execute(request);
            handler = new RequestHandler(request);
            if (requestKey != null) {
                List requestList = (List) this.requestMap.get(requestKey);
                if (requestList == null) {
                    requestList = new LinkedList();
                    this.requestMap.put(requestKey, requestList);
                }
                requestList.add(handler);
                // Each new registration also prunes handlers whose request is done or already
                // collected, so a long-lived key's list does not grow with finished requests.
                Iterator it = requestList.iterator();
                while (it.hasNext()) {
                    if (((RequestHandler) it.next()).shouldBeGarbageCollected()) {
                        it.remove();
                    }
                }
            }
        } else {
            responseHandler.onFailure(new NetworkException());
        }

        return handler;
    }

    /**
     * Cancels every handler stored under the key; requests that already finished ignore the cancel
     * because their done flag is set. An unknown key does nothing.
     */
    public void cancelRequests(Object requestKey) {
        List requestList = (List) this.requestMap.get(requestKey);
        if (requestList != null) {
            Iterator it = requestList.iterator();
            while (it.hasNext()) {
                RequestHandler requestHandler = (RequestHandler) it
                        .next();
                requestHandler.cancel();
            }
            this.requestMap.remove(requestKey);// 取消后移除该key的全部请求句柄
        }
    }

    public void loadImage(String url, ImageLoadListener imageLoadListener) {
        this.loadImage(url, imageLoadListener, null);
    }

    /**
     * A null generator falls back to ImageLoader's default Md5FileNameGenerator; the loader itself
     * runs on the cached pool, not the image pool.
     */
    public void loadImage(String url, ImageLoadListener imageLoadListener,
                          FileNameGenerator fileNameGenerator) {

        ImageLoader loader = null;
        if (fileNameGenerator == null) {
            loader = new ImageLoader(this.context, url, imageLoadListener, this);
        } else {
            loader = new ImageLoader(this.context, url, imageLoadListener,
                    this, fileNameGenerator);
        }
        this.executor.execute(loader);
    }

    private Object getApiLock(String apiTag) {
        Object lock = this.apiLock.get(apiTag);
        if (lock == null) {
            lock = new Object();
            this.apiLock.put(apiTag, lock);
        }

        return lock;
    }

    /**
     * Returns the same monitor for equal strings; ImageLoader passes the URL, so its ImageLoadTask
     * locks on that same object.
     */
    public Object getFileLock(String filePath) {
        Object lock = this.fileLock.get(filePath);
        if (lock == null) {
            lock = new Object();
            this.fileLock.put(filePath, lock);
        }

        return lock;
    }

    /**
     * Used by ImageLoader to queue the actual download on the three-thread pool.
     */
    public void submitImageTask(Runnable imageTask) {
        this.executorImage.execute(imageTask);
    }
}
