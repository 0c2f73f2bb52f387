package com.zalmelix.dm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import cn.dm.download.model.DownloadItem;

import com.albetra.AppRun;
import com.zalmelix.dm.util.StatusBroadcaster;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Not a test (the test command doesn't run it): the download-manager service as a host app starts it. Starts
 * DMService, listens to its status broadcasts and prints them: the download manager's stand-in downloads nothing,
 * so none come by themselves; then one download is reported to the service the way the download manager reports
 * it, from start to install, and the service's broadcasts for it are printed.
 */
@RunWith(RobolectricTestRunner.class)
public class DMServiceExample {

    @Test
    public void run() {
        Context app = RuntimeEnvironment.getApplication();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                System.out.println("status broadcast: " + intent.getStringExtra(StatusBroadcaster.EXTRA_STATUS));
            }
        }, new IntentFilter(StatusBroadcaster.ACTION));
        ServiceController<DMService> started = Robolectric.buildService(DMService.class,
                new Intent(app, DMService.class)).create().startCommand(0, 1);
        AppRun.settle(300);
        System.out.println("DMService running; broadcasts so far are above (none: nothing is downloading)");

        DMService service = started.get();
        DownloadItem item = new DownloadItem(7, "com.example.game", "http://127.0.0.1:9/game.apk", 0, null, 0);
        service.onDownloadStart(item);
        service.onProgressChange(item);
        service.onDownloadSuccess(item);
        service.onInstallSuccess(item);
        AppRun.settle(300);
        started.destroy();
    }
}
