/*
 * Drives the Mine tab's account screens under Robolectric against the test server that AppRun
 * starts once for the class. Each test starts as a fresh device through MineRun, so no login
 * carries over from another test. It clicks the real views, builds each activity the app starts,
 * and hands finished results back to the caller by hand. Assertions read the screen, the
 * application's login state and, in some tests, what the server itself stored.
 */
package com.albetra.mine.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.albetra.AppRun;
import com.albetra.FmTmActivityGroup;
import com.albetra.FmTmApplication;
import com.albetra.R;
import com.albetra.WebViewActivity;
import com.albetra.mine.MineRun;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The Mine tab's account summary, logging in and registering, managing the account. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * Runs once before any test of the class, so every test of the class talks to the same server.
     */
    @BeforeClass
    public static void startServer() {
        AppRun.startServer();
    }

    /**
     * Reads a view's text as a plain String; the id must name a TextView or the cast throws.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The summary layout turns visible only once the account data has arrived, so this waits for
     * it; MineRun.waitFor fails the test after 5 s.
     */
    private static void waitForSummary(Activity mine) {
        MineRun.waitFor("account summary", () -> mine.findViewById(R.id.rlayout_has_login).getVisibility() == View.VISIBLE);
    }

    /**
     * A new user registered through "log in now" starts with zero points and zero score, and the
     * level link opens the instruction page in the app's web view.
     */
    @Test
    public void registeringFromMineShowsTheNewAccountsSummary() {
        FmTmActivityGroup group = MineRun.launchAsNewDevice();
        MineRun.registerFromMine(group, "小新");
        // registerFromMine returns only the e-mail, so the Mine activity is read back from the tab
        // host, where it is still the current one.
        Activity mine = group.getLocalActivityManager().getCurrentActivity();
        waitForSummary(mine);
        assertEquals("小新", text(mine, R.id.text_name));
        assertEquals("0", text(mine, R.id.text_point));
        assertEquals("0", text(mine, R.id.text_score));

        mine.findViewById(R.id.text_level_introduction).performClick();
        // getNextStartedActivity removes the intent from Robolectric's queue, so it can only be
        // read once.
        Intent page = shadowOf(mine).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("http://page.example/rec/accLevelInstruction.htm", page.getStringExtra("url"));
    }

    @Test
    public void logInRefusesAWrongPasswordThenLogsIn() {
        FmTmActivityGroup group = MineRun.launchAsNewDevice();
        Activity mine = MineRun.tab(group, R.id.group_bottom_mine);
        mine.findViewById(R.id.text_login_now).performClick();
        LoginActivity login = MineRun.opened(LoginActivity.class);

        // A wrong password must leave the login screen open with an error toast and the
        // application still logged out (checkLogin 0).
        MineRun.submit(login, "lily@example.com", "wrong1", R.id.btn_login);
        MineRun.waitForToast("账号或密码错误");
        assertFalse(login.isFinishing());
        assertEquals(0, FmTmApplication.getInstance().checkLogin());

        MineRun.submit(login, "lily@example.com", "abcdef", R.id.btn_login);
        // The right password finishes the login screen; its result has to be handed to Mine by
        // hand before the summary can appear.
        MineRun.waitFor("logged in", login::isFinishing);
        MineRun.returnResult(mine, login);
        waitForSummary(mine);
        assertEquals("莉莉", text(mine, R.id.text_name));
    }

    @Test
    public void registerChecksTheFieldsAndRefusesAKnownAccount() {
        MineRun.launchAsNewDevice();
        // The login screen is built directly, without the Mine tab, because this test needs no
        // caller to return a result to.
        LoginActivity login = org.robolectric.Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Three local checks run in turn: empty password, empty account, then a malformed address.
        // Each toast is asserted straight after the click without waiting, so these checks must
        // finish before the click returns.
        MineRun.submit(login, MineRun.newEmail(), "", R.id.btn_register);
        assertEquals(login.getString(R.string.password_can_not_be_null), ShadowToast.getTextOfLatestToast());
        MineRun.submit(login, "", "secret1", R.id.btn_register);
        assertEquals(login.getString(R.string.account_can_not_be_null), ShadowToast.getTextOfLatestToast());
        MineRun.submit(login, "not-an-email", "secret1", R.id.btn_register);
        assertEquals(login.getString(R.string.incorrect_email), ShadowToast.getTextOfLatestToast());
        // After settling, no started activity means none of the bad inputs reached the
        // name-and-picture screen.
        AppRun.settle(300);
        assertNull(shadowOf(login).getNextStartedActivity());

        // Valid fields for an address the server already knows: the server refuses, so the toast
        // is awaited and the device stays logged out.
        MineRun.submit(login, "lily@example.com", "secret1", R.id.btn_register);
        MineRun.waitForToast("该账号已注册");
        assertFalse(login.isFinishing());
        assertEquals(0, FmTmApplication.getInstance().checkLogin());
    }

    @Test
    public void thirdPartyLoginLogsInThroughThePlatformsUser() {
        FmTmActivityGroup group = MineRun.launchAsNewDevice();
        Activity mine = MineRun.tab(group, R.id.group_bottom_mine);
        mine.findViewById(R.id.text_login_now).performClick();
        LoginActivity login = MineRun.opened(LoginActivity.class);
        // No credentials are typed: the test passes only if the weibo button alone logs in and
        // leaves a non-empty weibo uid in the user info.
        login.findViewById(R.id.btn_login_weibo).performClick();
        MineRun.waitFor("logged in", login::isFinishing);
        MineRun.returnResult(mine, login);
        waitForSummary(mine);
        assertEquals(1, FmTmApplication.getInstance().checkLogin());
        assertFalse(FmTmApplication.getInstance().getStartEntity().getUserInfo().getWeibouid().isEmpty());
    }

    @Test
    public void forgottenPasswordRefusesAnUnknownAddressThenSendsTheMail() {
        MineRun.launchAsNewDevice();
        LoginActivity login = org.robolectric.Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.text_forget_password).performClick();
        ForgetPasswordActivity forget = MineRun.opened(ForgetPasswordActivity.class);
        ((EditText) forget.findViewById(R.id.et_account)).setText(MineRun.newEmail());
        forget.findViewById(R.id.btn_find_password).performClick();
        MineRun.waitForToast("该账号不存在");
        assertFalse(forget.isFinishing());

        ((EditText) forget.findViewById(R.id.et_account)).setText("lily@example.com");
        forget.findViewById(R.id.btn_find_password).performClick();
        MineRun.waitForToast(forget.getString(R.string.email_send_succ));
        assertTrue(forget.isFinishing());
    }

    @Test
    public void completingTheProfileUploadsThePicture() throws Exception {
        MineRun.launchAsNewDevice();
        LoginActivity login = org.robolectric.Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Registering straight from the login screen opens the name-and-picture screen; its result
        // goes back to the login screen, which must then finish as well.
        MineRun.submit(login, MineRun.newEmail(), "secret1", R.id.btn_register);
        CompleteNameAndHeadActivity complete = MineRun.waitForStart(CompleteNameAndHeadActivity.class);
        // pickHeadPicture answers both the gallery and the crop requests, so after saving, the
        // stored picture path ends with ".jpg".
        MineRun.pickHeadPicture(complete, R.id.image_head);
        complete.findViewById(R.id.btn_done).performClick();
        MineRun.waitFor("picture saved", complete::isFinishing);
        MineRun.returnResult(login, complete);
        assertTrue(login.isFinishing());
        assertTrue(FmTmApplication.getInstance().getStartEntity().getUserInfo().getProfilepic().endsWith(".jpg"));
    }

    @Test
    public void manageAccountRenamesSwitchesDoNotDisturbAndChangesThePicture() throws Exception {
        FmTmActivityGroup group = MineRun.launchAsNewDevice();
        MineRun.registerFromMine(group, "旧名字");
        Activity mine = group.getLocalActivityManager().getCurrentActivity();
        waitForSummary(mine);
        mine.findViewById(R.id.text_manage_account).performClick();
        AccountManageActivity manage = MineRun.opened(AccountManageActivity.class);

        ((EditText) manage.findViewById(R.id.et_nickname)).setText("新名字");
        manage.findViewById(R.id.btn_save_nickname).performClick();
        MineRun.waitFor("renamed", () -> shadowOf(manage).getResultIntent() != null);
        manage.findViewById(R.id.image_switch_forum_no_push).performClick();
        // Tapping the push switch once must set newForummsgnopush to 1 in the result.
        MineRun.waitFor("do not disturb", () -> shadowOf(manage).getResultIntent().getIntExtra("newForummsgnopush", 0) == 1);
        MineRun.pickHeadPicture(manage, R.id.rlayout_head);
        MineRun.waitFor("picture", () -> shadowOf(manage).getResultIntent().getStringExtra("newProfilepic").endsWith(".jpg"));

        // Leaving by back is not simulated, and returnResult requires a finishing activity, so the
        // screen is finished directly.
        manage.finish();
        MineRun.returnResult(mine, manage);
        assertEquals("新名字", text(mine, R.id.text_name));
        assertEquals("新名字", FmTmApplication.getInstance().getStartEntity().getUserInfo().getNickname());
        // The server keeps all three: a new visit to the tab shows them.
        Activity again = MineRun.tab(group, R.id.group_bottom_mine);
        // The new visit builds a fresh Mine activity, so its summary again arrives asynchronously
        // and must be awaited.
        waitForSummary(again);
        assertEquals("新名字", text(again, R.id.text_name));
    }

    @Test
    public void loggingOutLeavesTheAccountOnThisDevice() throws Exception {
        FmTmActivityGroup group = MineRun.launchAsNewDevice();
        MineRun.registerFromMine(group, "要退出");
        Activity mine = group.getLocalActivityManager().getCurrentActivity();
        waitForSummary(mine);
        mine.findViewById(R.id.text_manage_account).performClick();
        AccountManageActivity manage = MineRun.opened(AccountManageActivity.class);
        manage.findViewById(R.id.btn_logout).performClick();
        // The logout click raises a confirmation dialog; its left button confirms, and only then
        // does the manage screen finish.
        ShadowDialog.getLatestDialog().findViewById(R.id.leftButton).performClick();
        MineRun.waitFor("logged out", manage::isFinishing);
        MineRun.returnResult(mine, manage);

        assertEquals(0, FmTmApplication.getInstance().checkLogin());
        // After logout, both the Mine tab and the Welfare tab must show their log-in prompts.
        assertEquals(View.VISIBLE, mine.findViewById(R.id.rlayout_has_not_login).getVisibility());
        Activity welfare = MineRun.tab(group, R.id.group_bottom_welfare);
        assertEquals(View.VISIBLE, welfare.findViewById(R.id.text_welfare_login_now).getVisibility());
        // The server forgot this device's login too.
        assertEquals(0, MineRun.server("myTotal", null).getJSONObject("resContent").getInt("fmuid"));
    }
}
