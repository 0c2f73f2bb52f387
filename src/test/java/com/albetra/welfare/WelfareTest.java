/*
 * Robolectric tests of the welfare tab's task rows, point label, offer-wall entry and daily
 * check-in, driven through MineRun helpers against the server AppRun starts. Each test begins as a
 * new device and registers a fresh email, so points and check-in state never carry over between
 * tests. Actions that need an account follow one path. The tap opens LoginActivity, the test
 * registers there, and MineRun.returnResult hands the login's result back to the welfare screen,
 * which then goes on with the action. Results are checked both on screen and in the application's
 * start entity or the server's task list.
 */
package com.albetra.welfare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.albetra.AppRun;
import com.albetra.FmTmActivityGroup;
import com.albetra.FmTmApplication;
import com.albetra.R;
import com.albetra.WebViewActivity;
import com.albetra.entity.ForumStartHotthemeEntity;
import com.albetra.forum.ForumPostListActivity;
import com.albetra.mine.MineRun;
import com.albetra.mine.account.LoginActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The welfare tab's tasks and the daily check-in. */
@RunWith(RobolectricTestRunner.class)
public class WelfareTest {

    @BeforeClass
    public static void startServer() {
        // Started once for the class; MineRun's launches and registrations all talk to it.
        AppRun.startServer();
    }

