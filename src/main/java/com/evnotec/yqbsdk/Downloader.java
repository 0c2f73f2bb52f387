/*
 * Downloads files through the system DownloadManager and offers to install finished APKs.
 * download() asks the DownloadDao for an id previously recorded for the URL and checks its status.
 * A successful file that can still be opened goes straight to handleFile, one whose file is gone
 * is removed and requested again, and a failed or unknown one is enqueued anew. A DownloadReceiver
 * is registered beforehand; it calls handleFile when a recorded download completes and clears
 * downloadReceiver when none remain. onDestroy unregisters that receiver and dismisses any open
 * install dialog.
 */
package com.evnotec.yqbsdk;

import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import com.evnotec.yqbsdk.custom.CustomDialog;
import com.evnotec.yqbsdk.dao.DownloadDao;
import com.evnotec.yqbsdk.dao.DownloadInfo;
import com.evnotec.yqbsdk.util.LogUtils;
import com.evnotec.yqbsdk.util.Resources;
import com.evnotec.yqbsdk.util.Tools;

import java.io.File;
import java.io.IOException;

/**
 * Fields other than dialog are package-private because DownloadReceiver reads downloadManager and
 * dao and resets downloadReceiver.
 */
public class Downloader {
    Context context;
    DownloadManager downloadManager;
    DownloadDao dao;
    /**
     * Null while no receiver is registered. download() creates and registers one lazily, and
     * DownloadReceiver sets the field back to null after unregistering.
     */
    DownloadReceiver downloadReceiver;
    private CustomDialog dialog;

    protected Downloader(Context context) {
        this.context = context;
        this.downloadManager = (DownloadManager) context
                .getSystemService(Context.DOWNLOAD_SERVICE);
        this.dao = new DownloadDao(context);
    }

    /**
     * If filename is empty, the last path segment of url is used both for the MIME lookup and
     * later as the destination name. For example, a URL ending in /files/app.apk gives "app.apk".
     */
    protected void download(String url, String filename) {
        // 检查是否已经安装DownloadManager
        if (downloadManager == null) {
            return;
        }
        long downloadId = dao.getDownloadId(url);
        // -1 means there is no usable record. It stays -1 when the DAO has no id, and
        // getDownloadStatus also returns it when no row exists for the stored id.
        int status = -1;
        if (downloadId != -1) {
            status = getDownloadStatus(downloadId);
        }
        String mimeType;
        if (TextUtils.isEmpty(filename)) {
            mimeType = Tools.getMimeType(url.substring(url.lastIndexOf("/") + 1));
        } else {
            mimeType = Tools.getMimeType(filename);
        }
        LogUtils.i("mimeType:" + mimeType);
        // A finished download is reused only if its file still opens. Otherwise the entry is
        // removed and status is reset to -1, so the check below enqueues a new request.
        if (status == DownloadManager.STATUS_SUCCESSFUL) {
            Uri uri = downloadManager.getUriForDownloadedFile(downloadId);
            if (isUriReadable(uri)) {
                handleFile(uri, mimeType);
                return;
            }
            // 如果文件已经被删除，那么重新下载
            downloadManager.remove(downloadId);
            status = -1;
        }
        // 在这里注册, 后面可能注销
        if (downloadReceiver == null) {
            // Registration happens even when status is pending, running or paused and nothing new
            // is enqueued, so completion of the existing download is still caught. The early
            // return above skips it when the file is handled at once.
            downloadReceiver = new DownloadReceiver(this);
            IntentFilter filter = new IntentFilter(
                    DownloadManager.ACTION_DOWNLOAD_COMPLETE);
            filter.addAction(DownloadManager.ACTION_NOTIFICATION_CLICKED);
            context.registerReceiver(downloadReceiver, filter);
        }
        // Pending, running and paused downloads fall through untouched, so repeated calls for the
        // same URL do not enqueue duplicates.
        if (status == DownloadManager.STATUS_FAILED || status == -1) {
            downloadWithDownloadManager(url, mimeType, filename);
        }
    }

