/*
 * Exercises the SDK's public calls against an AdServer whose replies each test scripts per path:
 * open, exchange, getYqbBalance, the menu and the page's script bridge. setUp starts a fresh
 * server and points the yqbsdk.server property at it. It also resets the static SDKManager.init
 * flag, sets the network to Wi-Fi and inits for game1, key1 and user1. The listener logs every
 * callback into heard, which tests poll until an answer arrives. startedActivity, texts and
 * network are the shared helpers: they read started intents, read dialog text and set
 * connectivity.
 */
package com.evnotec.yqbsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.view.ViewGroup;

import com.albetra.AppRun;
import com.albetra.R;
import com.evnotec.yqbsdk.custom.YqbMenu;
import com.evnotec.yqbsdk.dao.DownloadDao;
import com.evnotec.yqbsdk.dao.OpenInfo;
import com.evnotec.yqbsdk.http.RequestListener;
import com.evnotec.yqbsdk.util.DeviceUuidFactory;
import com.evnotec.yqbsdk.util.Tools;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The ingot SDK as a host calls it, against an ad server each test sets up. */
@RunWith(RobolectricTestRunner.class)
public class YqbSdkTest {
    /**
     * Reply for /2/goYQB2 with retcode 1, the page URL and flags; tests switch welcomeBox on by
     * string replacement.
     */
    private static final String PAGE = "{\"retcode\":1,\"data\":{\"yqbURL\":\"http://ad.example/page?g=1\","
            + "\"autoPlay\":false,\"remainAds\":3,\"mode\":\"pasv\",\"welcomeBox\":false,"
            + "\"shareTitle\":\"元宝\",\"shareTxt\":\"我用虚拟道具、金币换了好礼\"}}";
    /**
     * Reply for a granted exchange: balance 90 after getting 2 of item sword, plus the okTip text
     * the success dialog shows.
     */
    private static final String EXCHANGED = "{\"retcode\":1,\"data\":{\"yqbBalance\":90,\"earnItemID\":\"sword\","
            + "\"earnItemNum\":2,\"itemName\":\"宝剑\",\"okTip\":\"兑换成功\"}}";

    private AdServer server;
    private Activity host;
    private YqbSDK sdk;
    private final List<String> heard = new CopyOnWriteArrayList<String>();

    @Before
    public void setUp() throws Exception {
        server = new AdServer();
        System.setProperty("yqbsdk.server", server.url());
        // The flag is static and so outlives each test in this JVM.
        SDKManager.init = false; // as in a new process
        // On Wi-Fi, open goes straight to the server; one test switches to mobile data to get the
        // prompt.
        network(ConnectivityManager.TYPE_WIFI);
        host = Robolectric.buildActivity(Activity.class).setup().get();
        SDKManager.init(host, "game1", "key1", "user1");
        sdk = new YqbSDK(host, new YqbListener() {
            public void onExchangeSuccess(String itemID, int exchangeNum, int yqbBalance) {
                heard.add("success " + itemID + " " + exchangeNum + " " + yqbBalance);
            }

            public void onExchangeFail(int reason, String data) {
                heard.add("fail " + reason + " " + data);
            }

            public void onYqbOpen() {
                heard.add("open");
            }

            public void onYqbClose(int closeType) {
                heard.add("close " + closeType);
            }
        });
    }

    @After
    public void tearDown() {
        sdk.destroy();
        server.stop();
        // Clearing the property keeps later test classes from reaching this stopped server's port.
        System.clearProperty("yqbsdk.server");
    }

    @Test
    public void openShowsThePageTheServerNamesAndReportsItsClose() {
        server.answer("/2/goYQB2", PAGE);
        sdk.open();
        Intent page = startedActivity();
        assertEquals(YqbActivity.class.getName(), page.getComponent().getClassName());
        // The open request carries the game id passed to init.
        assertEquals("game1", server.forms.get("/2/goYQB2").get("gameid"));
        assertEquals("zh", server.forms.get("/2/goYQB2").get("language"));

        ActivityController<YqbActivity> screen = Robolectric.buildActivity(YqbActivity.class, page).setup();
        String loaded = shadowOf(screen.get().webView).getLastLoadedUrl();
        // The page URL from the reply is extended with the host's package as cover and a deviceID
        // after its own query.
        assertTrue(loaded, loaded.startsWith("http://ad.example/page?g=1&cover=com.albetra&deviceID="));
        screen.destroy();
        // Destroying the screen reports close type 1, after the open reported at launch.
        assertEquals(Arrays.asList("open", "close 1"), heard);
    }

