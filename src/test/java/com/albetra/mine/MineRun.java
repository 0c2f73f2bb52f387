package com.albetra.mine;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.albetra.AppRun;
import com.albetra.FmTmActivityGroup;
import com.albetra.FmTmApplication;
import com.albetra.R;
import com.albetra.mine.account.CompleteNameAndHeadActivity;
import com.albetra.mine.account.LoginActivity;
import com.android.Mobi.fmutils.FMutils;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Steps the account, welfare and exchange tests share. The server keeps the login per device, so each
 * test is a device of its own (a new IMEI) and, where it needs a user, registers one of its own.
 */
public final class MineRun {

    private MineRun() {
    }

    /** Launches the app as a new device, which the server sees logged out. */
    public static FmTmActivityGroup launchAsNewDevice() {
        TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setDeviceId("j13" + System.nanoTime());
        return AppRun.launch();
    }

    /**
     * Launches the app as a new device on which a new user is already logged in (registered through the
     * server before the start), as after an earlier run of the app; returns the user's e-mail.
     */
    public static String launchLoggedIn() throws Exception {
        TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setDeviceId("j13" + System.nanoTime());
        String email = newEmail();
        server("userlogin", new JSONObject().put("email", email)
                .put("psd", FmTmApplication.getInstance().teaBase64Encoder("secret10000")).put("register", 1).toString());
        AppRun.launch();
        assertTrue(FmTmApplication.getInstance().checkLogin() == 1);
        return email;
    }

    /** Idles until the condition holds; fails after 5 s. */
    public static void waitFor(String what, Callable<Boolean> condition) {
        assertTrue("timed out: " + what, AppRun.idleUntil(condition, 5000));
    }

