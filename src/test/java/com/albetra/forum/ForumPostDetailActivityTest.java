/*
 * Tests the post detail screen against a server started once for the class, driving it through
 * ForumTest's helpers. Each screen is reached from a fresh device, so the user starts logged out:
 * sending a reply or collecting starts the login screen instead of acting. The test registers in
 * that screen with register, hands its result back with returnResult, and then waits through
 * await, which idles the main looper in 20 ms steps for up to 10 s, for the action's toast.
 * Started intents are read with next(), which consumes them, so each call sees only what has
 * started since the last one.
 */
package com.albetra.forum;

import static com.albetra.forum.ForumTest.await;
import static com.albetra.forum.ForumTest.next;
import static com.albetra.forum.ForumTest.register;
import static com.albetra.forum.ForumTest.returnResult;
import static com.albetra.forum.ForumTest.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.albetra.AppRun;
import com.albetra.R;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/** A post and its replies, replying (emoji keyboard, login first), its pictures; collecting it. */
@RunWith(RobolectricTestRunner.class)
public class ForumPostDetailActivityTest {

	@BeforeClass
	public static void startServer() {
		AppRun.startServer();
	}

	/** Opens the post the forum tab lists under the title, and waits for it. */
	private static ForumPostDetailActivity openHotPost(String title) {
		// forumTab launches as a new device and waits until the hot list has rows.
		ForumActivity forum = ForumTest.forumTab();
		ForumTest.row((ViewGroup) forum.findViewById(R.id.llayout_today_hot), title).performClick();
		// The row's click starts the detail screen; startNext builds it from the next started
		// intent.
		ForumPostDetailActivity detail = AppRun.startNext(ForumPostDetailActivity.class);
		// The title is one of the list's texts once the post has loaded.
		await(() -> AppRun.texts(list(detail)).contains(title));
		return detail;
	}

	private static ListView list(ForumPostDetailActivity detail) {
		// The pull-to-refresh wrapper is not itself the ListView, so its refreshable view is used
		// for positions and rows.
		return ((PullToRefreshListView) detail.findViewById(R.id.pull_refresh_list)).getRefreshableView();
	}

	/** The texts of the last rows, once the list is scrolled to its last reply. */
	private static String lastRows(ForumPostDetailActivity detail) {
		ListView list = list(detail);
		// The last reply's position leaves out the footer: 12 adapter items with one footer give
		// 10.
		int last = list.getAdapter().getCount() - 1 - list.getFooterViewsCount();
		list.setSelection(last);
		// Rows exist only once laid out; await drives the layout pass until the last reply is
		// visible.
		await(() -> list.getLastVisiblePosition() >= last);
		// Only visible rows hold texts, so the string covers the last screenful of rows.
		return AppRun.texts(list).toString();
	}

	private static EditText replyBox(ForumPostDetailActivity detail) {
		return (EditText) detail.findViewById(R.id.et_reply);
	}

	@Test
	public void readAPostReplyWithAnEmojiAfterLoggingInAndOpenItsPictures() {
		ForumPostDetailActivity detail = openHotPost("六月超市特价汇总");
		assertTrue(AppRun.texts(list(detail)).contains("整理了本月几家超市的特价商品。"));
		String replyRows = lastRows(detail);
		assertTrue(replyRows, replyRows.contains("1楼") && replyRows.contains("收藏了。"));
		TextView replyNum = (TextView) detail.findViewById(R.id.text_post_reply);
		// Stripping every non-digit turns the label into the count, e.g. a label showing 12 with
		// other text around it gives 12.
		int replies = Integer.parseInt(replyNum.getText().toString().replaceAll("\\D", ""));

		// The second of the post's two pictures opens in the browser at that picture.
		ViewGroup pictures = (ViewGroup) detail.findViewById(R.id.llayout_pictures);
		// Exactly two picture views, one for each of the post's pictures.
		assertEquals(2, pictures.getChildCount());
		pictures.getChildAt(1).performClick();
		BigPictureBrowserActivity browser = AppRun.startNext(BigPictureBrowserActivity.class);
		// The indicator shows the opened picture's position out of the total, here 2 of 2.
		assertEquals("2/2", ((TextView) browser.findViewById(R.id.tv_indicator)).getText().toString());

		detail.findViewById(R.id.image_emoji_key).performClick();
		View emojicons = detail.findViewById(R.id.emojicons);
		assertEquals(View.VISIBLE, emojicons.getVisibility());
		// The grid is found inside the emoji panel and must have children, which appear only after
		// a layout pass.
		await(() -> AppRun.find(emojicons, GridView.class) != null && AppRun.find(emojicons, GridView.class).getChildCount() > 0);
		GridView page = AppRun.find(emojicons, GridView.class);
		// Clicks the first cell through the grid's item listener, as a tap would.
		page.performItemClick(page.getChildAt(0), 0, 0);
		replyBox(detail).append("赞一个");
		// The emoji is one supplementary char written as a surrogate pair, and the typed text
		// follows it because append adds at the end.
		assertEquals("\uD83D\uDE14赞一个", replyBox(detail).getText().toString());

		detail.findViewById(R.id.text_send).performClick();
		// Logged out, sending starts the login screen rather than posting.
		Intent loginIntent = next();
		returnResult(detail, loginIntent, register(loginIntent));
		await(() -> detail.getString(R.string.post_reply_succ).equals(toast()));
		// The count goes up by exactly one, formatted by the same string resource the screen uses.
		assertEquals(detail.getString(R.string.post_reply_num, replies + 1), replyNum.getText().toString());
		assertEquals("", replyBox(detail).getText().toString());
		// The new reply shows as the last row.
		assertTrue(lastRows(detail).contains("\uD83D\uDE14赞一个"));
	}

