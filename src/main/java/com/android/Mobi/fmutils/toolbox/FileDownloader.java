/*
 * Queues file downloads on a RequestQueue and limits how many run at once. Each add makes a
 * DownloadController, kept in mTasks by URL. schedule() counts the DOWNLOADING controllers and
 * starts WAITING ones in insertion order up to the limit. It runs again after each pause, resume,
 * discard, success or failure, so a freed slot is filled. A started controller sends a
 * DownloadRequest, whose handleResponse writes the body to disk and reports progress through the
 * Delivery. The controllers share mTasks and the limit with the downloader without
 * synchronization.
 */
package com.android.Mobi.fmutils.toolbox;

import com.android.Mobi.fmutils.Delivery;
import com.android.Mobi.fmutils.FMutilsError;
import com.android.Mobi.fmutils.Listener;
import com.android.Mobi.fmutils.NetworkResponse;
import com.android.Mobi.fmutils.Request;
import com.android.Mobi.fmutils.RequestQueue;
import com.android.Mobi.fmutils.Response;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 文件下载器: downloads run on the queue, at most parallelTaskCount at once, in the order added.
 * A download writes to &lt;path&gt;.tmp, continues from its length (HTTP Range) when started
 * again, and renames it to the path when complete. Use it on the main thread.
 */
public class FileDownloader {

    /** Values of DownloadController.getStatus(). */
    private static final int STATUS_WAITING = 0;
    private static final int STATUS_DOWNLOADING = 1;
    /**
     * schedule skips PAUSE until resume sets WAITING; SUCCESS and ERROR are left only through
     * discard, and nothing leaves DISCARD.
     */
    private static final int STATUS_PAUSE = 2;
    private static final int STATUS_SUCCESS = 3;
    private static final int STATUS_DISCARD = 4;
    private static final int STATUS_ERROR = 5;

    private final RequestQueue mQueue;
    private final int mParallelTaskCount;
    /** Downloads by URL. */
    private final Map<String, DownloadController> mTasks = new LinkedHashMap<String, DownloadController>();

    public FileDownloader(RequestQueue queue, int parallelTaskCount) {
        mQueue = queue;
        // A parallelTaskCount of 0 or less lets schedule start nothing.
        mParallelTaskCount = parallelTaskCount;
    }

    /** Downloads url to storeFilePath, replacing (and discarding) a download of the same URL. */
    public DownloadController add(String storeFilePath, String url, Listener<Void> listener) {
        DownloadController old = mTasks.get(url);
        if (old != null) {
            // The old controller is discarded while it is still mapped, so its identity check
            // removes it; the new controller then goes to the end of the insertion order.
            old.discard();
        }
        DownloadController controller = new DownloadController(storeFilePath, url, listener);
        mTasks.put(url, controller);
        schedule();
        return controller;
    }

    public boolean containsKey(String url) {
        return mTasks.containsKey(url);
    }

    /** Forgets the download of url; it is not stopped. */
    public void remove(String url) {
        // Once removed, the controller is neither counted nor started by schedule.
        mTasks.remove(url);
    }

    private void schedule() {
        // Running downloads are counted first, then waiting ones are started. Example: with a
        // limit of 2 and statuses DOWNLOADING, WAITING, WAITING, running is 1, so only the first
        // WAITING starts.
        int running = 0;
        for (DownloadController controller : mTasks.values()) {
            if (controller.mStatus == STATUS_DOWNLOADING) {
                running++;
            }
        }
        for (DownloadController controller : mTasks.values()) {
            if (running >= mParallelTaskCount) {
                break;
            }
            if (controller.mStatus == STATUS_WAITING) {
                // start() sets DOWNLOADING, and running++ keeps the count current within this
                // loop.
                controller.start();
                running++;
            }
        }
    }

    /** One download. */
    public class DownloadController {
        private final String mStoreFilePath;
        private final String mUrl;
        private final Listener<Void> mListener;
        /**
         * A new controller waits until schedule gives it a slot.
         */
        private int mStatus = STATUS_WAITING;
        /**
         * 0 leaves the request's own retry policy in place.
         */
        private int mTimeoutMs;
        private DownloadRequest mRequest;

        DownloadController(String storeFilePath, String url, Listener<Void> listener) {
            mStoreFilePath = storeFilePath;
            mUrl = url;
            mListener = listener;
        }

        public int getStatus() {
            return mStatus;
        }

        /** Timeout of each connection and read, in ms. */
        public void setTimeOut(int timeoutMs) {
            mTimeoutMs = timeoutMs;
            if (mRequest != null) {
                // The timeout is applied to the running request too; start applies mTimeoutMs to
                // requests made later, such as after pause and resume.
                mRequest.setRetryPolicy(new Request.DefaultRetryPolicy(timeoutMs, 1));
            }
        }

        /** Stops a waiting or running download; resume() goes on from what it wrote. */
        public void pause() {
            if (mStatus == STATUS_WAITING || mStatus == STATUS_DOWNLOADING) {
                // The status changes before schedule so that this slot counts as free. The .tmp
                // file stays, so resume continues from it through Range.
                mStatus = STATUS_PAUSE;
                stopRequest();
                schedule();
            }
        }

