/*
 * Receives DownloadManager broadcasts for a Downloader. Notification clicks are only logged. A
 * completed download that the Downloader's DAO recognises as its own is passed to
 * Downloader.handleFile. After handling it, the receiver unregisters itself and nulls the
 * Downloader's receiver field once no recognised download is still pending, running or paused.
 * That way the next download call registers a fresh receiver.
 */
package com.evnotec.yqbsdk;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.evnotec.yqbsdk.util.LogUtils;

/**
 * Download callback
 */

class DownloadReceiver extends BroadcastReceiver {
    /**
     * Back-reference through which this receiver reads downloadManager and dao and resets
     * downloadReceiver.
     */
    final Downloader downloader;

    DownloadReceiver(Downloader downloader) {
        this.downloader = downloader;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(
                DownloadManager.ACTION_NOTIFICATION_CLICKED)) {
            long[] ids = intent
                    .getLongArrayExtra(DownloadManager.EXTRA_NOTIFICATION_CLICK_DOWNLOAD_IDS);
            for (long id : ids) {
                LogUtils.i("onclick:" + id);
            }
        } else if (intent.getAction().equals(
                DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
            // -1 is returned when the extra is absent, and it is then looked up in the DAO like
            // any other id.
            long downloadId = intent.getLongExtra(
                    DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            // 是sdk的发出的下载请求
            if (downloader.dao.isSdkDownload(downloadId)) {
                String mimeType = downloader.downloadManager
                        .getMimeTypeForDownloadedFile(downloadId);
                Uri uri = downloader.downloadManager
                        .getUriForDownloadedFile(downloadId);
                // A null URI, as DownloadManager gives for a download that did not succeed, skips
                // both handling and unregistering, so the receiver stays registered.
                if (uri != null) {
                    downloader.handleFile(uri, mimeType);
                    // 处理完成后，若没有其他进行中的sdk下载则注销
                    if (!hasPendingSdkDownload()) {
                        context.unregisterReceiver(downloader.downloadReceiver);
                        downloader.downloadReceiver = null;
                    }
                }
            }
        }
    }

    /**
     * The status flags are OR'ed into one filter, and the method returns true at the first
     * matching row the DAO marks as an SDK download. A null cursor counts as none, and the finally
     * block closes the cursor on every other path.
     */
    private boolean hasPendingSdkDownload() {
        DownloadManager.Query query = new DownloadManager.Query()
                .setFilterByStatus(DownloadManager.STATUS_PENDING
                        | DownloadManager.STATUS_RUNNING
                        | DownloadManager.STATUS_PAUSED);
        Cursor cursor = downloader.downloadManager.query(query);
        if (cursor == null) {
            return false;
        }
        try {
            int idIndex = cursor.getColumnIndex(DownloadManager.COLUMN_ID);
            while (cursor.moveToNext()) {
                if (downloader.dao.isSdkDownload(cursor.getLong(idIndex))) {
                    return true;
                }
            }
            return false;
        } finally {
            cursor.close();
        }
    }

}