    @Test
    public void theWelcomeWindowComesFirstUntilTheUserHidesIt() {
        // welcomeBox true with two messages makes open show a dialog before starting the page.
        server.answer("/2/goYQB2", PAGE.replace("\"welcomeBox\":false", "\"welcomeBox\":true,\"welcomeMsg\":[\"欢迎\",\"天天赚\"]"));
        sdk.open();
        AppRun.idleUntil(() -> ShadowDialog.getLatestDialog() != null
                && texts(ShadowDialog.getLatestDialog()).contains("天天赚"), 5000);
        Dialog welcome = ShadowDialog.getLatestDialog();
        assertTrue(texts(welcome).contains("欢迎"));
        ((CheckBox) welcome.findViewById(R.id.checkBox)).setChecked(true);
        welcome.findViewById(R.id.positiveButton).performClick();
        assertEquals(YqbActivity.class.getName(), startedActivity().getComponent().getClassName());

        // the stored page is opened again without asking the server, and without the welcome
        sdk.open();
        startedActivity();
        assertEquals(1, server.paths.size());
        // The latest dialog is still the hidden welcome, so the second open made no new dialog.
        assertTrue(ShadowDialog.getLatestDialog() == welcome && !welcome.isShowing());
    }

    @Test
    public void onMobileDataThePageOpensOnlyWhenTheUserAgrees() {
        network(ConnectivityManager.TYPE_MOBILE);
        server.answer("/2/goYQB2", PAGE);
        sdk.open();
        // On mobile data, open first asks; declining sends nothing, as paths stays empty after 300
        // ms.
        AppRun.settle(200);
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(texts(prompt).contains(host.getString(R.string.com_evnotec_yqbsdk_network_3g)));
        prompt.findViewById(R.id.negativeButton).performClick();
        AppRun.settle(300);
        assertTrue(server.paths.isEmpty());

        // A second open asks again, so a refusal is not remembered; agreeing starts the page.
        sdk.open();
        AppRun.settle(200);
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
        assertEquals(YqbActivity.class.getName(), startedActivity().getComponent().getClassName());
    }

    @Test
    public void anExchangeTellsTheHostWhatItGotAndIsSigned() {
        server.answer("/2/sdkExchgr2", EXCHANGED);
        sdk.exchange("sword", 2);
        AppRun.idleUntil(() -> !heard.isEmpty(), 5000);
        assertEquals(Collections.singletonList("success sword 2 90"), heard);
        java.util.Map<String, String> form = server.forms.get("/2/sdkExchgr2");
        assertEquals("2", form.get("exchgNum"));
        // The signature e is the md5 of the user id, the form's own mod value and the app key
        // joined in that order; it is recomputed from the sent form, so any mod value passes.
        assertEquals(Tools.md5("user1" + form.get("mod") + "key1"), form.get("e"));
        // Besides reaching the listener, the reply's okTip is shown in a dialog.
        assertTrue(texts(ShadowDialog.getLatestDialog()).contains("兑换成功"));
    }

    @Test
    public void twoPhonesWithoutAUserKeyOrPhoneIdExchangeAsDifferentUsers() throws Exception {
        server.answer("/2/sdkExchgr2", EXCHANGED);
        List<String> users = new ArrayList<String>();
        for (int phone = 1; phone <= 2; phone++) {
            // a new install, as the host starts it without a user key of its own
            host.getSharedPreferences("com_evnotec_yqbsdk", Context.MODE_PRIVATE).edit().clear().commit();
            Field deviceId = DeviceUuidFactory.class.getDeclaredField("deviceID");
            deviceId.setAccessible(true);
            deviceId.set(null, null);
            SDKManager.init = false;
            // The three-argument init gives no user id; the u that each pass sends is collected
            // for comparison.
            SDKManager.init(host, "game1", "key1");
            sdk.exchange("sword", 2);
            // answers is copied so the lambda captures an effectively final value; heard grows by
            // one per pass.
            int answers = phone;
            AppRun.idleUntil(() -> heard.size() == answers, 5000);
            users.add(server.forms.get("/2/sdkExchgr2").get("u"));
        }
        assertNotEquals(users.get(0), users.get(1));
    }