        public void resume() {
            // Only PAUSE is resumed; a download that ended in ERROR is not restarted by this
            // method.
            if (mStatus == STATUS_PAUSE) {
                mStatus = STATUS_WAITING;
                schedule();
            }
        }

        /** Stops the download for good and drops it from the downloader. */
        public void discard() {
            mStatus = STATUS_DISCARD;
            stopRequest();
            // The identity check keeps an older controller, replaced by a newer add of the same
            // URL, from removing the newer one.
            if (mTasks.get(mUrl) == this) {
                mTasks.remove(mUrl);
            }
            schedule();
        }

        private void stopRequest() {
            if (mRequest != null) {
                // handleResponse checks isCanceled between reads and returns without renaming, so
                // the .tmp file keeps what was written.
                mRequest.cancel();
                mRequest = null;
            }
        }

        void start() {
            // The status is set before the request is queued, so any later schedule counts this
            // download as running.
            mStatus = STATUS_DOWNLOADING;
            mRequest = new DownloadRequest(mStoreFilePath, mUrl, new Listener<Void>() {
                @Override
                public void onPreExecute() {
                    mListener.onPreExecute();
                }

                @Override
                public void onProgressChange(long fileSize, long downloadedSize) {
                    mListener.onProgressChange(fileSize, downloadedSize);
                }

                @Override
                public void onSuccess(Void response) {
                    // The status and mRequest are cleared before schedule so that this slot is
                    // free; the next waiting download starts before the caller's listener runs.
                    mStatus = STATUS_SUCCESS;
                    mRequest = null;
                    schedule();
                    mListener.onSuccess(response);
                }

                @Override
                public void onError(FMutilsError error) {
                    // On failure the .tmp file is left as written, so a later add of the URL asks
                    // only for the missing bytes.
                    mStatus = STATUS_ERROR;
                    mRequest = null;
                    schedule();
                    mListener.onError(error);
                }
            });
            if (mTimeoutMs > 0) {
                mRequest.setRetryPolicy(new Request.DefaultRetryPolicy(mTimeoutMs, 1));
            }
            mQueue.add(mRequest);
        }
    }

    /** GET that streams the body into &lt;path&gt;.tmp, asking only for the bytes it lacks. */
    private static class DownloadRequest extends Request<Void> {
        /**
         * Progress is posted at most once per 200 ms inside the read loop, plus once at the end.
         */
        private static final long PROGRESS_INTERVAL_MS = 200;
        private final File mFile;
        private final File mTmpFile;

        DownloadRequest(String storeFilePath, String url, Listener<Void> listener) {
            // Method 0 is sent as a GET by HurlStack.
            super(0, url, listener);
            mFile = new File(storeFilePath);
            mTmpFile = new File(storeFilePath + ".tmp");
        }

        @Override
        public Map<String, String> getHeaders() {
            long have = mTmpFile.length();
            // Example: with 1000 bytes already in .tmp, the header is "Range: bytes=1000-". The
            // stack reads the headers each time it sends the request, so a retry also asks from
            // the current length.
            return have > 0 ? Collections.singletonMap("Range", "bytes=" + have + "-")
                    : Collections.<String, String>emptyMap();
        }

        @Override
        public byte[] handleResponse(HttpResponse response, Delivery delivery) throws IOException {
            // 206 carries the rest of the file; 200 (no Range support) the whole file.
            boolean append = response.getStatusLine().getStatusCode() == 206;
            HttpEntity entity = response.getEntity();
            // A 200 carries the whole file, so counting restarts at 0 and the file is overwritten
            // instead of appended to.
            long done = append ? mTmpFile.length() : 0;
            // Example: with 1000 bytes on disk and a 206 with Content-Length 4000, total is 5000;
            // an unknown length (-1) gives a total of -1.
            long total = entity.getContentLength() < 0 ? -1 : done + entity.getContentLength();
            mTmpFile.getParentFile().mkdirs();
            InputStream in = entity.getContent();
            OutputStream out;
            try {
                out = new FileOutputStream(mTmpFile, append);
            } catch (IOException e) {
                // The input is closed here because the finally below only covers streams once the
                // output is open.
                in.close();
                throw e;
            }
            try {
                byte[] buffer = new byte[8192];
                // Starting at 0 makes the first chunk post progress at once.
                long lastPost = 0;
                int n;
                while ((n = in.read(buffer)) != -1) {
                    if (isCanceled()) {
                        // Returning here skips the rename; finally closes both streams, and the
                        // partial .tmp file stays for resume.
                        return null;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    long now = System.currentTimeMillis();
                    if (now - lastPost >= PROGRESS_INTERVAL_MS) {
                        delivery.postDownloadProgress(this, done, total);
                        lastPost = now;
                    }
                }
                // A final post lets listeners see the last count even when it falls inside the 200
                // ms window.
                delivery.postDownloadProgress(this, done, total);
            } finally {
                out.close();
                in.close();
            }
            if (!mTmpFile.renameTo(mFile)) {
                // An IOException here becomes a NoConnectionError in BasicNetwork, so the download
                // ends through onError.
                throw new IOException("Cannot rename " + mTmpFile + " to " + mFile);
            }
            return null;
        }

        @Override
        protected Response<Void> parseNetworkResponse(NetworkResponse response) {
            // The body is already on disk, so there is nothing to parse.
            return Response.success(null, response);
        }
    }
}