    /**
     * Enqueues a WiFi-only, non-roaming request that saves into the public Downloads directory. It
     * then records the returned id against the URL in the DAO, which is how download() and
     * DownloadReceiver later recognise it.
     */
    private void downloadWithDownloadManager(final String url,
                                             final String mimeType, String filename) {
        Uri uri = Uri.parse(url);
        DownloadManager.Request request = new DownloadManager.Request(uri);
        if (TextUtils.isEmpty(filename)) {
            filename = url.substring(url.lastIndexOf("/") + 1);
        }
        // Names that resolve outside Downloads, such as "../x.apk", stop here, and nothing is
        // enqueued or recorded.
        if (!isInsideDownloads(filename)) {
            LogUtils.i("invalid filename:" + filename);
            return;
        }
        request.setDestinationInExternalPublicDir(
                Environment.DIRECTORY_DOWNLOADS, filename);
        request.setTitle(filename);
        // 下载完成后显示通知
        request.setNotificationVisibility(
                DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // wifi下下载
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
        // 不允许在漫游网络下下载
        request.setAllowedOverRoaming(false);
        // 设置MIMEType
        request.setMimeType(mimeType);
        // This id is what the DAO stores and what DownloadReceiver matches completion broadcasts
        // against.
        long downloadId = downloadManager.enqueue(request);
        DownloadInfo info = new DownloadInfo();
        info.setDownloadId(downloadId);
        info.setDownloadUrl(url);
        dao.saveURL(info);
    }

    /**
     * A URI counts as readable only if a read-only descriptor opens; that descriptor is closed at
     * once. A null URI, an IOException and a SecurityException all yield false.
     */
    private boolean isUriReadable(Uri uri) {
        if (uri == null) {
            return false;
        }
        try {
            ParcelFileDescriptor pfd = context.getContentResolver()
                    .openFileDescriptor(uri, "r");
            if (pfd == null) {
                return false;
            }
            pfd.close();
            return true;
        } catch (IOException e) {
            return false;
        } catch (SecurityException e) {
            return false;
        }
    }

    /**
     * Canonical paths resolve ".." segments and symlinks before the comparison. The trailing
     * separator matters: with base /sdcard/Download, the filename "../Downloads2/x" resolves to
     * /sdcard/Downloads2/x, which shares the text prefix but lacks "/sdcard/Download/" and is
     * rejected. A name resolving to the base itself is also rejected, and an IOException counts as
     * outside.
     */
    private static boolean isInsideDownloads(String filename) {
        File base = Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        try {
            String basePath = base.getCanonicalPath();
            String targetPath = new File(base, filename).getCanonicalPath();
            return targetPath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Only the APK MIME type gets an install dialog; any other type, including null, returns
     * without showing anything.
     */
    final void handleFile(final Uri uri, final String mimeType) {
        LogUtils.e("mimeType:" + mimeType);
        if (mimeType == null || !mimeType.equals("application/vnd.android.package-archive")) {
            return;
        }
        CustomDialog.Builder builder = new CustomDialog.Builder(context);
        builder.setTitle(Resources.getResourceId(context, "string",
                "com_evnotec_yqbsdk_tips"));
        builder.setMessage(Resources.getResourceId(context, "string",
                "com_evnotec_yqbsdk" + "_install"));
        builder.setPositiveButton(Resources.getResourceId(context, "string",
                "com_evnotec_yqbsdk_confirm"), new DialogInterface
                .OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // The context need not be an Activity, and starting an activity from a
                // non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setDataAndType(uri, mimeType);
                // Opens the downloaded file with ACTION_VIEW using the same URI and APK type,
                // handing it to whatever app handles that type.
                context.startActivity(intent);
            }
        });
        builder.setNegativeButton(Resources.getResourceId(context, "string",
                "com_evnotec_yqbsdk_cancel"), new DialogInterface
                .OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        // The reference is kept so that onDestroy can dismiss the dialog.
        dialog = builder.create();
        dialog.show();
    }

    /**
     * Unregisters the receiver if one is registered and dismisses the last install dialog shown.
     */
    protected void onDestroy() {
        if (downloadReceiver != null) {
            LogUtils.i("unregister receiver");
            context.unregisterReceiver(downloadReceiver);
        }
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * Returns the COLUMN_STATUS value for the id, or -1 when the query finds no row, for example
     * after the entry was removed. For failed and paused rows, the COLUMN_REASON code is only
     * logged and never changes the result.
     */
    private int getDownloadStatus(long downloadId) {
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        Cursor cursor = downloadManager.query(query);
        int status = -1;
        if (cursor.moveToFirst()) {
            status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            switch (status) {
                case DownloadManager.STATUS_FAILED:
                    switch (cursor.getInt(cursor.getColumnIndex(DownloadManager
                            .COLUMN_REASON))) {
                        case DownloadManager.ERROR_CANNOT_RESUME:
                            LogUtils.i("ERROR_CANNOT_RESUME");
                            break;
                        case DownloadManager.ERROR_DEVICE_NOT_FOUND:
                            LogUtils.i("ERROR_DEVICE_NOT_FOUND");
                            break;
                        case DownloadManager.ERROR_FILE_ALREADY_EXISTS:
                            LogUtils.i("ERROR_FILE_ALREADY_EXISTS");
                            break;
                        case DownloadManager.ERROR_FILE_ERROR:
                            LogUtils.i("ERROR_FILE_ERROR");
                            break;
                        case DownloadManager.ERROR_HTTP_DATA_ERROR:
                            LogUtils.i("ERROR_HTTP_DATA_ERROR");
                            break;
                        case DownloadManager.ERROR_INSUFFICIENT_SPACE:
                            LogUtils.i("ERROR_INSUFFICIENT_SPACE");
                            break;
                        case DownloadManager.ERROR_TOO_MANY_REDIRECTS:
                            LogUtils.i("ERROR_TOO_MANY_REDIRECTS");
                            break;
                        case DownloadManager.ERROR_UNHANDLED_HTTP_CODE:
                            LogUtils.i("ERROR_UNHANDLED_HTTP_CODE");
                            break;
                        case DownloadManager.ERROR_UNKNOWN:
                            LogUtils.i("ERROR_UNKNOWN");
                            break;
                    }
                    break;
                case DownloadManager.STATUS_PAUSED:
                    switch (cursor.getInt(cursor.getColumnIndex(DownloadManager
                            .COLUMN_REASON))) {
                        case DownloadManager.PAUSED_QUEUED_FOR_WIFI:
                            LogUtils.i("PAUSED_QUEUED_FOR_WIFI");
                            break;
                        case DownloadManager.PAUSED_UNKNOWN:
                            LogUtils.i("PAUSED_UNKNOWN");
                            break;
                        case DownloadManager.PAUSED_WAITING_FOR_NETWORK:
                            LogUtils.i("PAUSED_WAITING_FOR_NETWORK");
                            break;
                        case DownloadManager.PAUSED_WAITING_TO_RETRY:
                            LogUtils.i("PAUSED_WAITING_TO_RETRY");
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
        cursor.close();
        return status;
    }
}
