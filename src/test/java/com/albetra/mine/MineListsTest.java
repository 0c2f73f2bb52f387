/*
 * Robolectric tests of the lists behind the Mine and Welfare tabs, run against the test server
 * with a logged-in user in all but the last test. Each test first creates its data by direct
 * server calls through MineRun.server, or serverAs for a second user. It then opens the list from
 * the tab activity and checks the rows, the list's tabs and the screens the rows start. Rows are
 * read as texts by MineRun.rows and found by rowWith, so the tests do not depend on row order.
 * Unread badges on the Mine tab are checked before a list opens and after it returns its result,
 * and the last test covers the login screen shown to a user who is not logged in.
 */
package com.albetra.mine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.albetra.AppRun;
import com.albetra.FmTmActivityGroup;
import com.albetra.FmTmApplication;
import com.albetra.R;
import com.albetra.WebViewActivity;
import com.albetra.forum.ForumPostDetailActivity;
import com.albetra.mine.account.LoginActivity;
import com.albetra.mine.collection.MyCollectionActivity;
import com.albetra.mine.comment.MyCommentActivity;
import com.albetra.mine.dynamic.NearbyScanDynamicActivity;
import com.albetra.mine.forum.MyForumActivity;
import com.albetra.mine.point.MyPointActivity;
import com.albetra.mine.score.MyScoreActivity;
import com.albetra.parity.FMComparePriceActivity;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import java.util.List;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Mine tab's lists: nearby activity, collections, my forum, my comments, score and points. */
@RunWith(RobolectricTestRunner.class)
public class MineListsTest {

    @BeforeClass
    public static void startServer() {
        AppRun.startServer();
    }

    private static Activity mineTab() {
        // The Mine tab's activity, taken from the application's activity group.
        return MineRun.tab(FmTmApplication.getInstance().getActivityGroup(), R.id.group_bottom_mine);
    }

    private static void showTab(Activity activity, int tab) {
        ((ViewGroup) activity.findViewById(R.id.middle_menu)).getChildAt(tab).performClick();
        AppRun.settle(300);
    }

