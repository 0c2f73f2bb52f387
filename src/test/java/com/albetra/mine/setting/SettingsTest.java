/*
 * Drives the app's mine tab and settings screen end to end under Robolectric, against the local
 * server that AppRun.startServer starts once per class. Most tests start from
 * MineRun.launchAsNewDevice and reach each screen by clicking views as a user would. They check
 * the outcome through the "settings" SharedPreferences, the latest toast or dialog, started
 * intents, or files on external storage. MineRun.opened and AppRun.startNext pick up the activity
 * a click launched. AppRun.settle and MineRun.waitFor let queued or network work finish before the
 * asserts run.
 */
package com.albetra.mine.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.albetra.AppRun;
import com.albetra.FmTmActivityGroup;
import com.albetra.FmTmApplication;
import com.albetra.R;
import com.albetra.code.FMCreateResultActivity;
import com.albetra.code.FMCreateTwoDimensionCodeActivity;
import com.albetra.code.FMTextCreateActivity;
import com.albetra.mine.ContactUsActivity;
import com.albetra.mine.MineRun;
import com.albetra.util.FMStatisticsManager;
import com.albetra.view.CustomDownLoadDialog;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Contact us, the settings, feedback, updating and rating the app. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @BeforeClass
    public static void startServer() {
        AppRun.startServer();
    }

    /**
     * Returns the activity behind the mine tab of the application's activity group, picked by its
     * bottom bar button id.
     */
    private static Activity mineTab() {
        return MineRun.tab(FmTmApplication.getInstance().getActivityGroup(), R.id.group_bottom_mine);
    }

    /**
     * Needs the app launched first, because it goes through the activity group that
     * FmTmApplication holds.
     */
    private static MySetActivity openSettings() {
        mineTab().findViewById(R.id.rlayout_set).performClick();
        return MineRun.opened(MySetActivity.class);
    }

    /**
     * The tests read this with a default of true or an empty string, so a key that was never
     * written fails the assertion instead of passing by chance.
     */
    private static SharedPreferences settings() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    @Test
    public void contactUsShowsTheContactPage() {
        MineRun.launchAsNewDevice();
        mineTab().findViewById(R.id.contact_us).performClick();
        ContactUsActivity contact = MineRun.opened(ContactUsActivity.class);
        // The contact page is a WebView, so the test checks the last URL that view loaded rather
        // than the page content.
        assertEquals("http://page.app.example/rec/contact.htm",
                shadowOf((WebView) contact.findViewById(R.id.page)).getLastLoadedUrl());
    }

    @Test
    public void switchesAndTheTorchModeAreKept() {
        MineRun.launchAsNewDevice();
        MySetActivity set = openSettings();
        // Each switch starts on; one click turns it off and must store false.
        set.findViewById(R.id.image_switch_scan_sound).performClick();
        set.findViewById(R.id.image_switch_scan_shake).performClick();
        assertFalse(settings().getBoolean("scanSoundState", true));
        assertFalse(settings().getBoolean("scanShakeState", true));

        // The push switch both stops JPush and stores false, and a second click must start push
        // again.
        set.findViewById(R.id.image_switch_jpush_notify).performClick();
        assertTrue(JPushInterface.isPushStopped(set));
        assertFalse(settings().getBoolean("jpushState", true));
        set.findViewById(R.id.image_switch_jpush_notify).performClick();
        assertFalse(JPushInterface.isPushStopped(set));

        set.findViewById(R.id.flash_mode).performClick();
        // Lets the flash mode dialog appear before it is read as the latest dialog.
        AppRun.settle(100);
        Dialog modes = ShadowDialog.getLatestDialog();
        ((RadioGroup) modes.findViewById(R.id.modes)).check(R.id.torch);
        modes.findViewById(R.id.ok).performClick();
        // Picking torch and confirming stores "torch" and shows the flash_keep_mode label on the
        // settings row.
        assertEquals("torch", settings().getString("flashlightMode", ""));
        assertEquals(set.getString(R.string.flash_keep_mode), ((TextView) set.findViewById(R.id.text_flash_mode)).getText().toString());
    }

    @Test
    public void clearingTheCacheRemovesTheCachedPagesButKeepsTheSavedCodes() {
        // A device's external storage, which holds the app's cache and the codes the user saves.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MineRun.launchAsNewDevice();
        // Creating a text code and sharing it writes one picture into the app's external pictures
        // directory; this is the saved code that clearing the cache must keep.
        FmTmApplication.getInstance().getHomeActivity().findViewById(R.id.llayout_home_create_code).performClick();
        AppRun.startNext(FMCreateTwoDimensionCodeActivity.class).findViewById(R.id.text).performClick();
        FMTextCreateActivity text = AppRun.startNext(FMTextCreateActivity.class);
        ((EditText) text.findViewById(R.id.edit)).setText("明天 8 点买牛奶");
        shadowOf(text).clickMenuItem(R.id.generate);
        FMCreateResultActivity code = AppRun.startNext(FMCreateResultActivity.class);
        shadowOf(code).clickMenuItem(R.id.menu_share);
        File saved = code.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        assertEquals(1, saved.list().length);
        // At least one cached page must exist under getJsonPath before clearing, so the test can
        // show that clearing removes it.
        File pages = new File(FmTmApplication.getInstance().getJsonPath());
        assertTrue(pages.list().length > 0);
        MySetActivity set = openSettings();
        set.findViewById(R.id.rlayout_clear_cache).performClick();
        // The toast text doubles as the failure message, so a wrong toast shows in the report.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("已清除"));
        // The page cached for FmTmActivityGroup must be gone, while the one saved picture stays.
        assertFalse(new File(pages, "FmTmActivityGroup").exists());
        assertEquals(1, saved.list().length);
        // With nothing left to clear, a second click reports no_cache.
        set.findViewById(R.id.rlayout_clear_cache).performClick();
        assertEquals(set.getString(R.string.no_cache), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void feedbackIsCheckedThenSent() {
        MineRun.launchAsNewDevice();
        openSettings().findViewById(R.id.rlayout_feedback).performClick();
        FeedbackActivity feedback = MineRun.opened(FeedbackActivity.class);
        // Sending empty text must toast can_not_be_null.
        shadowOf(feedback).clickMenuItem(R.id.action_release);
        assertEquals(feedback.getString(R.string.can_not_be_null), ShadowToast.getTextOfLatestToast());
        ((EditText) feedback.findViewById(R.id.et_feedback)).setText("扫码后希望能直接加入购物计划");
        ((EditText) feedback.findViewById(R.id.et_email)).setText("not an email");
        // Text with an invalid address must give the email error and leave the screen open.
        shadowOf(feedback).clickMenuItem(R.id.action_release);
        assertEquals(feedback.getString(R.string.FMCreateResultActivity_email_addr_error), ShadowToast.getTextOfLatestToast());
        assertFalse(feedback.isFinishing());

        ((EditText) feedback.findViewById(R.id.et_email)).setText("fan@example.com");
        shadowOf(feedback).clickMenuItem(R.id.action_release);
        // A valid address sends the feedback, and the screen finishes only after that; waitFor
        // polls until it does.
        MineRun.waitFor("sent", feedback::isFinishing);
    }

    @Test
    public void anOlderVersionDownloadsAndInstallsTheNewOneFromTheSettings() {
        // Lowering the installed versionName to 4.08.0 makes the settings show the update row with
        // 4.10 as the newer version.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).versionName = "4.08.0";
        MineRun.launchAsNewDevice();
        MySetActivity set = openSettings();
        assertEquals(View.VISIBLE, set.findViewById(R.id.rlayout_version_update).getVisibility());
        assertEquals("4.10", ((TextView) set.findViewById(R.id.text_version_num)).getText().toString());
        set.findViewById(R.id.rlayout_version_update).performClick();
        // a second download, started meanwhile, keeps to its own file
        CustomDownLoadDialog.setCustomDownLoadDialog(set, AppRun.startServer() + "/images/banner.png", "image/png", 0);
        // Collects started activities by MIME type until two types are seen, the apk installer and
        // the image viewer, in whichever order the two downloads finish.
        Map<String, Intent> opened = new HashMap<String, Intent>();
        MineRun.waitFor("installer and viewer", () -> {
            for (Intent next; (next = shadowOf(set).getNextStartedActivity()) != null; ) {
                opened.put(next.getType(), next);
            }
            return opened.size() == 2;
        });
        Intent install = opened.get("application/vnd.android.package-archive");
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The installer must point at a non-empty .apk file and the viewer at a file named
        // banner.png, so each download wrote its own file.
        assertTrue(install.getData().getPath().endsWith(".apk"));
        assertTrue(new File(install.getData().getPath()).length() > 0);
        assertTrue(opened.get("image/png").getData().getPath().endsWith("banner.png"));
    }

    @Test
    public void ratingOpensTheMarketOrSaysThereIsNone() {
        MineRun.launchAsNewDevice();
        MySetActivity set = openSettings();
        set.findViewById(R.id.rlayout_support_us).performClick();
        // The first click opens the market page for the app's package.
        Intent market = shadowOf(set).getNextStartedActivity();
        assertEquals("market://details?id=com.albetra", market.getDataString());

        // With checkActivities(true), starting an activity that nothing handles fails, so the
        // second click finds no market and must toast software_comment_no_market.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        set.findViewById(R.id.rlayout_support_us).performClick();
        assertEquals(set.getString(R.string.software_comment_no_market), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void everyTenthStartAsksForARatingUntilTheUserRates() {
        FmTmActivityGroup group = MineRun.launchAsNewDevice();
        FMStatisticsManager statistics = FMStatisticsManager.getInstance();
        statistics.setAction(0);
        int prompts = 0;
        // A prompt is counted whenever the latest dialog changes identity; ten readStatistics
        // calls must produce exactly one.
        Dialog last = ShadowDialog.getLatestDialog();
        // Each start of the home page counts one.
        for (int i = 0; i < 10; i++) {
            statistics.readStatistics();
            AppRun.settle(50);
            if (ShadowDialog.getLatestDialog() != last) {
                last = ShadowDialog.getLatestDialog();
                prompts++;
            }
        }
        assertEquals(1, prompts);
        last.findViewById(R.id.btn_software_comment_now).performClick();
        // Choosing to rate now opens the same market page from the activity group.
        assertEquals("market://details?id=com.albetra", shadowOf(group).getNextStartedActivity().getDataString());
        for (int i = 0; i < 10; i++) {
            statistics.readStatistics();
        }
        AppRun.settle(50);
        // After the user has rated, ten more starts must show no new dialog, so the latest dialog
        // is still the one that was clicked.
        assertEquals(last, ShadowDialog.getLatestDialog());
    }
}
