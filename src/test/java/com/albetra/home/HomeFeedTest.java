/*
 * Robolectric tests of the Home feed against the test server. They cover the recommendation list
 * paged by pull-up, the banner pager whose pages open a web page, a forum post, the topic goods or
 * the Welfare tab, the user agent given to banner web pages, an offline start that recovers on a
 * manual refresh, and downloads started from a web page. Most tests launch the app, act on the
 * Home activity held by the application object and inspect the next started activity. Server
 * reachability is shared across tests, so the @After hook turns it back on after each one.
 */
package com.albetra.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.albetra.AppRun;
import com.albetra.FmTmActivityGroup;
import com.albetra.FmTmApplication;
import com.albetra.R;
import com.albetra.SplashActivity;
import com.albetra.WebViewActivity;
import com.albetra.forum.ForumPostDetailActivity;
import com.albetra.welfare.WelfareActivity;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The home feed (recommendations paged by pull-up, banners, pull-down refresh) and the web pages it opens. */
@RunWith(RobolectricTestRunner.class)
public class HomeFeedTest {

    @BeforeClass
    public static void startServer() {
        AppRun.startServer();
    }

    @After
    public void reachServerAgain() {
        // Runs after every test, including a failed one, so the unreachable server of the offline
        // test does not carry into later tests.
        AppRun.serverReachable(true);
    }

    private static HomeActivity home() {
        return FmTmApplication.getInstance().getHomeActivity();
    }

    private static String loadedUrl(WebViewActivity web) {
        // The last URL the shadow web view was asked to load, which the page assertions check.
        return shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl();
    }