    /** Idles until a toast with this text shows. */
    public static void waitForToast(String text) {
        waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Clicks a bottom button and returns the tab's activity. Robolectric's getParent() reads a field of
     * its own, which LocalActivityManager leaves unset: it is set here to the tab host.
     */
    public static Activity tab(FmTmActivityGroup group, int button) {
        group.findViewById(button).performClick();
        AppRun.settle(300);
        Activity current = group.getLocalActivityManager().getCurrentActivity();
        shadowOf(current).setParent(group);
        return current;
    }

    /** The list of the shown tab (a pull-to-refresh list), once it holds rows. */
    public static ListView list(Activity activity) {
        ListView list = ((PullToRefreshListView) activity.findViewById(R.id.pull_refresh_list)).getRefreshableView();
        waitFor("list rows", () -> list.getAdapter() != null
                && list.getAdapter().getCount() > list.getHeaderViewsCount() + list.getFooterViewsCount());
        return list;
    }

    /** The texts of each row of the shown tab's list, joined with " | ". */
    public static List<String> rows(Activity activity) {
        ListView list = list(activity);
        ListAdapter rows = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < rows.getCount(); i++) {
            List<String> row = new ArrayList<String>();
            collect(rows.getView(i, null, list), row);
            texts.add(String.join(" | ", row));
        }
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Clicks a row of the shown tab's list, as the user taps it. */
    public static void clickRow(Activity activity, int index) {
        ListView list = list(activity);
        int position = index + list.getHeaderViewsCount();
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /** Waits until the app starts this activity, then builds it. */
    public static <T extends Activity> T waitForStart(Class<T> expected) {
        waitFor(expected.getSimpleName() + " started", () -> {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
            return next != null && next.getComponent() != null && expected.getName().equals(next.getComponent().getClassName());
        });
        return opened(expected);
    }

    /** The activity the app started last, built; fails when it is another one. */
    public static <T extends Activity> T opened(Class<T> expected) {
        T activity = AppRun.startNext(expected);
        assertNotNull(expected.getSimpleName() + " was not started", activity);
        return activity;
    }

    /**
     * Hands the result of a finished activity back to the one that started it, as the system does (for
     * a tab's activity the caller is that activity: the tab host passes the result on to it).
     */
    public static void returnResult(Activity caller, Activity finished) {
        assertTrue(finished.getClass().getSimpleName() + " did not finish", finished.isFinishing());
        answer(caller, finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }

    /** Answers a request that the caller started for a result, as the app that took it would. */
    public static void answer(Activity caller, Intent request, int resultCode, Intent data) {
        shadowOf(caller).receiveResult(request, resultCode, data);
        AppRun.settle(200);
    }

    /**
     * Sends a request to the server as this device would (the URL the app builds for the fid) and returns
     * the answer: for setting up a test's data and reading what the server stored.
     */
    public static JSONObject server(String fid, String content) throws Exception {
        return serverAs(null, fid, content);
    }

    /** The same from another device (another IMEI), or from this one when device is null. */
    public static JSONObject serverAs(String device, String fid, String content) throws Exception {
        String url = FMutils.PostUrlContent(RuntimeEnvironment.getApplication(), fid, FmTmApplication.getInstance().getFMUtil());
        if (device != null) {
            url = url.replaceFirst("imei=[^&]*", "imei=" + device);
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (content != null) {
            connection.setDoOutput(true);
            connection.getOutputStream().write(("content=" + URLEncoder.encode(content, "UTF-8")).getBytes("UTF-8"));
        }
        try (InputStream in = connection.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), "UTF-8"));
        }
    }

    /** Registers a new user on another device, which stays logged in there; returns the device. */
    public static String otherUser() throws Exception {
        String device = "j13o" + System.nanoTime();
        serverAs(device, "userlogin", new JSONObject().put("email", newEmail())
                .put("psd", FmTmApplication.getInstance().teaBase64Encoder("secret10000")).put("register", 1).toString());
        return device;
    }

    /** A unique e-mail address for a user of this test run. */
    public static String newEmail() {
        return "j13u" + System.nanoTime() + "@example.com";
    }

    /** Types into the login screen and clicks a button (login or register). */
    public static void submit(LoginActivity login, String email, String password, int button) {
        ((EditText) login.findViewById(R.id.et_account)).setText(email);
        ((EditText) login.findViewById(R.id.et_password)).setText(password);
        login.findViewById(button).performClick();
    }

    /** Registers a new user from the login screen and names it on the screen that follows. */
    public static void register(LoginActivity login, String email, String password, String nickname) {
        submit(login, email, password, R.id.btn_register);
        CompleteNameAndHeadActivity complete = waitForStart(CompleteNameAndHeadActivity.class);
        ((EditText) complete.findViewById(R.id.et_nickname)).setText(nickname);
        complete.findViewById(R.id.btn_done).performClick();
        waitFor("name saved", complete::isFinishing);
        returnResult(login, complete);
    }

    /** Registers and logs in a new user from the Mine tab's "log in now"; returns its e-mail. */
    public static String registerFromMine(FmTmActivityGroup group, String nickname) {
        Activity mine = tab(group, R.id.group_bottom_mine);
        mine.findViewById(R.id.text_login_now).performClick();
        LoginActivity login = opened(LoginActivity.class);
        String email = newEmail();
        register(login, email, "secret1", nickname);
        returnResult(mine, login);
        assertTrue(FmTmApplication.getInstance().checkLogin() == 1);
        return email;
    }

    /**
     * Picks a head picture on a screen that offers "select or take a photo": the gallery answers with a
     * JPEG file, the crop app with the cropped bitmap.
     */
    public static void pickHeadPicture(Activity screen, int headView) throws Exception {
        screen.findViewById(headView).performClick();
        ViewGroup popup = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        popup.getChildAt(0).performClick();
        Intent gallery = shadowOf(screen).getNextStartedActivity();
        Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "head.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        answer(screen, gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        Intent crop = shadowOf(screen).getNextStartedActivity();
        answer(screen, crop, Activity.RESULT_OK, new Intent().putExtra("data", bitmap));
    }
}
