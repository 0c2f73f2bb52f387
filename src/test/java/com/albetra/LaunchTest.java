/*
 * Drives the launch path under Robolectric against the server started once per class: splash,
 * introduction overlay, start request and its cached fallback, crash-file upload with its retry
 * counter, upgrade dialog and push broadcasts. Tests launch screens and settle the main looper
 * through AppRun. They read results back from the "settings" preferences, from the views and from
 * the latest dialog or toast. A test that cuts the server off relies on reachServerAgain to
 * restore it, because the server lives for the whole class.
 */
package com.albetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;

import cn.jpush.android.api.JPushInterface;

import com.albetra.home.HomeActivity;
import com.albetra.mine.MineRun;
import com.albetra.util.JsonCacheUtil;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;

/** Launch (splash, introduction, start request and its cached fallback, crash upload, upgrade) and push. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @BeforeClass
    public static void startServer() {
        AppRun.startServer();
    }

    @After
    public void reachServerAgain() {
        // Runs after every test, failed ones included, so a test that made the server unreachable
        // cannot leave the next test offline.
        AppRun.serverReachable(true);
    }

    /**
     * Writes the text as the crash file at the path the application reports, replacing earlier
     * content; the upload tests then watch its length and whether it still exists.
     */
    private static File crashFile(String text) throws Exception {
        File file = new File(FmTmApplication.getInstance().getCrashFilePath());
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }

    /**
     * The upload tests read errorCount and errorFileSize from this file, and the upgrade test
     * reads isUpdate and version from it.
     */
    private static SharedPreferences settings() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    /**
     * Gathers every text shown in the dialog's window into one string, used for contains checks
     * and as the failure message.
     */
    private static String text(Dialog dialog) {
        return AppRun.texts(dialog.getWindow().getDecorView()).toString();
    }

    @Test
    public void launchUploadsCrashFileShowsIntroductionThenHome() throws Exception {
        // The crash file is in place before launch, so the splash finds it and uploads it.
        final File crash = crashFile("java.lang.IllegalStateException: test crash\n\tat com.albetra.X.y(X.java:1)\n");
        FmTmActivityGroup group = AppRun.launch();

        assertTrue(AppRun.texts(group.findViewById(R.id.group_main_view)).contains("热搜榜"));
        // A successful upload deletes the file and writes errorCount as 0; the -1 default shows
        // the key was actually written.
        assertTrue(AppRun.idleUntil(() -> !crash.exists(), 5000));
        assertEquals(0, settings().getInt("errorCount", -1));
        View intro = group.findViewById(R.id.introduction);
        assertEquals(View.VISIBLE, intro.getVisibility());
        // Skipping hides the overlay and records introductionShown in the group activity's own
        // preferences, not in "settings".
        intro.findViewById(R.id.skip).performClick();
        assertEquals(View.GONE, intro.getVisibility());
        assertTrue(group.getPreferences(Context.MODE_PRIVATE).getBoolean("introductionShown", false));
        // This version is the server's newest: no upgrade is offered.
        assertEquals(0, FmTmApplication.getInstance().getStartEntity().getUpdateInfo().getUpdateType());
        // The device's parameters went to the server: the next start doesn't ask for them again.
        assertEquals(0, MineRun.server("start", "{}").getJSONObject("resContent")
                .getJSONObject("userInfo").getInt("addDeviceInfo"));
    }

    @Test
    public void olderVersionIsOfferedTheUpgradeOnce() {
        // Setting the installed versionName to 4.08.0 makes the start answer offer the 4.10
        // upgrade.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).versionName = "4.08.0";
        AppRun.launch();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(text(dialog), text(dialog).contains("发现新版本 4.10"));
        // Choosing not to be reminded closes the dialog and stores isUpdate together with the
        // offered version, which is what keeps the offer to once.
        dialog.findViewById(R.id.noTip).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(settings().getBoolean("isUpdate", false));
        assertEquals("4101", settings().getString("version", ""));
    }

    @Test
    public void offlineStartFallsBackToTheCachedAnswer() throws Exception {
        String head = "{\"resCode\":0,\"errmsg\":\"\",\"resContent\":{\"updateInfo\":{\"updateType\":0,\"versionInfo\":[\"";
        String tail = "\"]},\"userInfo\":{\"city\":\"杭州\",\"cityId\":5},"
                + "\"taobao\":{},\"dm\":{\"dmTitle\":\"缓存的快讯\"},\"searchHot\":{\"searchTitle\":\"缓存的热搜\"}}}";
        // Release notes long enough that the answer passes 10 KB, placed so that the hot search's first character
        // starts at the last byte of the first 10240 the cache reads back at a time.
        int notes = 10239 - (head + tail.substring(0, tail.indexOf("缓存的热搜"))).getBytes().length;
        // Each 修 takes three bytes in UTF-8, so notes / 3 of them plus notes % 3 spaces fill
        // exactly notes bytes. For example, a 400-byte prefix gives notes = 9839, which is 3279
        // characters (9837 bytes) plus 2 spaces. The text before the hot search then totals 10239
        // bytes, and its first three-byte character is split across two reads.
        JsonCacheUtil.backupEntity("FmTmActivityGroup", head + "修".repeat(notes / 3) + " ".repeat(notes % 3) + tail);
        // A device whose start request the network library has not cached either.
        ShadowBuild.setModel("offline phone");
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network and the server unreachable, the backup saved above is the only
        // source of start data.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        AppRun.serverReachable(false);

        FmTmActivityGroup group = AppRun.launch();
        assertNotNull(FmTmApplication.getInstance().getStartEntity());
        // The start data must come from the backup, flagged by isFromCache, and the home screen
        // must show the cached city and hot-search title from it.
        assertTrue(FmTmApplication.getInstance().getStartEntity().isFromCache());
        HomeActivity home = FmTmApplication.getInstance().getHomeActivity();
        assertTrue(AppRun.texts(home.getWindow().getDecorView()).toString(),
                AppRun.texts(home.getWindow().getDecorView()).containsAll(Arrays.asList("杭州", "缓存的热搜")));
        // Even with the home screen filled from the cache, the launch still shows the
        // network-error toast.
        assertEquals(group.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void clientDataErrorEndsTheApp() {
        // A quote in the model breaks the start body the app writes by hand: the server answers 99.
        ShadowBuild.setModel("Phone \"X\"");
        // The broadcast is sticky, so it is already there when the app registers for connectivity
        // changes after the splash is built.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Robolectric.buildActivity(SplashActivity.class).setup();
        // Two seconds of main-looper time pass before the next started activity is taken as the
        // group screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        FmTmActivityGroup group = AppRun.startNext(FmTmActivityGroup.class);
        assertTrue(AppRun.idleUntil(() -> ShadowDialog.getLatestDialog() != null, 5000));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(text(dialog).contains(group.getString(R.string.client_data_error)));
        // The error dialog's left button finishes the group activity, ending the app.
        dialog.findViewById(R.id.leftButton).performClick();
        assertTrue(group.isFinishing());
    }

    @Test
    public void crashUploadThatFailedTwiceIsNotSentAgainUntilTheFileChanges() throws Exception {
        File crash = crashFile("java.lang.RuntimeException: upload fails\n");
        AppRun.serverReachable(false);
        Robolectric.buildActivity(SplashActivity.class).setup();
        // With the server unreachable, the first failed upload sets the count to 1 and stores the
        // file's length as errorFileSize.
        assertTrue(AppRun.idleUntil(() -> settings().getInt("errorCount", 0) == 1, 5000));
        assertEquals(crash.length(), settings().getInt("errorFileSize", 0));
        AppRun.serverReachable(true);
        // A count of 2 stands for a second failure. While the file's length still equals
        // errorFileSize, the next splash leaves the file alone even though the server is back.
        settings().edit().putInt("errorCount", 2).commit();
        Robolectric.buildActivity(SplashActivity.class).setup();
        // After 1500 ms the file still exists and the count is still 2, so no upload went through.
        AppRun.settle(1500);
        assertTrue(crash.exists());
        assertEquals(2, settings().getInt("errorCount", 0));
        // The longer text changes the file's length from errorFileSize, so the next splash uploads
        // again; success deletes the file and resets the count to 0.
        crashFile("java.lang.RuntimeException: upload fails\njava.lang.RuntimeException: again\n");
        Robolectric.buildActivity(SplashActivity.class).setup();
        assertTrue(AppRun.idleUntil(() -> !crash.exists(), 5000));
        assertEquals(0, settings().getInt("errorCount", -1));
    }

    @Test
    public void openedPushNotificationOpensTheAppOthersMarkNewsOnlyWhenLoggedIn() {
        FmTmActivityGroup group = AppRun.launch();
        View dot = group.findViewById(R.id.image_red_dot);
        // Before any fmuid is set, a received push message leaves the red dot hidden.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("cn.jpush.android.intent.MESSAGE_RECEIVED"));
        AppRun.settle(200);
        assertEquals(View.GONE, dot.getVisibility());
        // Logged in, as a login records it in the start data.
        FmTmApplication.getInstance().getStartEntity().getUserInfo().setFmuid(10001);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("cn.jpush.android.intent.MESSAGE_RECEIVED"));
        AppRun.settle(200);
        // Once the fmuid is set, the same broadcast shows the dot.
        assertEquals(View.VISIBLE, dot.getVisibility());

        // An opened notification must start the group activity with CLEAR_TOP and NEW_TASK; the
        // mask ignores any other flags on the intent.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(JPushInterface.ACTION_NOTIFICATION_OPENED));
        AppRun.settle(200);
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(FmTmActivityGroup.class.getName(), opened.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK,
                opened.getFlags() & (Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
