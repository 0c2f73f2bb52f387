// A stand-in for the DM ad SDK's download listener, for running here.
package cn.dm.download.listener;

import cn.dm.download.model.DownloadItem;

public interface DownloadListener {
    void onDownloadCancel(DownloadItem item);

    void onDownloadFailed(DownloadItem item);

    void onDownloadPause(DownloadItem item);

    void onDownloadResume(DownloadItem item);

    void onDownloadStart(DownloadItem item);

    void onDownloadSuccess(DownloadItem item);

    void onDownloadWaiting(DownloadItem item);

    void onInstallSuccess(DownloadItem item);

    void onProgressChange(DownloadItem item);

    void onUninstallSuccess(DownloadItem item);
}
