/*
 * add records a request as current, posts its onPreExecute and queues it; dispatcher threads,
 * started by start, take requests and run execute, which answers from perform, the network or the
 * disk cache, parses, caches a success and posts the result. MainThreadDelivery runs the listener
 * callbacks on the main thread and then finish drops the request from the current set, which
 * cancelAll walks. Nothing is processed until start is called.
 */
package com.android.Mobi.fmutils;

import android.os.Handler;
import android.os.Looper;

import com.android.Mobi.fmutils.cache.DiskCache;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * 请求队列: threadPoolSize dispatcher threads take the added requests in order, answer them from
 * {@link Request#perform()} or the network (without the network, from the disk cache), and post the
 * result to the main thread.
 */
public class RequestQueue {

    /**
     * Requests added and not yet finished; locked on itself because add, cancelAll and finish run
     * on different threads.
     */
    private final Set<Request<?>> mCurrentRequests = new HashSet<Request<?>>();
    /**
     * Shared by all dispatchers; each request is taken by exactly one of them.
     */
    private final BlockingQueue<Request<?>> mWaiting = new LinkedBlockingQueue<Request<?>>();
    private final Network mNetwork;
    private final DiskCache mCache;
    private final Delivery mDelivery = new MainThreadDelivery();
    /**
     * Slots stay null until start fills them.
     */
    private final Dispatcher[] mDispatchers;

    public RequestQueue(Network network, int threadPoolSize, DiskCache cache) {
        mNetwork = network;
        mCache = cache;
        mDispatchers = new Dispatcher[threadPoolSize];
        // The network gets the same delivery, so whatever it posts also runs on the main thread.
        network.setDelivery(mDelivery);
    }

    /** Starts the dispatchers, stopping any that run. */
    public void start() {
        // Old dispatchers are told to quit first, so calling start again does not leave the old
        // threads waiting for new requests.
        stop();
        for (int i = 0; i < mDispatchers.length; i++) {
            mDispatchers[i] = new Dispatcher();
            mDispatchers[i].start();
        }
    }

    /** The dispatchers quit after their current request; waiting requests stay queued. */
    public void stop() {
        for (Dispatcher dispatcher : mDispatchers) {
            if (dispatcher != null) {
                dispatcher.quit();
            }
        }
    }

    public void add(Request<?> request) {
        // Lets finish remove the request from the current set later.
        request.setRequestQueue(this);
        synchronized (mCurrentRequests) {
            mCurrentRequests.add(request);
        }
        // Posted before queueing, so on the main thread onPreExecute runs before any result posted
        // for this request.
        mDelivery.postPreExecute(request);
        mWaiting.add(request);
    }

    /** Cancels every unfinished request whose tag equals the given one. */
    public void cancelAll(Object tag) {
        synchronized (mCurrentRequests) {
            for (Request<?> request : mCurrentRequests) {
                // The tag must not be null; a request with a null tag never matches.
                if (tag.equals(request.getTag())) {
                    request.cancel();
                }
            }
        }
    }

    void finish(Request<?> request) {
        synchronized (mCurrentRequests) {
            mCurrentRequests.remove(request);
        }
    }

    private void execute(Request<?> request) {
        // Canceled while waiting: no callback at all, only removal from the current set.
        if (request.isCanceled()) {
            request.finish();
            return;
        }
        try {
            // A key is built only when caching is on; a POST to U with body b=1 keys as U, a
            // newline, then b=1.
            String cacheKey = request.getCacheExpireTime() > 0 ? request.getCacheKey() : null;
            NetworkResponse networkResponse = request.perform();
            if (networkResponse == null) {
                try {
                    // Only network and timeout failures can fall back to the cache; other errors
                    // reach the outer catch directly.
                    networkResponse = mNetwork.performRequest(request);
                } catch (NetworkError | TimeoutError e) {
                    // Without the network, a kept answer that hasn't expired stands in, unless the
                    // request asks for a fresh one.
                    if (cacheKey == null || request.isForceUpdate() || !deliverCached(request, cacheKey)) {
                        throw e;
                    }
                    return;
                }
            }
            // A cancel during the network call skips parsing and caching, and finish then runs on
            // this thread rather than the main one.
            if (request.isCanceled()) {
                request.finish();
                return;
            }
            Response<?> response = request.parseNetworkResponse(networkResponse);
            // Expiry counts from now: a ten-minute setting gives now plus 600000 ms.
            if (cacheKey != null && response.isSuccess()) {
                response.cacheEntry.expireTime = System.currentTimeMillis()
                        + request.getCacheExpireTime();
                mCache.putEntry(cacheKey, response.cacheEntry);
            }
            mDelivery.postResponse(request, response);
        } catch (FMutilsError e) {
            mDelivery.postError(request, e);
        } catch (RuntimeException e) {
            // A runtime failure, such as one in parsing, still reaches the listener as an error
            // and leaves the dispatcher running.
            mDelivery.postError(request, new FMutilsError(e));
        }
    }

    private boolean deliverCached(Request<?> request, String cacheKey) {
        DiskCache.Entry entry = mCache.get(cacheKey);
        // Returning false makes the caller rethrow the network error, so a missing or expired
        // entry still reports the failure.
        if (entry == null || entry.isExpired()) {
            return false;
        }
        Response<?> response = request.parseNetworkResponse(new NetworkResponse(entry.data, entry.charset));
        // A kept body that no longer parses also ends in the network error.
        if (!response.isSuccess()) {
            return false;
        }
        // postUsedCache does nothing in this delivery, so the listener sees an ordinary onSuccess.
        mDelivery.postUsedCache(request);
        mDelivery.postResponse(request, response);
        return true;
    }

    private class Dispatcher extends Thread {
        private volatile boolean mQuit;

        void quit() {
            mQuit = true;
            // The interrupt wakes a thread blocked in take so the loop sees mQuit and ends; a
            // thread inside execute finishes its request first.
            interrupt();
        }

        @Override
        public void run() {
            while (!mQuit) {
                Request<?> request;
                try {
                    request = mWaiting.take();
                } catch (InterruptedException e) {
                    // An interrupt without quit just goes back to waiting.
                    continue;
                }
                execute(request);
            }
        }
    }

    /** Runs the Listener callbacks on the main thread, skipping canceled requests. */
    private static class MainThreadDelivery implements Delivery {
        private final Handler mHandler = new Handler(Looper.getMainLooper());

        @Override
        public void postPreExecute(final Request<?> request) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (!request.isCanceled() && request.getListener() != null) {
                        request.getListener().onPreExecute();
                    }
                }
            });
        }

        @Override
        public void postResponse(Request<?> request, Response<?> response) {
            postResponse(request, response, null);
        }

        @Override
        public void postResponse(final Request<?> request, final Response<?> response,
                final Runnable runnable) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // A canceled request gets no callback but is still finished, so it leaves the
                    // current set.
                    if (!request.isCanceled()) {
                        request.deliver(response);
                    }
                    // finish runs after the listener and before the extra runnable.
                    request.finish();
                    if (runnable != null) {
                        runnable.run();
                    }
                }
            });
        }

        @Override
        public void postError(Request<?> request, FMutilsError error) {
            // Errors take the same path, so the cancel check and finish apply to them too.
            postResponse(request, Response.error(error));
        }

        // The Listener has no callback for the retry, cache, networking and cancel stages.
        @Override
        public void postRetry(Request<?> request) {
        }

        @Override
        public void postUsedCache(Request<?> request) {
        }

        @Override
        public void postNetworking(Request<?> request) {
        }

        @Override
        public void postCancel(Request<?> request) {
        }

        @Override
        public void postFinish(final Request<?> request) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    request.finish();
                }
            });
        }

        @Override
        public void postDownloadProgress(final Request<?> request, final long downLoadSize,
                final long totalSize) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (!request.isCanceled() && request.getListener() != null) {
                        // The arguments swap to match the listener's order: total size first, then
                        // downloaded size.
                        request.getListener().onProgressChange(totalSize, downLoadSize);
                    }
                }
            });
        }
    }
}
