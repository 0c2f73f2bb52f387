package com.android.Mobi.fmutils.toolbox;

import android.graphics.Bitmap;

import com.android.Mobi.fmutils.FMutilsError;
import com.android.Mobi.fmutils.Listener;
import com.android.Mobi.fmutils.RequestQueue;
import com.android.Mobi.fmutils.request.ImageRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 图片加载器: answers from the memory cache at once, otherwise runs one request per URL, built by
 * {@link #buildRequest}, for all callers that wait on it. Use it on the main thread.
 */
public abstract class ImageLoader {

    private final RequestQueue mQueue;
    private final ImageCache mCache;
    /** Requests in flight by URL, with the containers waiting on each. */
    private final Map<String, Batch> mBatches = new HashMap<String, Batch>();

    public ImageLoader(RequestQueue queue, ImageCache imageCache) {
        mQueue = queue;
        mCache = imageCache;
    }

    /** The request that loads requestUrl, or null when the URL is not supported. */
    public abstract ImageRequest buildRequest(String requestUrl, int maxWidth, int maxHeight);

    /**
     * Loads url for listener. The listener first gets onSuccess(container, true), with the bitmap
     * when the memory cache holds it and with none otherwise; then, after a load, onSuccess(
     * container, false) or onError.
     */
    public ImageContainer get(final String url, ImageListener listener) {
        Bitmap cached = mCache == null ? null : mCache.getBitmap(url);
        if (cached != null && !cached.isRecycled()) {
            ImageContainer container = new ImageContainer(cached, url, listener);
            listener.onSuccess(container, true);
            return container;
        }
        ImageContainer container = new ImageContainer(null, url, listener);
        listener.onSuccess(container, true);
        Batch batch = mBatches.get(url);
        if (batch == null) {
            ImageRequest request = buildRequest(url, 0, 0);
            if (request == null) {
                listener.onError(new FMutilsError("Unsupported image url: " + url));
                return container;
            }
            request.setListener(new Listener<Bitmap>() {
                @Override
                public void onSuccess(Bitmap bitmap) {
                    if (mCache != null) {
                        mCache.putBitmap(url, bitmap);
                    }
                    finish(url, bitmap, null);
                }

                @Override
                public void onError(FMutilsError error) {
                    finish(url, null, error);
                }
            });
            batch = new Batch(request);
            mBatches.put(url, batch);
            mQueue.add(request);
        }
        batch.containers.add(container);
        return container;
    }

    private void finish(String url, Bitmap bitmap, FMutilsError error) {
        Batch batch = mBatches.remove(url);
        if (batch == null) {
            return;
        }
        for (ImageContainer container : batch.containers) {
            if (error == null) {
                container.mBitmap = bitmap;
                container.mListener.onSuccess(container, false);
            } else {
                container.mListener.onError(error);
            }
        }
    }

    private static class Batch {
        final ImageRequest request;
        final List<ImageContainer> containers = new ArrayList<ImageContainer>();

        Batch(ImageRequest request) {
            this.request = request;
        }
    }

    /** One caller's hold on an image load. */
    public class ImageContainer {
        private Bitmap mBitmap;
        private final String mUrl;
        private final ImageListener mListener;

        ImageContainer(Bitmap bitmap, String url, ImageListener listener) {
            mBitmap = bitmap;
            mUrl = url;
            mListener = listener;
        }

        public Bitmap getBitmap() {
            return mBitmap;
        }

        /** This caller gets no more callbacks; the request stops when no one waits on it. */
        public void cancelRequest() {
            Batch batch = mBatches.get(mUrl);
            if (batch != null && batch.containers.remove(this) && batch.containers.isEmpty()) {
                batch.request.cancel();
                mBatches.remove(mUrl);
            }
        }
    }

    public interface ImageCache {
        Bitmap getBitmap(String url);

        void putBitmap(String url, Bitmap bitmap);
    }

    public interface ImageListener {
        void onSuccess(ImageContainer response, boolean isImmediate);

        void onError(FMutilsError error);
    }
}