	/**
	 * The reply bar: 2 to 200 supported chars, a tapped reply is quoted, the emoji keyboard closes
	 * before the screen, and an unsent reply is asked about.
	 */
	@Test
	public void theReplyBarChecksItsTextQuotesATappedReplyAndAsksBeforeLosingIt() {
		ForumPostDetailActivity detail = openHotPost("会员日怎么买最划算");
		ListView list = list(detail);
		View first = ForumTest.row(list, "1楼");
		// Tapping a reply row chooses it as the one quoted; the hint then names its author.
		list.performItemClick(first, list.getPositionForView(first), 0);
		assertEquals("回复 购物达人：", replyBox(detail).getHint().toString());

		replyBox(detail).setText("好");
		detail.findViewById(R.id.text_send).performClick();
		// A single char is below the 2-char minimum.
		assertEquals(detail.getString(R.string.text_length_limit_2_200), toast());
		replyBox(detail).setText("好é");
		detail.findViewById(R.id.text_send).performClick();
		// Two chars pass the length check, but the accented letter is not a supported char.
		assertEquals(detail.getString(R.string.post_illegal_char), toast());
		// Neither rejected send started the login screen, so the text checks come before the login
		// check.
		assertNull(next());

		replyBox(detail).setText("同意楼上");
		detail.findViewById(R.id.text_send).performClick();
		Intent loginIntent = next();
		returnResult(detail, loginIntent, register(loginIntent));
		await(() -> detail.getString(R.string.post_reply_succ).equals(toast()));
		// The quote holds the floor, the author and the quoted reply's text.
		assertTrue(lastRows(detail).contains("引用1楼 购物达人：凑满一百减二十最划算。"));
		// After sending, the hint goes back to replying to the post itself.
		assertEquals(detail.getString(R.string.post_reply_host), replyBox(detail).getHint().toString());

		replyBox(detail).setText("还没写完");
		detail.findViewById(R.id.image_emoji_key).performClick();
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// The first back press only closes the open emoji keyboard.
		detail.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals(View.GONE, detail.findViewById(R.id.emojicons).getVisibility());
		assertFalse(detail.isFinishing());
		// With unsent text, the second back press opens a dialog instead of leaving.
		detail.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		Dialog ask = ShadowDialog.getLatestDialog();
		assertTrue(AppRun.texts(ask.getWindow().getDecorView()).contains(detail.getString(R.string.reply_post_return)));
		// rightButton is the choice after which the screen finishes.
		ask.findViewById(R.id.rightButton).performClick();
		AppRun.settle(100);
		assertTrue(detail.isFinishing());
	}

	/**
	 * From my collections: a post gone from the server shows its reason and the empty page; collecting needs a
	 * login first; uncollecting tells the collection list to drop the post.
	 */
	@Test
	public void aGonePostAndCollectingAfterLoggingInAndUncollectingForMyCollections() {
		ForumTest.newDevice();
		Activity group = AppRun.launch();
		// Built directly from the extras, as the collection list would start it; 99999 is an id
		// the server has no post for.
		ForumPostDetailActivity gone = Robolectric.buildActivity(ForumPostDetailActivity.class,
				new Intent(group, ForumPostDetailActivity.class).putExtra("postId", 99999).putExtra("from", "MyCollectionActivity"))
				.setup().get();
		await(() -> "该帖子不存在".equals(toast()));
		// Besides the toast, the empty page is shown.
		await(() -> gone.findViewById(R.id.llayout_online_empty).isShown());

		ForumPostDetailActivity detail = Robolectric.buildActivity(ForumPostDetailActivity.class,
				new Intent(group, ForumPostDetailActivity.class).putExtra("postId", 503).putExtra("from", "MyCollectionActivity"))
				.setup().get();
		await(() -> AppRun.texts(list(detail)).contains("晒晒我的周末采购清单"));

		// The menu item is passed in as a RoboMenuItem carrying only the collect id.
		detail.onOptionsItemSelected(new RoboMenuItem(R.id.action_web_collect));
		Intent loginIntent = next();
		returnResult(detail, loginIntent, register(loginIntent));
		await(() -> detail.getString(R.string.collect_ok).equals(toast()));
		// Collecting leaves the result at RESULT_CANCELED, so the collection list has nothing to
		// drop.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(detail).getResultCode());

		detail.onOptionsItemSelected(new RoboMenuItem(R.id.action_web_collect));
		await(() -> detail.getString(R.string.cancle_collect_ok).equals(toast()));
		// Uncollecting sets RESULT_OK for the screen that started this one.
		assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
	}
}