    @Test
    public void lackingIngotsOffersThePageToEarnThem() {
        // retcode 1003 with yqbLackTip 1 makes the SDK report the failure and then offer the earn
        // page.
        server.answer("/2/sdkExchgr2", "{\"retcode\":1003,\"err_msg\":\"元宝不足\",\"data\":{\"yqbLackTip\":1}}");
        server.answer("/2/goYQB2", PAGE);
        sdk.exchange("sword", 2);
        AppRun.idleUntil(() -> !heard.isEmpty(), 5000);
        assertEquals(Collections.singletonList("fail 1003 元宝不足"), heard);
        Dialog lack = ShadowDialog.getLatestDialog();
        assertTrue(texts(lack).contains(host.getString(R.string.com_evnotec_yqbsdk_coin_notenough)));
        // In this dialog, the negative button opens the page with an OpenInfo that holds the item
        // and count, flagged to auto-open from a lack tip.
        lack.findViewById(R.id.negativeButton).performClick();
        OpenInfo info = startedActivity().getParcelableExtra("openInfo");
        assertTrue(info.isAutoOpen() && info.isLackTip());
        assertEquals("sword", info.getItemID());
        assertEquals(2, info.getExchgNum());
    }

    @Test
    public void anUnregisteredUserIsRegisteredAndTheExchangeTriedAgain() {
        // The queue hands out the 1008 reply first and EXCHANGED second, so the retry after
        // registration succeeds.
        server.answer("/2/sdkExchgr2", "{\"retcode\":1008,\"err_msg\":\"未注册\"}", EXCHANGED);
        server.answer("/2/rest", "{\"retcode\":1}");
        sdk.exchange("sword", 2);
        AppRun.idleUntil(() -> !heard.isEmpty(), 5000);
        assertEquals(Collections.singletonList("success sword 2 90"), heard);
        // The path order shows registration via /2/rest between the two attempts, with one success
        // reported.
        assertEquals(Arrays.asList("/2/sdkExchgr2", "/2/rest", "/2/sdkExchgr2"), server.paths);
        assertEquals("UserService.autoRegLogin", server.forms.get("/2/rest").get("entrance"));
    }

    @Test
    public void failuresReachTheHostWithTheirCodes() {
        sdk.exchange("sword", 2); // the server has no answer for it
        AppRun.idleUntil(() -> !heard.isEmpty(), 5000);
        // An unanswered path is a 404, reported as -171001 along with a server-error dialog.
        assertEquals("fail -171001 unable to obtain service data", heard.get(0));
        assertTrue(texts(ShadowDialog.getLatestDialog()).contains(host.getString(R.string.com_evnotec_yqbsdk_servererror)));

        // A negative type leaves no active network; the exchange then fails with -171000 without a
        // request, as paths stays at one.
        network(-1);
        sdk.exchange("sword", 2);
        AppRun.idleUntil(() -> heard.size() > 1, 5000);
        assertEquals("fail -171000 network is unavailable", heard.get(1));
        assertEquals(1, server.paths.size());
    }

    @Test
    public void theBalanceComesFromTheServer() {
        // The balance arrives as the JSON string "120" and reaches onSuccess as that text.
        server.answer("/2/getYqbBalance", "{\"retcode\":1,\"data\":{\"yqbBalance\":\"120\"}}");
        sdk.getYqbBalance(new RequestListener() {
            public void onSuccess(String result) {
                heard.add(result);
            }

            public void onFail(int statusCode, String description) {
                heard.add("fail " + statusCode);
            }
        });
        AppRun.idleUntil(() -> !heard.isEmpty(), 5000);
        assertEquals(Collections.singletonList("120"), heard);
    }

