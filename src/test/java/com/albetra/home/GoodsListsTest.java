/*
 * Robolectric tests that open three goods lists from the Home screen, wait for their rows to load
 * from the test server, and check that each list is complete and that tapping a row starts the
 * expected screen with the expected extras. Each test goes through open, which launches the app,
 * clicks a Home card and waits for rows. The helper rows unwraps the pull-to-refresh container to
 * reach the real list, and tapRow and endShown work on that list. Started screens are never run:
 * next reads the intent the application recorded, and the assertions check its target class and
 * extras.
 */
package com.albetra.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.AbsListView;

import com.albetra.AppRun;
import com.albetra.FmTmApplication;
import com.albetra.R;
import com.albetra.WebViewActivity;
import com.albetra.parity.FMComparePriceActivity;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/** Hot-searched goods, topic goods, flash-sale goods: opened from Home, listed to their last page, an item opened. */
@RunWith(RobolectricTestRunner.class)
public class GoodsListsTest {

    /**
     * The test server is started once for the class, before any test launches the app.
     */
    @BeforeClass
    public static void startServer() {
        AppRun.startServer();
    }

    /** Taps the Home card and returns the list screen it opens, once its rows are shown. */
    private static <T extends Activity> T open(int card, Class<T> screen, final int listId, final int rows) {
        AppRun.launch();
        FmTmApplication.getInstance().getHomeActivity().findViewById(card).performClick();
        final T activity = AppRun.startNext(screen);
        assertNotNull(activity);
        // Waits up to 5000 for the adapter count to reach the given minimum; the list is looked up
        // again on each check, so rows that load after the screen starts are counted.
        assertTrue(AppRun.idleUntil(() -> rows(activity, listId).getCount() >= rows, 5000));
        return activity;
    }

    private static AbsListView rows(Activity activity, int listId) {
        View view = activity.findViewById(listId);
        // A pull-to-refresh widget wraps the real list, so its refreshable view is returned; a
        // plain list view is cast as it is.
        return view instanceof PullToRefreshBase ? (AbsListView) ((PullToRefreshBase<?>) view).getRefreshableView() : (AbsListView) view;
    }

    /** The user's tap on the list row at the position. */
    private static void tapRow(AbsListView list, int position) {
        // Only on-screen rows are children, so the adapter position is shifted by the first
        // visible one: with first visible position 1, position 2 is child 1.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
    }

    /** Whether the list's last row is the end marker. */
    private static boolean endShown(AbsListView list) {
        // The last row is built fresh from the adapter instead of read off the screen, so it is
        // checked even when scrolled out of view; it counts as the end marker only if it is a
        // group whose first child is a text view showing the end text.
        View last = list.getAdapter().getView(list.getCount() - 1, null, list);
        String end = list.getContext().getString(R.string.view_end_text);
        return last instanceof ViewGroup && ((ViewGroup) last).getChildAt(0) instanceof TextView
                && end.equals(((TextView) ((ViewGroup) last).getChildAt(0)).getText().toString());
    }

    private static Intent next() {
        // Takes the next intent the application recorded as started, or null when there is none.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void hotSearchedGoodsEndAndOpenTheirPriceComparison() {
        SearchHotGoodsActivity hot = open(R.id.rlayout_search, SearchHotGoodsActivity.class, R.id.pull_refresh_list_search_hot, 3);
        AbsListView list = rows(hot, R.id.pull_refresh_list_search_hot);
        assertTrue(endShown(list));
        // The list is ordered by scans; the data set's hot goods are these three.
        String name = ((TextView) list.getChildAt(2 - list.getFirstVisiblePosition()).findViewById(R.id.text_good_name)).getText().toString();
        tapRow(list, 2);
        Intent compare = next();
        assertEquals(FMComparePriceActivity.class.getName(), compare.getComponent().getClassName());
        // Row 2 may be any of the three hot goods, so the expected id follows from the shown name:
        // a name beginning "金穗" must send "1002", "清泉" must send "1001", and any other name
        // "1003".
        assertEquals(name.startsWith("清泉") ? "1001" : name.startsWith("金穗") ? "1002" : "1003", compare.getStringExtra("goodsId"));
    }

    @Test
    public void topicGoodsEndAndOpenTheirPage() {
        TopicGoodsActivity topic = open(R.id.rlayout_topic, TopicGoodsActivity.class, R.id.list_topic, 5);
        AbsListView list = rows(topic, R.id.list_topic);
        assertTrue(endShown(list));
        // With the last page shown, only pull-down is left, so pull-up no longer loads more.
        assertEquals(PullToRefreshBase.Mode.PULL_FROM_START, ((PullToRefreshBase<?>) topic.findViewById(R.id.list_topic)).getMode());
        // Row 0 is the pull header, row 1 the topic banner.
        tapRow(list, 2);
        Intent web = next();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertTrue(web.getStringExtra("url").endsWith("/page/goods/1007"));
    }

    @Test
    public void flashSaleGoodsOpenTheirPage() {
        SecKillActivity kill = open(R.id.rlayout_seckill, SecKillActivity.class, R.id.pull_refresh_scrollview_sec_kill, 3);
        AbsListView grid = rows(kill, R.id.pull_refresh_scrollview_sec_kill);
        // The named item must be among the grid's texts before row 0 is tapped, and row 0 must
        // open the page of goods 1003.
        assertTrue(AppRun.texts(grid).contains("香脆原味薯片 104g"));
        tapRow(grid, 0);
        Intent web = next();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertTrue(web.getStringExtra("url").endsWith("/page/goods/1003"));
    }
}