    /** Turns the banner to the page and taps it. */
    private static void tapBanner(int index) {
        ViewPager pager = (ViewPager) home().findViewById(R.id.view_pager);
        // Jumps to the page without animation; settle then lets layout run so the children's
        // offsets match the new page.
        pager.setCurrentItem(index, false);
        AppRun.settle(100);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            // The pager also keeps neighbouring pages as children; the one whose left edge equals
            // the pager's scroll offset is the page on screen.
            if (page.getLeft() == pager.getScrollX()) {
                page.performClick();
                return;
            }
        }
        // Reached when no child lines up with the scroll offset.
        throw new AssertionError("no banner page shown");
    }

    @Test
    public void recommendationsPageByPullUpAndOpenTheirWebPage() {
        AppRun.launch();
        final ViewGroup list = (ViewGroup) home().findViewById(R.id.llayout_recommend_list);
        final View end = home().findViewById(R.id.image_exchange);
        // The recommendations come with their own request, which may answer after Home shows.
        assertTrue(AppRun.idleUntil(() -> list.getChildCount() == 25, 5000));
        assertEquals(View.GONE, end.getVisibility());

        final PullToRefreshBase<?> pull = (PullToRefreshBase<?>) home().findViewById(R.id.pull_refresh_scrollview);
        AppRun.pull(pull, true);
        // Pull-up loads one more row, 26 in all, and the test also waits for the refresh to end
        // before checking the mode.
        assertTrue(AppRun.idleUntil(() -> list.getChildCount() == 26 && !pull.isRefreshing(), 5000));
        // The last page: the topic banner ends the list and only pull-down is left.
        assertEquals(View.VISIBLE, end.getVisibility());
        assertEquals(PullToRefreshBase.Mode.PULL_FROM_START, pull.getMode());

        // Child 25 is the 26th row, the only one from the second page, and it leads to goods 1002.
        list.getChildAt(25).performClick();
        WebViewActivity web = AppRun.startNext(WebViewActivity.class);
        // The loaded URL is the assertion message, so a failure shows where the page went.
        assertTrue(loadedUrl(web), loadedUrl(web).endsWith("/page/goods/1002"));

        // The topic banner, now visible, opens the topic goods list.
        end.performClick();
        assertNotNull(AppRun.startNext(TopicGoodsActivity.class));
    }

    @Test
    public void bannersOpenTheirPageTheWelfareTabOrTheTopic() {
        FmTmActivityGroup group = AppRun.launch();
        tapBanner(0);
        WebViewActivity web = AppRun.startNext(WebViewActivity.class);
        assertTrue(loadedUrl(web), loadedUrl(web).endsWith("/page/info/summer"));
        // A banner page is shown with the start data's user agent.
        assertEquals(FmTmApplication.getInstance().getStartEntity().getTaobao().getTaobaoagent(),
                ((WebView) web.findViewById(R.id.webview)).getSettings().getUserAgentString());

        tapBanner(2);
        // The forum post screen is checked through its recorded intent and post id, without being
        // started.
        Intent post = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ForumPostDetailActivity.class.getName(), post.getComponent().getClassName());
        assertEquals(501, post.getIntExtra("postId", 0));

        tapBanner(3);
        assertNotNull(AppRun.startNext(TopicGoodsActivity.class));

        // Banner 1 starts no screen; after settling, the activity group's current activity must be
        // the Welfare one, so the tab is switched in place.
        tapBanner(1);
        AppRun.settle(300);
        assertEquals(WelfareActivity.class, group.getLocalActivityManager().getCurrentActivity().getClass());
    }

    @Test
    public void aBannerPageOpensWithTheDefaultUserAgentWhenTheStartDataHasNoTaobaoSection() {
        AppRun.launch();
        // A start reply without its taobao section.
        FmTmApplication.getInstance().getStartEntity().setTaobao(null);
        tapBanner(0);
        WebViewActivity web = AppRun.startNext(WebViewActivity.class);
        assertTrue(loadedUrl(web), loadedUrl(web).endsWith("/page/info/summer"));
        // Without a taobao section, the web view keeps the platform's default user agent.
        assertEquals(WebSettings.getDefaultUserAgent(web),
                ((WebView) web.findViewById(R.id.webview)).getSettings().getUserAgentString());
    }

    @Test
    public void offlineStartWithoutCacheRefreshesOnceTheServerAnswers() {
        // A device whose start request the network library has not cached.
        ShadowBuild.setModel("refresh phone");
        AppRun.serverReachable(false);
        // A sticky broadcast also reaches receivers that register after it was sent.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Robolectric.buildActivity(SplashActivity.class).setup();
        // Advances the main looper by two seconds so work delayed up to then runs before the next
        // started activity is taken.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        FmTmActivityGroup group = AppRun.startNext(FmTmActivityGroup.class);
        final View refresh = home().findViewById(R.id.text_offline_refresh);
        // The offline refresh prompt must appear once the start request has failed.
        assertTrue(AppRun.idleUntil(() -> refresh.getVisibility() == View.VISIBLE, 5000));
        // Without start data the other tabs stay closed.
        group.findViewById(R.id.group_bottom_circle).performClick();
        // Instead of opening the tab, the Home tip is shown as a toast.
        assertEquals(group.getString(R.string.home_tip), ShadowToast.getTextOfLatestToast());

        AppRun.serverReachable(true);
        // With the server back, the refresh must hide the prompt, show the feed with its hot
        // ranking section and fill the first page of 25 recommendations.
        refresh.performClick();
        assertTrue(AppRun.idleUntil(() -> refresh.getVisibility() == View.GONE
                && AppRun.texts(home().getWindow().getDecorView()).contains("热搜榜"), 5000));
        assertEquals(25, ((ViewGroup) home().findViewById(R.id.llayout_recommend_list)).getChildCount());
    }

    /** A web page's download; an app ends in the installer, another file opens with its type. */
    @Test
    public void aWebPageDownloadInstallsAnAppAndOpensOtherFiles() {
        // A device's external storage, where the app keeps its downloads.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppRun.launch();
        tapBanner(0);
        WebViewActivity web = AppRun.startNext(WebViewActivity.class);
        DownloadListener download = shadowOf((WebView) web.findViewById(R.id.webview)).getDownloadListener();

        // The value startServer returns is the prefix of the file path; the user agent and content
        // disposition are empty and the length is zero.
        download.onDownloadStart(AppRun.startServer() + "/apk/albetra_new.apk", "", "", "application/octet-stream", 0);
        // Waits up to 10000 for the download to end and an activity to be started; null would mean
        // nothing started in that time.
        Intent install = AppRun.awaitStarted(10000);
        assertNotNull(install);
        // The .apk file goes to the installer with the package-archive type, whatever mime type
        // the page reported.
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(install.getData().getPath().endsWith("/apk/albetra_new.apk"));

        // A zip file is opened with a view action that carries the file's own type.
        download.onDownloadStart(AppRun.startServer() + "/dm/hualian_1.zip", "", "", "application/zip", 0);
        Intent open = AppRun.awaitStarted(10000);
        assertNotNull(open);
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("application/zip", open.getType());
    }
}
