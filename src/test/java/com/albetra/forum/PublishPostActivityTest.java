/*
 * Drives PublishPostActivity under Robolectric against the local server, which is started once for
 * the class. Each test builds the screen from an Intent and fills the title and content fields. A
 * picture is attached by tapping a popup button and feeding a result intent back. The test then
 * fires the submit menu item and checks the toast, the result code and intent, and the server's
 * own list of posts. The draft is kept in FmTmApplication's getPostPublishInfo and outlives the
 * screen, so a second publisher for the same theme reads back what the first left. The ForumTest
 * helpers next, returnResult and register chain the login screen between the theme list and the
 * publisher.
 */
package com.albetra.forum;

import static com.albetra.forum.ForumTest.await;
import static com.albetra.forum.ForumTest.next;
import static com.albetra.forum.ForumTest.register;
import static com.albetra.forum.ForumTest.returnResult;
import static com.albetra.forum.ForumTest.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import com.albetra.AppRun;
import com.albetra.FmTmApplication;
import com.albetra.R;
import com.albetra.entity.ForumStartHotthemeEntity;
import com.albetra.mine.account.LoginActivity;
import com.android.Mobi.fmutils.FMutils;
import com.android.Mobi.fmutils.Listener;
import com.android.Mobi.fmutils.request.JsonObjectRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;

/** Publishing a post after logging in, with emoji and a picture; the draft; removing the picture; the refusals. */
@RunWith(RobolectricTestRunner.class)
public class PublishPostActivityTest {

	/**
	 * Runs once before any test, because every test and the myPosts helper reach the server
	 * through the app's request URLs.
	 */
	@BeforeClass
	public static void startServer() {
		AppRun.startServer();
	}