    @Test
    public void anExchangeOnThePageAnswersThePageAndItsShareNamesWhatWasGot() {
        server.answer("/2/goYQB2", PAGE);
        sdk.open();
        YqbActivity screen = Robolectric.buildActivity(YqbActivity.class, startedActivity()).setup().get();
        server.answer("/2/sdkExchgr2", EXCHANGED);
        // The bridge runs the same exchange as the SDK call; heard[0] is the open callback, so the
        // result sits at index 1.
        new WebViewListener(screen).exchange("user1", "sword", "2"); // as the page's script calls it
        AppRun.idleUntil(() -> heard.size() > 1, 5000);
        assertEquals("success sword 2 90", heard.get(1));
        // The page is answered by loading a javascript: URL that calls exchange_yes with the item
        // and count.
        assertTrue(shadowOf(screen.webView).getLastLoadedUrl().startsWith("javascript:try{exchange_yes(\"sword\", \"2\")"));

        screen.findViewById(R.id.btn_share).performClick();
        Intent chooser = startedActivity();
        // The shared text inside the chooser is built from the exchanged count and the reply's
        // itemName.
        assertEquals("我用2宝剑换了好礼", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aDownloadThePageStartsWithoutAFileNameIsNamedAfterItsUrl() {
        server.answer("/2/goYQB2", PAGE);
        sdk.open();
        YqbActivity screen = Robolectric.buildActivity(YqbActivity.class, startedActivity()).setup().get();
        String url = "http://ad.example/apk/game.apk";
        // With an empty file name, the download is titled by the URL's last segment, and
        // DownloadDao finds its id by that URL.
        new WebViewListener(screen).startDownload(url, ""); // as the page's script calls it
        ShadowDownloadManager downloads = shadowOf((DownloadManager) host.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(1, downloads.getRequestCount());
        long id = new DownloadDao(screen).getDownloadId(url);
        assertEquals("game.apk", shadowOf(downloads.getRequest(id)).getTitle().toString());
    }

    @Test
    public void theMenuOpensThePageOrExchangesAndShowsTheServersIcon() throws Exception {
        // An 8×8 PNG is served as the game's icon, which the menu fetches under its game id.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888)
                .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
        server.answer("/2/getIngot", "{\"retcode\":1,\"data\":3}");
        server.answer("/gameIngots/game1_en.png", png.toByteArray());
        YqbMenu menu = new YqbMenu(host, sdk, YqbMenu.MenuType.DIRECTION1);
        // The menu's first child holds the main button at index 0, exchange at 1 and earn at 2;
        // main is clicked before each sub-button.
        ViewGroup satellite = (ViewGroup) menu.getChildAt(0);
        ImageView main = (ImageView) satellite.getChildAt(0);
        AppRun.idleUntil(() -> main.getDrawable() instanceof BitmapDrawable, 5000);
        assertTrue(main.getDrawable() instanceof BitmapDrawable);

        main.performClick();
        satellite.getChildAt(1).performClick(); // exchange
        main.performClick();
        satellite.getChildAt(2).performClick(); // earn: the page
        AppRun.idleUntil(() -> server.paths.contains("/2/goYQB2") && server.paths.contains("/2/sdkExchgr2"), 5000);
        // A menu exchange sends item default with a count of 0.
        assertEquals("default", server.forms.get("/2/sdkExchgr2").get("itemID"));
        assertEquals("0", server.forms.get("/2/sdkExchgr2").get("exchgNum"));
    }

    private Intent startedActivity() {
        Intent[] next = new Intent[1];
        // Each call takes one intent from the shadow's queue, so consecutive calls return
        // consecutive starts.
        AppRun.idleUntil(() -> (next[0] = shadowOf(host).getNextStartedActivity()) != null, 5000);
        return next[0];
    }

    private static List<String> texts(Dialog dialog) {
        return AppRun.texts(dialog.getWindow().getDecorView());
    }

    private static void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A negative type means no active network; any other type gives a connected NetworkInfo of
        // that type.
        shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }
}
