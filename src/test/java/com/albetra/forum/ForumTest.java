package com.albetra.forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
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
import com.albetra.entity.ForumStartHotthemeEntity;
import com.albetra.mine.account.CompleteNameAndHeadActivity;
import com.albetra.mine.account.LoginActivity;
import com.android.Mobi.fmutils.FMutils;
import com.android.Mobi.fmutils.Listener;
import com.android.Mobi.fmutils.RequestQueue;
import com.android.Mobi.fmutils.request.JsonObjectRequest;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

/** The forum tab, more hot posts, subscribing to themes, a theme's posts; and the last page. */
@RunWith(RobolectricTestRunner.class)
public class ForumTest {

	@BeforeClass
	public static void startServer() {
		AppRun.startServer();
	}

	// ---- helpers shared by the forum tests

	/** Launches the app as a device of its own, so logged out whatever other tests did, and opens the forum tab. */
	static ForumActivity forumTab() {
		newDevice();
		FmTmActivityGroup group = AppRun.launch();
		group.findViewById(R.id.group_bottom_circle).performClick();
		AppRun.settle(300);
		ForumActivity forum = (ForumActivity) group.getLocalActivityManager().getCurrentActivity();
		// Robolectric's getParent() reads a field of its own, which LocalActivityManager leaves unset.
		shadowOf(forum).setParent(group);
		await(() -> ((ViewGroup) forum.findViewById(R.id.llayout_today_hot)).getChildCount() > 0);
		return forum;
	}

	/** The app runs as a device of its own: the server knows it logged out. */
	static void newDevice() {
		TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setDeviceId("j12-" + System.nanoTime());
	}

	static Intent next() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Registers a new user in a login screen the app started; it ends with RESULT_OK, logged in. */
	static LoginActivity register(Intent loginIntent) {
		assertEquals(LoginActivity.class.getName(), loginIntent.getComponent().getClassName());
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, loginIntent).setup().get();
		((EditText) login.findViewById(R.id.et_account)).setText("j12-" + System.nanoTime() + "@example.com");
		((EditText) login.findViewById(R.id.et_password)).setText("secret1");
		login.findViewById(R.id.btn_register).performClick();
		// The name-and-picture step that follows is skipped.
		await(() -> shadowOf(login).peekNextStartedActivityForResult() != null && CompleteNameAndHeadActivity.class.getName()
				.equals(shadowOf(login).peekNextStartedActivityForResult().intent.getComponent().getClassName()));
		shadowOf(login).receiveResult(shadowOf(login).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		AppRun.settle(100);
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		assertEquals(1, FmTmApplication.getInstance().checkLogin());
		return login;
	}

