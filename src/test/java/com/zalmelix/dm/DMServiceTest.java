/*
 * Starts DMService through create and startCommand under Robolectric, calls its download-manager
 * callbacks directly, then reads what it did from the shadow application. The evidence is the
 * broadcasts sent with StatusBroadcaster.ACTION and the activities the service started. Each test
 * gets a fresh service from setUp. statusIntents filters the application's broadcast log by
 * action, and statuses maps those intents to their EXTRA_STATUS labels in send order.
 */
package com.zalmelix.dm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import cn.dm.download.model.DownloadItem;

import com.zalmelix.dm.util.StatusBroadcaster;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The download-manager service as a host starts it, told of downloads as the download manager tells it. */
@RunWith(RobolectricTestRunner.class)
public class DMServiceTest {
    private Application app;
    private ServiceController<DMService> controller;
    private DMService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        controller = Robolectric.buildService(DMService.class, new Intent(app, DMService.class)).create().startCommand(0, 1);
        service = controller.get();
    }

    @Test
    public void eachCallbackGoesOutAsAStatusBroadcastUntilTheServiceStops() {
        DownloadItem item = new DownloadItem(7, "com.example.game", "http://127.0.0.1:9/game.apk", 0, null, 0);
        service.onDownloadWaiting(item);
        service.onDownloadStart(item);
        service.onDownloadPause(item);
        service.onDownloadResume(item);
        service.onDownloadSuccess(item);
        service.onInstallSuccess(item);
        service.onUninstallSuccess(item);
        service.onDownloadCancel(item);
        // One label per callback, in call order, shows that each callback sends exactly one status
        // broadcast.
        assertEquals(List.of("Download_Waiting", "Download_Start", "Download_Pause", "Download_Resume",
                "Download_Success", "InstallSuccess", "UninstallSuccess", "Download_Cancel"), statuses());
        // Every status broadcast is addressed to the app's own package.
        assertTrue(statusIntents().stream().allMatch(sent -> app.getPackageName().equals(sent.getPackage())));

        int receivers = shadowOf(app).getRegisteredReceivers().size();
        controller.destroy();
        // Destroying the service lowers the registered receiver count by exactly one.
        assertEquals(receivers - 1, shadowOf(app).getRegisteredReceivers().size());
    }

    @Test
    public void aFailedDownloadSaysWhyAndOpensItsAddressHalfASecondLater() {
        service.onDownloadFailed(new DownloadItem(7, "com.example.game", "http://127.0.0.1:9/game.apk", 0, null, 3));
        // The label ends with the item's last constructor value, 3, and the address is not opened
        // right away.
        assertEquals(List.of("Download_Failed_3"), statuses());
        assertNull(shadowOf(app).getNextStartedActivity());
        // Advancing the main looper by 500 ms runs the delayed open, a VIEW intent for the item's
        // URL.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("http://127.0.0.1:9/game.apk", open.getDataString());
    }

    @Test
    public void onlyAnAppFlaggedToAutoStartIsStartedAfterItsInstall() {
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "com.example.game";
        launcher.activityInfo.name = "com.example.game.Main";
        // A launcher activity is registered for the package so the package manager can resolve a
        // start intent for it.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.example.game"), launcher);

        service.onInstallSuccess(new DownloadItem(7, "com.example.game", "", 0, null, 0));
        // With the auto-start value 0, nothing is started even though a launcher resolves.
        assertNull(shadowOf(app).getNextStartedActivity());
        service.onInstallSuccess(new DownloadItem(8, "", "", 1, null, 0)); // no package: nothing to start
        assertNull(shadowOf(app).getNextStartedActivity());
        service.onInstallSuccess(new DownloadItem(9, "com.example.game", "", 1, "level=3", 0));
        // With value 1 and a package, the service starts that package's launcher activity; the
        // extra string does not stop it.
        assertEquals("com.example.game.Main", shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    private List<Intent> statusIntents() {
        List<Intent> sent = new ArrayList<Intent>();
        // getBroadcastIntents holds every broadcast the app sent, so filtering by action drops the
        // unrelated ones.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (StatusBroadcaster.ACTION.equals(intent.getAction())) {
                sent.add(intent);
            }
        }
        return sent;
    }

    private List<String> statuses() {
        List<String> labels = new ArrayList<String>();
        for (Intent intent : statusIntents()) {
            labels.add(intent.getStringExtra(StatusBroadcaster.EXTRA_STATUS));
        }
        return labels;
    }
}