    /** The row of the shown list that holds this text. */
    private static int rowWith(Activity activity, String text) {
        // The first row containing the text wins; the error lists every row, so a failure shows
        // what was on screen.
        List<String> rows = MineRun.rows(activity);
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).contains(text)) {
                return i;
            }
        }
        throw new AssertionError("no row with " + text + " in " + rows);
    }

    private static Intent started(Activity activity, Class<?> expected) {
        // The activity's shadow records what it started; if nothing was started, this fails on the
        // null intent.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    @Test
    public void nearbyScansOpenTheirGoodsAndACommentGetsAReply() throws Exception {
        MineRun.launchLoggedIn();
        // The comment is created on the server before the screen opens, so the nearby list
        // includes it.
        MineRun.server("commentSubmit", "{\"goodsId\":\"1003\",\"grade\":4,\"message\":\"j13 附近的评论\"}");
        mineTab().findViewById(R.id.rlayout_dynamic).performClick();
        NearbyScanDynamicActivity nearby = MineRun.opened(NearbyScanDynamicActivity.class);
        MineRun.clickRow(nearby, 0);
        // A nearby scan row opens price comparison for its goods.
        assertTrue(started(nearby, FMComparePriceActivity.class).hasExtra("goodsId"));

        showTab(nearby, 1);
        int row = rowWith(nearby, "j13 附近的评论");
        ListView list = MineRun.list(nearby);
        // The adapter counts the list's header views before the data rows, so the row index is
        // shifted by the header count; the view is built from the adapter to reach its reply
        // button.
        View item = list.getAdapter().getView(row + list.getHeaderViewsCount(), null, list);
        item.findViewById(R.id.text_reply).performClick();
        AppRun.settle(100);
        ((EditText) nearby.findViewById(R.id.et_reply)).setText("j13 我来回复");
        nearby.findViewById(R.id.text_send).performClick();
        // The same row must come to show the reply text once it has been sent.
        MineRun.waitFor("reply shown", () -> MineRun.rows(nearby).get(row).contains("j13 我来回复"));
    }

    @Test
    public void collectionsCancelOneAndClearAll() throws Exception {
        MineRun.launchLoggedIn();
        // Two goods, one online-shop goods and one post are collected, giving each of the three
        // tabs its own data.
        MineRun.server("addCollect", "{\"goodsId\":\"1001\"}");
        MineRun.server("addCollect", "{\"goodsId\":\"1002\"}");
        MineRun.server("addCollectEshop", "{\"goodsId\":\"1001\",\"eshopGoodsId\":\"yg1001\"}");
        MineRun.server("addCollectPost", "{\"postId\":501}");
        mineTab().findViewById(R.id.rlayout_collection).performClick();
        MyCollectionActivity collection = MineRun.opened(MyCollectionActivity.class);
        // Only the two goods are on the first tab.
        assertEquals(2, MineRun.rows(collection).size());

        // This menu item turns on selection mode, where a row tap selects the row instead of
        // opening it.
        shadowOf(collection).clickMenuItem(R.id.menu_history_clear_text);
        MineRun.clickRow(collection, rowWith(collection, "清泉天然矿泉水"));
        collection.findViewById(R.id.del).performClick();
        MineRun.waitFor("one cancelled", () -> MineRun.rows(collection).size() == 1);
        // The server's own count confirms that the cancellation reached the server and not just
        // the screen.
        assertEquals(1, MineRun.server("myCollect", "{\"pageIndex\":0}").getJSONObject("resContent").getInt("total"));

        showTab(collection, 1);
        MineRun.clickRow(collection, rowWith(collection, "整箱"));
        // The second tab holds the online-shop goods, whose row opens the page of goods 1001.
        assertTrue(started(collection, WebViewActivity.class).getStringExtra("url").endsWith("/page/goods/1001"));

        showTab(collection, 2);
        rowWith(collection, "六月超市特价汇总");
        shadowOf(collection).clickMenuItem(R.id.menu_history_clear_text);
        collection.findViewById(R.id.clear).performClick();
        // After Clear in selection mode, the server's collection count for type 2 must fall to 0.
        MineRun.waitFor("posts cleared", () -> MineRun.server("myCollect", "{\"pageIndex\":0,\"type\":2}")
                .getJSONObject("resContent").getInt("total") == 0);
        AppRun.settle(300);
        // With no rows, the list is hidden.
        assertEquals(View.GONE, collection.findViewById(R.id.pull_refresh_list).getVisibility());
    }

    @Test
    public void anEmptyCollectionListReloadsOnPullDown() throws Exception {
        MineRun.launchLoggedIn();
        mineTab().findViewById(R.id.rlayout_collection).performClick();
        MyCollectionActivity collection = MineRun.opened(MyCollectionActivity.class);
        // With nothing collected, the list must be hidden once loading ends.
        MineRun.waitFor("empty layout", () -> collection.findViewById(R.id.pull_refresh_list).getVisibility() == View.GONE);

        MineRun.server("addCollect", "{\"goodsId\":\"1001\"}");
        // The empty state has its own pull container; false pulls down, which reloads and finds
        // the goods collected meanwhile.
        AppRun.pull((PullToRefreshBase<?>) collection.findViewById(R.id.pull_refresh_scrollview), false);
        assertEquals(1, MineRun.rows(collection).size());
    }

    @Test
    public void tappingASelectedCollectionAgainDeselectsIt() throws Exception {
        MineRun.launchLoggedIn();
        MineRun.server("addCollect", "{\"goodsId\":\"1001\"}");
        mineTab().findViewById(R.id.rlayout_collection).performClick();
        MyCollectionActivity collection = MineRun.opened(MyCollectionActivity.class);
        shadowOf(collection).clickMenuItem(R.id.menu_history_clear_text);
        TextView del = (TextView) collection.findViewById(R.id.del);
        // Each tap lands on the row as the list draws it anew.
        MineRun.clickRow(collection, 0);
        // The delete button counts the selected rows: one tap shows "(1)", and a second tap on the
        // same row brings back the plain label.
        assertEquals(collection.getString(R.string.delete) + "(1)", del.getText().toString());
        MineRun.clickRow(collection, 0);
        assertEquals(collection.getString(R.string.delete), del.getText().toString());
    }

    @Test
    public void myForumShowsTheRepliesToMyPostsAndMyPosts() throws Exception {
        MineRun.launchLoggedIn();
        // The post id from the server's reply links the later reply and the detail screen.
        int post = MineRun.server("postSubmit", "{\"themeId\":1,\"postTitle\":\"j13 我的帖子\",\"postDetail\":\"这是我的帖子内容\"}")
                .getJSONObject("resContent").getInt("postId");
        // A reply from another user gives this user an unread forum message, which the badge must
        // show.
        MineRun.serverAs(MineRun.otherUser(), "postReply", "{\"postId\":" + post + ",\"replyPostId\":0,\"postDetail\":\"j13 楼主说得对\"}");
        Activity mine = mineTab();
        MineRun.waitFor("unread badge", () -> mine.findViewById(R.id.text_forum_message_num).getVisibility() == View.VISIBLE);
        mine.findViewById(R.id.rlayout_forum).performClick();
        MyForumActivity forum = MineRun.opened(MyForumActivity.class);
        MineRun.clickRow(forum, rowWith(forum, "j13 楼主说得对"));
        // Tapping the reply opens the post it answers.
        assertEquals(post, started(forum, ForumPostDetailActivity.class).getIntExtra("postId", 0));
        showTab(forum, 1);
        rowWith(forum, "j13 我的帖子");

        forum.finish();
        // returnResult passes the finished screen's result to the Mine tab, after which the badge
        // must be gone.
        MineRun.returnResult(mine, forum);
        assertEquals(View.GONE, mine.findViewById(R.id.text_forum_message_num).getVisibility());
    }

    @Test
    public void myCommentsShowTheRepliesToMeAndMyComments() throws Exception {
        MineRun.launchLoggedIn();
        int comment = MineRun.server("commentSubmit", "{\"goodsId\":\"1004\",\"grade\":5,\"message\":\"j13 我的评论\"}")
                .getJSONObject("resContent").getInt("commid");
        // The reply names this user as the one replied to, so it counts as unread for them.
        MineRun.serverAs(MineRun.otherUser(), "commentReply", new JSONObject().put("goodsId", "1004").put("commentId", comment)
                .put("replyCommentId", comment).put("replyFmUid", FmTmApplication.getInstance().getUserFmuid())
                .put("message", "j13 回复你").toString());
        Activity mine = mineTab();
        MineRun.waitFor("unread badge", () -> mine.findViewById(R.id.text_comment_message_num).getVisibility() == View.VISIBLE);
        mine.findViewById(R.id.rlayout_comment).performClick();
        MyCommentActivity comments = MineRun.opened(MyCommentActivity.class);
        MineRun.clickRow(comments, rowWith(comments, "j13 回复你"));
        assertEquals("1004", started(comments, FMComparePriceActivity.class).getStringExtra("goodsId"));
        showTab(comments, 1);
        rowWith(comments, "j13 我的评论");

        // Here the comments screen is closed by the back key instead of finish.
        comments.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        MineRun.returnResult(mine, comments);
        assertEquals(View.GONE, mine.findViewById(R.id.text_comment_message_num).getVisibility());
    }

    @Test
    public void myScoreShowsTheCheckInAndTheGiftExchanged() throws Exception {
        MineRun.launchLoggedIn();
        // A check-in and a gift exchange put one gain and one loss into the score log.
        MineRun.server("checkin", "{}");
        MineRun.server("scoreExchange", "{\"exchangeid\":13,\"para1\":\"13800000000\",\"para2\":\"\",\"para3\":\"\"}");
        mineTab().findViewById(R.id.rlayout_score).performClick();
        MyScoreActivity score = MineRun.opened(MyScoreActivity.class);
        // The check-in row must show +1, and some row must show -1 for the exchange.
        assertTrue(MineRun.rows(score).get(rowWith(score, "签到")).contains("+1"));
        rowWith(score, "-1");
        showTab(score, 1);
        // The second tab lists the exchanged gift.
        rowWith(score, "5元购物优惠券");
    }

    @Test
    public void myPointsShowTheRewardAndTheExchange() throws Exception {
        MineRun.launchLoggedIn();
        // A task reward and a points exchange add rows of +50 and -50 to the point log, which is
        // opened from the Welfare tab.
        MineRun.server("rating", "{\"taskid\":2}");
        MineRun.server("pointsExchange", "{\"typeid\":5,\"exchangeid\":4,\"para1\":\"pay@example.com\",\"para2\":\"\"}");
        Activity welfare = MineRun.tab(FmTmApplication.getInstance().getActivityGroup(), R.id.group_bottom_welfare);
        welfare.findViewById(R.id.llayout_welfare_point_log).performClick();
        MyPointActivity points = MineRun.opened(MyPointActivity.class);
        assertTrue(MineRun.rows(points).get(rowWith(points, "任务奖励")).contains("+50"));
        assertTrue(MineRun.rows(points).get(rowWith(points, "积分兑换")).contains("-50"));
        showTab(points, 1);
        String exchange = MineRun.rows(points).get(rowWith(points, "pay@example.com"));
        // The row text is split on " | " and one part must equal "0.5元" exactly, so a part reading
        // "10.5元" would not match.
        assertTrue(exchange, java.util.Arrays.asList(exchange.split(" \\| ")).contains("0.5元"));
    }

    @Test
    public void aLoggedOutUserLogsInBeforeOpeningHisLists() {
        // A fresh device starts with no user logged in, so the score list first leads to the login
        // screen.
        FmTmActivityGroup group = MineRun.launchAsNewDevice();
        Activity mine = MineRun.tab(group, R.id.group_bottom_mine);
        mine.findViewById(R.id.rlayout_score).performClick();
        LoginActivity login = MineRun.opened(LoginActivity.class);
        // Once registration's result reaches the Mine tab, the score list opens with no further
        // tap.
        MineRun.register(login, MineRun.newEmail(), "secret1", "看积分券");
        MineRun.returnResult(mine, login);
        MineRun.opened(MyScoreActivity.class);
    }
}