	/** Passes the result a finished screen set back to the screen that started it for a result. */
	static void returnResult(Activity caller, Intent started, Activity finished) {
		assertTrue(finished.isFinishing());
		shadowOf(caller).receiveResult(started, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
		AppRun.settle(300);
	}

	/** The first child of the group whose shown texts include the text, else null. */
	static View row(ViewGroup group, String text) {
		for (int i = 0; i < group.getChildCount(); i++) {
			if (AppRun.texts(group.getChildAt(i)).contains(text)) {
				return group.getChildAt(i);
			}
		}
		return null;
	}

	/**
	 * Waits until the condition holds, letting the server answer and the host's clock run (layout passes and
	 * animations wait on it); fails when it doesn't within 10 s.
	 */
	static void await(Callable<Boolean> condition) {
		assertTrue(AppRun.idleUntil(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			return condition.call();
		}, 10000));
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	@After
	public void reachServerAgain() {
		AppRun.serverReachable(true);
	}

	// ---- the forum tab, hot posts, themes

	@Test
	public void forumTabShowsBannerHotPostsAndSubscribedThemes() {
		ForumActivity forum = forumTab();
		List<String> hot = AppRun.texts(forum.findViewById(R.id.llayout_today_hot));
		assertTrue(hot.contains("六月超市特价汇总"));
		assertTrue(hot.contains("来自讨论"));
		// Fixed themes show; one that can be subscribed to and is not, doesn't.
		List<String> themes = AppRun.texts(forum.findViewById(R.id.llayout_recommend_forum));
		assertTrue(themes.contains("省钱攻略"));
		assertTrue(themes.contains("签到打卡"));
		assertFalse(themes.contains("晒单分享"));
		// The tab's window fills the tab host, so the scroll view grows with the content that arrived.
		View main = forum.getWindow().getDecorView();
		assertEquals(((View) main.getParent()).getHeight(), main.getHeight());
		PullToRefreshScrollView scroll = (PullToRefreshScrollView) forum.findViewById(R.id.pull_refresh_scrollview);
		assertTrue(scroll.getRefreshableView().getHeight() > main.getHeight() / 2);

		row((ViewGroup) forum.findViewById(R.id.llayout_today_hot), "六月超市特价汇总").performClick();
		assertEquals(501, next().getIntExtra("postId", 0));

		// A banner with a post opens it; one with a page opens the page.
		ViewPager pager = AppRun.find(forum.findViewById(R.id.forum_banner), ViewPager.class);
		List<String> opened = new ArrayList<String>();
		for (int i = 0; i < pager.getChildCount(); i++) {
			pager.getChildAt(i).performClick();
			Intent intent = next();
			opened.add(intent.getComponent().getShortClassName() + " " + intent.getIntExtra("postId", 0) + " " + (intent.getStringExtra("url") != null));
		}
		assertTrue(opened.toString(), opened.contains(".forum.ForumPostDetailActivity 501 false"));
		assertTrue(opened.toString(), opened.contains("." + WebViewActivity.class.getSimpleName() + " 0 true"));
	}

	/** The forum's data fails to come: the empty page, whose refresh loads it once the server answers. */
	@Test
	public void aForumTabThatFailsToLoadRefreshesFromItsEmptyPage() {
		newDevice();
		FmTmActivityGroup group = AppRun.launch();
		AppRun.serverReachable(false);
		group.findViewById(R.id.group_bottom_circle).performClick();
		ForumActivity forum = (ForumActivity) group.getLocalActivityManager().getCurrentActivity();
		View refresh = forum.findViewById(R.id.text_offline_refresh);
		await(refresh::isShown);
		assertEquals(forum.getString(R.string.get_data_fail), toast());

		AppRun.serverReachable(true);
		refresh.performClick();
		await(() -> forum.findViewById(R.id.llayout_main).isShown());
		assertTrue(AppRun.texts(forum.findViewById(R.id.llayout_today_hot)).contains("六月超市特价汇总"));
	}

	@Test
	public void moreHotPostsListsThemAllAndOpenTheOneTapped() {
		ForumActivity forum = forumTab();
		forum.findViewById(R.id.text_more_posts).performClick();
		MoreHotPostsActivity more = AppRun.startNext(MoreHotPostsActivity.class);
		ListView list = ((PullToRefreshListView) more.findViewById(R.id.pull_refresh_list)).getRefreshableView();
		await(() -> list.getAdapter().getCount() > list.getHeaderViewsCount() + list.getFooterViewsCount());
		List<String> texts = AppRun.texts(list);
		assertTrue(texts.contains("六月超市特价汇总"));
		assertTrue(texts.contains("会员日怎么买最划算"));
		// A short page is the last: the end line shows.
		assertTrue(texts.contains(more.getString(R.string.view_end_text)));

		int at = -1;
		for (int i = 0; i < list.getChildCount(); i++) {
			if (AppRun.texts(list.getChildAt(i)).contains("会员日怎么买最划算")) {
				at = list.getFirstVisiblePosition() + i;
				list.performItemClick(list.getChildAt(i), at, at);
			}
		}
		assertEquals(502, next().getIntExtra("postId", 0));
	}

	@Test
	public void subscribingAndDroppingAThemeShowsOnTheForumTab() {
		ForumActivity forum = forumTab();
		FmTmActivityGroup group = (FmTmActivityGroup) forum.getParent();

		// Logged out, the server refuses and nothing changes.
		MoreThemesActivity themes = openThemes(forum);
		TextView subscribe = (TextView) row(themesList(themes), "晒单分享").findViewById(R.id.text_subscribe);
		subscribe.performClick();
		await(() -> toast() != null);
		assertEquals("请先登录", toast());
		assertEquals(themes.getString(R.string.subscribe), subscribe.getText().toString());

		register(new Intent(forum, LoginActivity.class));
		subscribe.performClick();
		await(() -> themes.getString(R.string.subscribe_succeeded).equals(toast()));
		assertEquals(themes.getString(R.string.subscribe_cancel), subscribe.getText().toString());
		closeThemes(group, themes);
		assertTrue(AppRun.texts(forum.findViewById(R.id.llayout_recommend_forum)).contains("晒单分享"));

		MoreThemesActivity again = openThemes(forum);
		row(themesList(again), "晒单分享").findViewById(R.id.text_subscribe).performClick();
		await(() -> again.getString(R.string.subscribe_cancel_succeeded).equals(toast()));
		closeThemes(group, again);
		assertFalse(AppRun.texts(forum.findViewById(R.id.llayout_recommend_forum)).contains("晒单分享"));
	}

	private static MoreThemesActivity openThemes(ForumActivity forum) {
		forum.findViewById(R.id.text_look_more_forum).performClick();
		MoreThemesActivity themes = AppRun.startNext(MoreThemesActivity.class);
		AppRun.settle(200);
		return themes;
	}

	private static ListView themesList(MoreThemesActivity themes) {
		return (ListView) themes.findViewById(R.id.list_more_themes);
	}

	/** Back on the themes screen: its result goes to the tab host, which hands it to the forum tab. */
	private static void closeThemes(FmTmActivityGroup group, MoreThemesActivity themes) {
		themes.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		returnResult(group, new Intent(group, MoreThemesActivity.class), themes);
	}

	@Test
	public void aThemeListsItsNewestHotAndBestPosts() {
		ForumActivity forum = forumTab();
		row((ViewGroup) forum.findViewById(R.id.llayout_recommend_forum), "省钱攻略").performClick();
		ForumPostListActivity list = AppRun.startNext(ForumPostListActivity.class);
		await(() -> AppRun.texts(list.findViewById(R.id.list_post_newest)).contains("会员日怎么买最划算"));
		List<String> newest = AppRun.texts(list.findViewById(R.id.list_post_newest));
		assertTrue(newest.contains("六月超市特价汇总"));
		assertTrue(newest.contains("置顶"));

		ViewGroup tabs = (ViewGroup) list.getSupportActionBar().getCustomView();
		tabs.getChildAt(2).performClick();
		await(() -> list.findViewById(R.id.pull_refresh_scrollview_3).isShown()
				&& AppRun.texts(list.findViewById(R.id.list_post_boutique)).contains("六月超市特价汇总"));
		assertFalse(AppRun.texts(list.findViewById(R.id.list_post_boutique)).contains("会员日怎么买最划算"));
		tabs.getChildAt(1).performClick();
		await(() -> AppRun.texts(list.findViewById(R.id.list_post_hot)).contains("会员日怎么买最划算"));
		assertFalse(list.findViewById(R.id.pull_refresh_scrollview_3).isShown());

		ListView hot = (ListView) list.findViewById(R.id.list_post_hot);
		int at = hot.getHeaderViewsCount();
		String first = AppRun.texts(hot.getChildAt(at)).get(0);
		hot.performItemClick(hot.getChildAt(at), at, at);
		assertEquals(first.equals("会员日怎么买最划算") ? 502 : 501, next().getIntExtra("postId", 0));
	}

	/** A full page that is the last one: pulling up asks for no page past it and ends the list. */
	@Test
	public void pullingUpPastTheLastFullPageEndsTheList() {
		ForumActivity forum = forumTab();
		register(new Intent(forum, LoginActivity.class));
		ForumStartHotthemeEntity theme = null;
		for (ForumStartHotthemeEntity t : FmTmApplication.getInstance().getThemesList()) {
			if (t.getThemeName().equals("母婴好物")) {
				theme = t;
			}
		}
		assertTrue("the theme is this test's own", theme.getThemeNum() < 25);
		// Fills the theme to one full page.
		RequestQueue queue = FMutils.newRequestQueue(forum);
		AtomicInteger posted = new AtomicInteger();
		int need = 25 - theme.getThemeNum();
		for (int i = 0; i < need; i++) {
			queue.add(new JsonObjectRequest(forum, "postSubmit", "{\"themeId\":" + theme.getThemeId()
					+ ",\"postTitle\":\"j12 page " + i + "\",\"postDetail\":\"one of a page\"}",
					FmTmApplication.getInstance().getFMUtil(), new Listener<JSONObject>() {
						@Override
						public void onSuccess(JSONObject response) {
							posted.addAndGet(response.optInt("resCode", -1) == 0 ? 1 : 1000);
						}
					}));
		}
		await(() -> posted.get() >= need);
		assertEquals(need, posted.get());

		ListView themes = themesList(openThemes(forum));
		View row = row(themes, "母婴好物");
		themes.performItemClick(row, themes.getPositionForView(row), 0);
		ForumPostListActivity list = AppRun.startNext(ForumPostListActivity.class);
		ListView posts = (ListView) list.findViewById(R.id.list_post_newest);
		await(() -> posts.getAdapter().getCount() >= 25 + posts.getHeaderViewsCount());
		PullToRefreshScrollView pull = (PullToRefreshScrollView) list.findViewById(R.id.pull_refresh_scrollview);
		assertEquals(PullToRefreshBase.Mode.BOTH, pull.getMode());
		assertEquals(0, posts.getFooterViewsCount());

		AppRun.pull(pull, true);
		await(() -> list.getString(R.string.load_to_last_page).equals(toast()));
		assertEquals(PullToRefreshBase.Mode.PULL_FROM_START, pull.getMode());
		assertEquals(1, posts.getFooterViewsCount());
		assertEquals(25, posts.getAdapter().getCount() - posts.getHeaderViewsCount() - posts.getFooterViewsCount());
	}
}
