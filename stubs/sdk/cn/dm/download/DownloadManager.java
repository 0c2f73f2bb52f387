// A stand-in for the DM ad SDK's download manager, for running here: it downloads nothing, so its
// listeners hear nothing; openApp starts an installed app.
package cn.dm.download;

import android.content.Context;
import android.content.Intent;

import cn.dm.download.listener.DownloadListener;
import cn.dm.download.model.DownloadItem;

public final class DownloadManager {
    private static final DownloadManager INSTANCE = new DownloadManager();

    private DownloadManager() {
    }

    public static DownloadManager getInstance(Context context) {
        return INSTANCE;
    }

    /** Nothing is ever downloaded, so a listener is never called. */
    public void addListener(DownloadListener listener) {
    }

    public void removeListener(DownloadListener listener) {
    }

    /** Starts the item's app if it is installed; does nothing otherwise. */
    public void openApp(Context context, DownloadItem item) {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(item.getPackageName());
        if (launch != null) {
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(launch);
        }
    }
}
