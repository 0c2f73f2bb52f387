/*
 * Robolectric tests of search, started from the Home search button: hot keywords, typed queries,
 * the history kept in SQLite and filtered as the user types, paged keyword results, and 13-digit
 * barcodes sent straight to price comparison. openSearch launches the app and starts the search
 * screen. type drives its SearchView: a submit leaves an intent to be read with next, while a
 * plain query change only refreshes the history list. Result screens are built with Robolectric
 * from the recorded intent and waited on until their list fills.
 */
package com.albetra.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.albetra.AppRun;
import com.albetra.FmTmApplication;
import com.albetra.R;
import com.albetra.parity.FMComparePriceActivity;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

/** Search by keyword (hot keywords, history in SQLite, paged results) and a 13-digit barcode. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    /**
     * The hot keywords the test server offers; any of them may appear, in any order and number.
     */
    private static final List<String> KEYWORDS = Arrays.asList("牛奶", "矿泉水", "薯片", "方便面", "洗发水", "巧克力", "菜谱", "酸奶", "纸巾", "食用油");

    @BeforeClass
    public static void startServer() {
        AppRun.startServer();
    }

    private static SearchActivity openSearch() {
        AppRun.launch();
        FmTmApplication.getInstance().getHomeActivity().findViewById(R.id.image_home_search).performClick();
        SearchActivity search = AppRun.startNext(SearchActivity.class);
        assertNotNull(search);
        // Lets the hot keywords and history load before a test types.
        AppRun.settle(300);
        return search;
    }

    private static SearchView box(Activity activity) {
        // The SearchView is found by its class anywhere under the window's decor view.
        return AppRun.find(activity.getWindow().getDecorView(), SearchView.class);
    }

    private static Intent next() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Types the text into the search box, pressing the keyboard's search key when submit is true. */
    private static void type(SearchActivity search, String text, boolean submit) {
        // With submit true, setQuery also fires the query-submit listener; with false it only
        // changes the text.
        box(search).setQuery(text, submit);
        AppRun.settle(100);
    }

    private static SearchResultActivity results(Intent intent, int rows) {
        assertEquals(SearchResultActivity.class.getName(), intent.getComponent().getClassName());
        // The shadow only records the start, so the intent is run through a fresh activity to get
        // the result screen.
        SearchResultActivity results = Robolectric.buildActivity(SearchResultActivity.class, intent).setup().get();
        // rows is a minimum adapter count, which includes the header and end rows as well as
        // goods.
        assertTrue(AppRun.idleUntil(() -> list(results).getCount() >= rows, 5000));
        return results;
    }

    private static ListView list(SearchResultActivity results) {
        return ((PullToRefreshListView) results.findViewById(R.id.list_search)).getRefreshableView();
    }

    @Test
    public void keywordSearchIsRememberedAndListsItsGoodsToTheEnd() {
        SearchActivity search = openSearch();
        List<String> keywords = AppRun.texts(search.findViewById(R.id.llayout_keywords));
        assertTrue(keywords.size() > 1);
        // The first text in the keyword layout is left out of the check; each later one must be a
        // known hot keyword.
        assertTrue(KEYWORDS.containsAll(keywords.subList(1, keywords.size())));
        // An empty box searches nothing.
        type(search, " ", true);
        // A blank query starts nothing, so no intent is recorded.
        assertNull(next());

        type(search, "牛", true);
        Intent intent = next();
        // The typed text is passed on unchanged as the text extra.
        assertEquals("牛", intent.getStringExtra("text"));
        // A query change without submit shows the history rows matching the text, here the "牛"
        // just submitted.
        type(search, "牛", false);
        assertEquals(View.VISIBLE, search.findViewById(R.id.list_history).getVisibility());
        assertTrue(AppRun.texts(search.findViewById(R.id.list_history)).contains("牛"));

        SearchResultActivity results = results(intent, 4);
        ListView list = list(results);
        // The result header gives the count through the search_goods format, here 3.
        assertTrue(AppRun.texts(results.getWindow().getDecorView()).contains(String.format(results.getString(R.string.search_goods), 3)));
        // All 3 goods are on the first page: the end marker closes the list and pulling up is off.
        assertEquals(PullToRefreshBase.Mode.PULL_FROM_START, ((PullToRefreshListView) results.findViewById(R.id.list_search)).getMode());
        // The last adapter row is built fresh, so the end text is checked even if that row is off
        // screen.
        View end = list.getAdapter().getView(list.getCount() - 1, null, list);
        assertEquals(results.getString(R.string.view_end_text), ((TextView) ((ViewGroup) end).getChildAt(0)).getText().toString());

        // Row 0 of the list is the pull header.
        View row = list.getChildAt(2 - list.getFirstVisiblePosition());
        String name = ((TextView) row.findViewById(R.id.text_good_name)).getText().toString();
        list.performItemClick(row, 2, 0);
        Intent compare = next();
        assertEquals(FMComparePriceActivity.class.getName(), compare.getComponent().getClassName());
        // The expected id follows from the row's name: "红烧" must send "1004", "金穗" "1002", any
        // other name "1006".
        assertEquals(name.startsWith("红烧") ? "1004" : name.startsWith("金穗") ? "1002" : "1006", compare.getStringExtra("goodsId"));
    }

    @Test
    public void historyRowSearchesAgainUntilTheHistoryIsCleared() {
        SearchActivity search = openSearch();
        type(search, "薯片", true);
        next();
        type(search, "薯", false);
        ListView history = (ListView) search.findViewById(R.id.list_history);
        // Tapping the first history row searches its saved text again.
        history.performItemClick(history.getChildAt(0), 0, 0);
        assertEquals("薯片", next().getStringExtra("text"));

        // The last row clears the history.
        history.getChildAt(history.getChildCount() - 1).performClick();
        assertEquals(View.VISIBLE, search.findViewById(R.id.llayout_keywords).getVisibility());
        // A new DAO over the same database must find no rows, so clearing deletes the saved
        // history instead of only hiding it.
        assertEquals(0, new SearchHistoryDao(new SearchHistoryOpenHelper(search)).queryAll("").getCount());
        type(search, "薯", false);
        // With the history empty, typing shows no history list.
        assertEquals(View.GONE, search.findViewById(R.id.list_history).getVisibility());
    }

    @Test
    public void thirteenDigitsLookTheBarcodeUp() {
        SearchActivity search = openSearch();
        type(search, "6901234500028", true);
        // Thirteen digits make the result screen look up the barcode: it finishes itself and
        // starts price comparison instead of listing goods.
        SearchResultActivity results = Robolectric.buildActivity(SearchResultActivity.class, next()).setup().get();
        assertTrue(AppRun.idleUntil(results::isFinishing, 5000));
        Intent compare = next();
        assertEquals(FMComparePriceActivity.class.getName(), compare.getComponent().getClassName());
        assertEquals("6901234500028", compare.getStringExtra("barcode"));
        // The barcode and the from value 23 must be passed as extras.
        assertEquals(23, compare.getIntExtra("from", 0));

        // Twelve digits are a name to search for.
        type(search, "123456789012", true);
        SearchResultActivity byName = Robolectric.buildActivity(SearchResultActivity.class, next()).setup().get();
        assertTrue(AppRun.idleUntil(() -> AppRun.texts(byName.getWindow().getDecorView())
                .contains(String.format(byName.getString(R.string.search_goods), 0)), 5000));
        // A name search keeps the screen open even when nothing is found.
        assertFalse(byName.isFinishing());
        // No goods found: the empty layout shows instead of an empty list.
        assertEquals(View.VISIBLE, byName.findViewById(R.id.llayout_online_empty).getVisibility());
        assertFalse(byName.findViewById(R.id.list_search).isShown());
    }

    @Test
    public void anUnderscoreInASearchIsPlainText() {
        SearchActivity search = openSearch();
        type(search, "薯片", true);
        next();
        // "_" is plain text, not a wildcard: "薯片" does not count as "薯_" already saved.
        type(search, "薯_", true);
        next();
        type(search, "薯", false);
        List<String> history = AppRun.texts(search.findViewById(R.id.list_history));
        // The history is the failure message; both entries must be there as separate rows.
        assertTrue(history.toString(), history.contains("薯_") && history.contains("薯片"));
    }
}