    /** The task row with this title on the welfare tab. */
    private static View task(Activity welfare, String title) {
        ViewGroup tasks = (ViewGroup) welfare.findViewById(R.id.llayout_task);
        // Task rows arrive with the server's answer, so the search waits until at least one
        // exists.
        MineRun.waitFor("task list", () -> tasks.getChildCount() > 0);
        for (int i = 0; i < tasks.getChildCount(); i++) {
            View row = tasks.getChildAt(i);
            // Titles must match exactly; the first row found wins.
            if (title.equals(((TextView) row.findViewById(R.id.text_task_title)).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError("no task " + title);
    }

    private static String points(Activity welfare) {
        // The point total the tab shows, read as text.
        return ((TextView) welfare.findViewById(R.id.text_welfare_point)).getText().toString();
    }

    @Test
    public void theRatingTaskAsksForALoginThenPaysItsPointsOnce() {
        // A new device has no logged-in user, so the task must ask for a login first.
        FmTmActivityGroup group = MineRun.launchAsNewDevice();
        Activity welfare = MineRun.tab(group, R.id.group_bottom_welfare);
        task(welfare, "给我们评分").performClick();
        LoginActivity login = MineRun.opened(LoginActivity.class);
        MineRun.register(login, MineRun.newEmail(), "secret1", "评分的人");
        // Handing the login result back lets the welfare screen finish the tapped task, which pays
        // 50 points.
        MineRun.returnResult(welfare, login);
        MineRun.waitFor("points paid", () -> "50".equals(points(welfare)));

        task(welfare, "给我们评分").performClick();
        AppRun.settle(500);
        // A second tap pays nothing: after 500 ms the label and the user's points in the start
        // entity both still read 50.
        assertEquals("50", points(welfare));
        assertEquals(50, FmTmApplication.getInstance().getStartEntity().getUserInfo().getPoints());
    }

    @Test
    public void theDownloadTaskAndTheEarningGuideOpenTheirPages() {
        MineRun.launchAsNewDevice();
        Activity welfare = MineRun.tab(FmTmApplication.getInstance().getActivityGroup(), R.id.group_bottom_welfare);
        task(welfare, "体验推荐应用").performClick();
        // The confirm dialog's right button leads on to the web page.
        ShadowDialog.getLatestDialog().findViewById(R.id.rightButton).performClick();
        Intent page = shadowOf(welfare).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertTrue(page.getStringExtra("url").endsWith("/page/info/app"));
        // The web screen is told which screen opened it.
        assertEquals("WelfareActivity", page.getStringExtra("from"));

        welfare.findViewById(R.id.llayout_welfare_earn_raiders).performClick();
        Intent guide = shadowOf(welfare).getNextStartedActivity();
        assertEquals(ForumPostListActivity.class.getName(), guide.getComponent().getClassName());
        // The earning guide opens a forum list for theme 2, passed as a parcelable entity.
        assertEquals(2, ((ForumStartHotthemeEntity) guide.getParcelableExtra("entity")).getThemeId());
    }

    @Test
    public void theOfferWallNeedsTheDevicesIdAndShowsNothing() throws Exception {
        // The start data carries the device's id for the offer walls, shown while logged out.
        FmTmActivityGroup group = MineRun.launchAsNewDevice();
        Activity welfare = MineRun.tab(group, R.id.group_bottom_welfare);
        String id = ((TextView) welfare.findViewById(R.id.text_welfare_name)).getText().toString();
        // While logged out the name label shows the device id as "ID：" with a full-width colon
        // followed by digits; the text is the failure message.
        assertTrue(id, id.matches("ID：\\d+"));
        welfare.findViewById(R.id.text_welfare_login_now).performClick();
        LoginActivity login = MineRun.opened(LoginActivity.class);
        MineRun.register(login, MineRun.newEmail(), "secret1", "积分墙");
        MineRun.returnResult(welfare, login);
        // Cleared here so a null toast below proves this tap showed none.
        ShadowToast.reset();
        task(welfare, "积分墙任务").performClick();
        AppRun.settle(300);
        assertNull(ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(welfare).getNextStartedActivity());
        // The offer-wall task shows no toast, starts no screen and leaves the points at 0.
        assertEquals("0", points(welfare));
    }

    @Test
    public void checkingInFromTheBadgeLogsInThenSignsTodayOnly() {
        FmTmActivityGroup group = MineRun.launchAsNewDevice();
        Activity welfare = MineRun.tab(group, R.id.group_bottom_welfare);
        // Logged out, the check-in badge asks for a login first.
        welfare.findViewById(R.id.rlayout_sign).performClick();
        LoginActivity login = MineRun.opened(LoginActivity.class);
        MineRun.register(login, MineRun.newEmail(), "secret1", "签到的人");
        MineRun.returnResult(welfare, login);
        // After the login the sign screen opens by itself, today being unsigned.
        SignActivity sign = MineRun.waitForStart(SignActivity.class);
        sign.findViewById(R.id.btn_sign).performClick();
        MineRun.waitForToast(sign.getString(R.string.sign_succ));
        // The days label is formatted from sign_days with a count of 1 after the first check-in.
        assertEquals(sign.getString(R.string.sign_days, 1), ((TextView) sign.findViewById(R.id.text_sign_days)).getText().toString());
        sign.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The back key ends the sign screen, and its result goes back to the welfare tab, which
        // then holds a score of 1 in the user info.
        MineRun.returnResult(welfare, sign);
        assertEquals(1, FmTmApplication.getInstance().getStartEntity().getUserInfo().getScore());

        // Today is signed: the badge opens the sign screen showing so, and its button does nothing.
        welfare.findViewById(R.id.rlayout_sign).performClick();
        // This time the sign screen opens straight away, with no login step.
        SignActivity again = MineRun.opened(SignActivity.class);
        assertEquals(again.getString(R.string.sign_today), ((TextView) again.findViewById(R.id.btn_sign)).getText().toString());
        // performClick returns false when no click listener is set, so the signed button does
        // nothing.
        assertFalse(again.findViewById(R.id.btn_sign).performClick());
    }

    @Test
    public void aSecondCheckInOnOneDayIsRefused() throws Exception {
        MineRun.launchLoggedIn();
        // Built directly, without an intent, for a user who is already logged in.
        SignActivity first = Robolectric.buildActivity(SignActivity.class).setup().get();
        first.findViewById(R.id.btn_sign).performClick();
        MineRun.waitForToast(first.getString(R.string.sign_succ));
        // A sign screen opened before that check-in still offers the button; the server refuses.
        SignActivity stale = Robolectric.buildActivity(SignActivity.class).setup().get();
        stale.findViewById(R.id.btn_sign).performClick();
        // The refusal text is the server's message, shown as a toast.
        MineRun.waitForToast("今天已经签到过了");
        // The stale screen's day count stays at 0 after the refusal.
        assertEquals(stale.getString(R.string.sign_days, 0), ((TextView) stale.findViewById(R.id.text_sign_days)).getText().toString());
        // The server's task list still reports a score of 1, so the refused check-in added
        // nothing.
        assertEquals(1, MineRun.server("tasklist", null).getJSONObject("resContent").getInt("score"));
    }
}