	/**
	 * The device's media store, which the host lacks: the camera intent of an app that targets SDK 22 has its
	 * file scanned into it, and the file's own uri comes back. Its pictures have a name but no file path.
	 */
	public static class MediaStoreStandIn extends ContentProvider {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DISPLAY_NAME});
			cursor.addRow(new Object[] {"p1.jpg"});
			return cursor;
		}

		/**
		 * Type, insert, delete and update do nothing and report no rows changed.
		 */
		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** The publisher as the theme list starts it. */
	private static PublishPostActivity publisher(int themeId, int themeAuth) {
		// setup() runs create, start and resume, so the views exist on return. The tests pass (5,
		// 1) for the theme whose post the second test expects to wait, and (1, 0) elsewhere.
		return Robolectric.buildActivity(PublishPostActivity.class, new Intent(RuntimeEnvironment.getApplication(),
				PublishPostActivity.class).putExtra("themeId", themeId).putExtra("themeAuth", themeAuth)).setup().get();
	}

	/**
	 * Both fields are replaced on each call, not appended to, so a test can rewrite a refused post
	 * in place.
	 */
	private static void write(PublishPostActivity publish, String title, String content) {
		((EditText) publish.findViewById(R.id.et_title)).setText(title);
		((EditText) publish.findViewById(R.id.et_content)).setText(content);
	}

	private static void publish(PublishPostActivity publish) {
		// Calls onOptionsItemSelected directly with a fake item, which is the same path a tap on
		// the submit action takes, without inflating a menu.
		publish.onOptionsItemSelected(new RoboMenuItem(R.id.submit));
	}

	/** Taps the picture box and the popup's button (0 gallery, 1 camera); the screen asks for a picture. */
	private static IntentForResult choose(PublishPostActivity publish, int button) {
		// When no picture is shown, the click opens a popup; the application's latest popup window
		// is taken to be that one.
		publish.findViewById(R.id.image_picture).performClick();
		ViewGroup popup = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		popup.getChildAt(button).performClick();
		// The caller must answer with receiveResult on this same intent, so that the result
		// reaches the request the screen made.
		return shadowOf(publish).getNextStartedActivityForResult();
	}

	private static File picture(String path) throws IOException {
		// A 64x48 red image is enough to be decodable; it is written as PNG to the given path,
		// overwriting any file there.
		Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.RED);
		File file = new File(path);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	/** The gallery answers with a picture file. */
	private static void pickFromGallery(PublishPostActivity publish) throws IOException {
		IntentForResult gallery = choose(publish, 0);
		// Checks that the gallery button asks with ACTION_PICK before the test answers it.
		assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
		File file = picture(publish.getFilesDir() + "/gallery.png");
		// The data is a file uri, so the screen can read the picture straight from that path.
		shadowOf(publish).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		// Lets the screen finish handling the result before the caller checks whether a picture is
		// shown.
		AppRun.settle(100);
	}

	private static boolean showsPicture(PublishPostActivity publish) {
		// A shown picture is recognized only by the CENTER_CROP scale type; any other scale type
		// counts as no picture.
		return ((ImageView) publish.findViewById(R.id.image_picture)).getScaleType() == ImageView.ScaleType.CENTER_CROP;
	}

	/** This device's user's posts, newest first, as the server lists them: [title, postId] pairs. */
	private static JSONArray myPosts() {
		// The listener sets the response and the await lambda reads it, so the holder must be a
		// final reference that both can share.
		AtomicReference<JSONObject> answer = new AtomicReference<JSONObject>();
		// Built with the application's FMutil, like the app's own requests, so the list belongs to
		// the user this device is logged in as.
		FMutils.newRequestQueue(RuntimeEnvironment.getApplication()).add(new JsonObjectRequest(
				FMutils.PostUrlContent(RuntimeEnvironment.getApplication(), "myPostList", FmTmApplication.getInstance().getFMUtil()),
				"{\"pageIndex\":0}", new Listener<JSONObject>() {
					@Override
					public void onSuccess(JSONObject response) {
						answer.set(response);
					}
				}));
		await(() -> answer.get() != null);
		// The posts sit under resContent.postlist; index 0 is the newest.
		return answer.get().optJSONObject("resContent").optJSONArray("postlist");
	}

	@Test
	public void publishAfterLoggingInWithAnEmojiAndAGalleryPicture() throws IOException {
		// Opens the forum tab, taps the recommended row and waits until the theme list shows a
		// post the server is known to hold.
		ForumActivity forum = ForumTest.forumTab();
		ForumTest.row((ViewGroup) forum.findViewById(R.id.llayout_recommend_forum), "省钱攻略").performClick();
		ForumPostListActivity list = AppRun.startNext(ForumPostListActivity.class);
		await(() -> AppRun.texts(list.findViewById(R.id.list_post_newest)).contains("会员日怎么买最划算"));

		// The post button starts login first; registering and handing the result back to the list
		// makes the list start the publisher, which next() then picks up.
		list.findViewById(R.id.image_post).performClick();
		Intent loginIntent = next();
		returnResult(list, loginIntent, register(loginIntent));
		Intent publishIntent = next();
		PublishPostActivity publish = Robolectric.buildActivity(PublishPostActivity.class, publishIntent).setup().get();
		write(publish, "周末菜价", "今天的菜很便宜");
		publish.findViewById(R.id.et_content).requestFocus();
		publish.findViewById(R.id.image_emoji_key).performClick();
		// The emoji grid fills after the click, so its children are awaited before item 1 is
		// tapped.
		await(() -> AppRun.find(publish.findViewById(R.id.emojicons), GridView.class).getChildCount() > 0);
		GridView page = AppRun.find(publish.findViewById(R.id.emojicons), GridView.class);
		page.performItemClick(page.getChildAt(1), 1, 1);
		pickFromGallery(publish);
		assertTrue(showsPicture(publish));

		publish(publish);
		await(publish::isFinishing);
		// The test expects 10 on this path. The list then gets that result, shows post_succ and
		// clears the draft.
		assertEquals(10, shadowOf(publish).getResultCode());
		returnResult(list, publishIntent, publish);
		assertEquals(list.getString(R.string.post_succ), toast());
		assertNull(FmTmApplication.getInstance().getPostPublishInfo());

		// This is newest first, so index 0 is the post just made; its postId opens the detail
		// screen, which must show the text and one picture.
		JSONObject mine = myPosts().optJSONObject(0);
		assertEquals("周末菜价", mine.optString("postTitle"));
		ForumPostDetailActivity detail = Robolectric.buildActivity(ForumPostDetailActivity.class,
				new Intent(list, ForumPostDetailActivity.class).putExtra("postId", mine.optInt("postId"))).setup().get();
		await(() -> AppRun.texts(detail.findViewById(R.id.pull_refresh_list)).contains("\uD83D\uDE1C今天的菜很便宜"));
		assertEquals(1, ((ViewGroup) detail.findViewById(R.id.llayout_pictures)).getChildCount());
	}

	/** An empty title, too short a text, an unsupported char; then, logged out, the server refuses; logged in, a reviewed theme waits. */
	@Test
	public void anEmptyPostOrAPostWithoutLoginIsRefusedAndAReviewedThemeWaits() throws IOException {
		// A fresh device is logged out, and the checks below run in the order the screen applies
		// them.
		ForumTest.newDevice();
		PublishPostActivity publish = publisher(5, 1);
		write(publish, "", "今天的菜很便宜");
		publish(publish);
		assertEquals(publish.getString(R.string.post_title_empty), toast());
		// The seven-character content passes, but the two-character 便宜 is too short and gets a
		// dialog instead of a toast.
		write(publish, "菜价", "便宜");
		publish(publish);
		assertTrue(AppRun.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("发帖字数不足，请重新描述您的内容"));
		// The accented é alone makes the otherwise valid text refused with post_illegal_char.
		write(publish, "菜价", "今天很便宜é");
		publish(publish);
		assertEquals(publish.getString(R.string.post_illegal_char), toast());

		// Logged out: the post is refused and the screen stays; with a picture, its upload is refused and the list is told.
		write(publish, "菜价", "今天的菜很便宜");
		publish(publish);
		// Without a picture, the server's refusal shows as a dialog and the screen stays open.
		await(() -> ShadowDialog.getLatestDialog() != null
				&& AppRun.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("请先登录"));
		assertFalse(publish.isFinishing());
		// With a picture, the screen instead finishes with 12 and the server's message in the msg
		// extra, and the draft keeps the title.
		pickFromGallery(publish);
		publish(publish);
		await(publish::isFinishing);
		assertEquals(12, shadowOf(publish).getResultCode());
		assertEquals("请先登录", shadowOf(publish).getResultIntent().getStringExtra("msg"));
		assertEquals("菜价", FmTmApplication.getInstance().getPostPublishInfo().getTitle());

		// Logs in without going through a screen result; the new publisher for the same theme
		// still reads the draft content.
		register(new Intent(publish, LoginActivity.class));
		PublishPostActivity again = publisher(5, 1);
		assertEquals("今天的菜很便宜", ((EditText) again.findViewById(R.id.et_content)).getText().toString());
		publish(again);
		await(again::isFinishing);
		// For this theme the test expects 11, yet myPosts already lists the post as the user's
		// newest.
		assertEquals(11, shadowOf(again).getResultCode());
		assertEquals("菜价", myPosts().optJSONObject(0).optString("postTitle"));
	}

	/**
	 * The picture: removed in DeletePictureActivity, taken by the camera, a cancelled gallery; the draft stays
	 * while the theme list lives and is dropped when the list is left.
	 */
	@Test
	public void thePictureCanBeRemovedOrTakenAndTheDraftLivesWithTheList() throws IOException {
		ForumTest.newDevice();
		// A fresh device again, with theme 1 as the draft's theme.
		PublishPostActivity publish = publisher(1, 0);
		write(publish, "菜价", "今天的菜很便宜");
		pickFromGallery(publish);
		// With a picture shown, the tap opens DeletePictureActivity for a preview instead of the
		// popup.
		publish.findViewById(R.id.image_picture).performClick();
		IntentForResult preview = shadowOf(publish).getNextStartedActivityForResult();
		DeletePictureActivity delete = Robolectric.buildActivity(DeletePictureActivity.class, preview.intent).setup().get();
		// Delete, confirm with the dialog's right button and hand the result back; afterwards the
		// box no longer shows a picture.
		delete.onOptionsItemSelected(new RoboMenuItem(R.id.action_delete));
		ShadowDialog.getLatestDialog().findViewById(R.id.rightButton).performClick();
		returnResult(publish, preview.intent, delete);
		assertFalse(showsPicture(publish));

		IntentForResult gallery = choose(publish, 0);
		// A cancelled gallery gives null data and the select_photo_fail toast.
		shadowOf(publish).receiveResult(gallery.intent, Activity.RESULT_CANCELED, null);
		AppRun.settle(100);
		assertEquals(publish.getString(R.string.select_photo_fail), toast());

		Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
		gallery = choose(publish, 0);
		// The content uri's cursor has a name but no path, so this pick also fails and no picture
		// is shown.
		shadowOf(publish).receiveResult(gallery.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/1")));
		AppRun.settle(100);
		assertEquals(publish.getString(R.string.select_photo_fail), toast());
		assertFalse(showsPicture(publish));

		// The camera intent names its output file in EXTRA_OUTPUT; the test writes the picture
		// there and answers with null data, as a camera does.
		IntentForResult camera = choose(publish, 1);
		Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		picture(output.getPath());
		shadowOf(publish).receiveResult(camera.intent, Activity.RESULT_OK, null);
		AppRun.settle(100);
		assertTrue(showsPicture(publish));

		// Back finishes the publisher but keeps the draft, so a publisher reopened for theme 1
		// shows the same title and picture.
		publish.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(publish.isFinishing());
		PublishPostActivity reopened = publisher(1, 0);
		assertEquals("菜价", ((EditText) reopened.findViewById(R.id.et_title)).getText().toString());
		assertTrue(showsPicture(reopened));

		ForumStartHotthemeEntity theme = new ForumStartHotthemeEntity();
		theme.setThemeId(1);
		// The Parcelable cast selects the putExtra overload the list reads its entity from.
		ForumPostListActivity list = Robolectric.buildActivity(ForumPostListActivity.class,
				new Intent(reopened, ForumPostListActivity.class).putExtra("entity", (Parcelable) theme)).setup().get();
		// Back on the list while a draft exists asks post_not_complete. Confirming drops the draft
		// and finishes the list.
		list.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Dialog ask = ShadowDialog.getLatestDialog();
		assertTrue(AppRun.texts(ask.getWindow().getDecorView()).contains(list.getString(R.string.post_not_complete)));
		assertNotNull(FmTmApplication.getInstance().getPostPublishInfo());
		ask.findViewById(R.id.rightButton).performClick();
		assertNull(FmTmApplication.getInstance().getPostPublishInfo());
		assertTrue(list.isFinishing());
	}
}
