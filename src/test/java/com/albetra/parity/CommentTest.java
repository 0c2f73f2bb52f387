/*
 * Exercises product comments and replies in landscape, against the local server from
 * AppRun.startServer. Scan.compare opens the compare page for a barcode, write and reply open the
 * comment and reply screens from it, and Scan.opened, Scan.toast and Scan.dialogMessage read what
 * a click produced. Results are not passed back on their own: reply feeds the reply screen's
 * result intent into the calling activity before the refreshed lists are checked. Comment and
 * reply texts end in System.nanoTime, so each run's text differs from any the server already
 * holds.
 */
package com.albetra.parity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.albetra.AppRun;
import com.albetra.FmTmApplication;
import com.albetra.R;
import com.albetra.compare.Scan;
import com.albetra.view.CustomCommentMenusView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Rating and commenting on a product, reading and answering user comments, online-store comments. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class CommentTest {

    @BeforeClass
    public static void startServer() {
        AppRun.startServer();
    }

    /**
     * Opens the comment screen from the compare page's header comment button.
     */
    private static FMCommentActivity write(FMComparePriceActivity compare) {
        compare.findViewById(R.id.head_comment).performClick();
        return Scan.opened(FMCommentActivity.class);
    }

    /**
     * Fills the input, presses commit and settles 300 ms, so the validation message or the request
     * has happened before the caller checks it.
     */
    private static void commit(FMCommentActivity comment, String text) {
        ((EditText) comment.findViewById(R.id.input)).setText(text);
        comment.findViewById(R.id.commit).performClick();
        AppRun.settle(300);
    }

    @Test
    public void aGuestsRatedCommentShowsOnTheComparePage() throws Exception {
        FMComparePriceActivity compare = Scan.compare("6956789000417");
        FMCommentActivity comment = write(compare);
        ((RatingBar) comment.findViewById(R.id.star)).setRating(2);
        String text = "甜度刚好，" + System.nanoTime();
        commit(comment, text);
        // Waits up to five seconds for the success dialog, then closes it with its left button.
        AppRun.idleUntil(() -> comment.getString(R.string.FMCommentActivity_comment_ok).equals(Scan.dialogMessage()), 5000);
        Scan.clickDialog(R.id.leftButton);

        List<String> texts = AppRun.texts(compare.findViewById(R.id.mainLayout));
        // A comment sent without a login shows under the tourist name next to its text.
        assertTrue(texts.toString(), texts.contains(text) && texts.contains(compare.getString(R.string.tourist)));
        // The first star bar in the friend list must show the 2 stars just given.
        RatingBar stars = (RatingBar) compare.findViewById(R.id.frindList).findViewById(R.id.star);
        assertEquals(2f, stars.getRating(), 0f);
        assertTrue(comment.isFinishing());
    }

    @Test
    public void anEmptyShortOrOddlyStartedCommentIsNotSent() throws Exception {
        FMCommentActivity comment = write(Scan.compare("6956789000417"));
        // Three separate checks are hit in turn: empty text gives a toast, a two-character text
        // gives a dialog about length, and a text starting with a full-width exclamation mark
        // gives the first_limit toast.
        commit(comment, "");
        assertEquals(comment.getString(R.string.FMCommentActivity_input_comment), Scan.toast());
        commit(comment, "好吃");
        assertEquals("发帖字数不足，请重新描述您的内容", Scan.dialogMessage());
        commit(comment, "！很好吃的");
        assertEquals(comment.getString(R.string.FMCommentActivity_first_limit), Scan.toast());
        assertFalse(comment.isFinishing());
        // leaving keeps the draft and the grade for the next visit
        ((RatingBar) comment.findViewById(R.id.star)).setRating(3);
        // Leaving through exit stores the draft text and the grade in FmTmApplication.
        comment.exit();
        assertEquals("！很好吃的", FmTmApplication.getInstance().getCommentText());
        assertEquals(3, FmTmApplication.getInstance().getGrade());
    }

    /** Writes a reply and sends it; returns its text once the reply screen closed with it. */
    private static String reply(FMReplyActivity reply, Activity caller) {
        String text = "同意，性价比高 " + System.nanoTime();
        ((EditText) reply.findViewById(R.id.reply_content)).setText(text);
        reply.findViewById(R.id.send).performClick();
        // Waits up to five seconds for the reply screen to finish after sending.
        assertTrue(AppRun.idleUntil(reply::isFinishing, 5000));
        // Robolectric does not deliver activity results by itself, so the reply screen's result
        // intent is handed to the caller with request code 1.
        shadowOf(caller).receiveResult(reply.getIntent(), 1, shadowOf(reply).getResultIntent());
        AppRun.settle(300);
        return text;
    }

    @Test
    public void userCommentsAreReadByRatingAndAnswered() throws Exception {
        FMComparePriceActivity compare = Scan.compare("6901234500011");
        // the newest comment's reply button, on the product's page
        compare.findViewById(R.id.frindList).findViewById(R.id.reply).performClick();
        FMReplyActivity first = Scan.opened(FMReplyActivity.class);
        // The tip line names the author being answered.
        assertEquals("回复 莉莉:", ((TextView) first.findViewById(R.id.tip)).getText().toString());
        String answer = reply(first, compare);
        // The answer appears on the compare page after the guest reply label and the author's
        // name.
        assertTrue(AppRun.texts(compare.findViewById(R.id.frindList)).contains("游客回复莉莉：" + answer));

        compare.findViewById(R.id.frindComment).performClick();
        FMFrindCommentActivity comments = Scan.opened(FMFrindCommentActivity.class);
        ListView good = (ListView) comments.findViewById(R.id.goodList);
        // Each rating list loads asynchronously, so the test waits for its one item before reading
        // it.
        assertTrue(AppRun.idleUntil(() -> good.getCount() == 1, 5000));
        assertTrue(AppRun.texts(good).contains("超市比网上便宜，出门带一瓶正好。"));

        ((ViewGroup) comments.findViewById(R.id.menusView)).getChildAt(1).performClick();   // the middle ratings
        ListView middle = (ListView) comments.findViewById(R.id.middleList);
        assertTrue(AppRun.idleUntil(() -> middle.getCount() == 1, 5000));
        assertTrue(AppRun.texts(middle).contains("味道一般，胜在便宜。"));
        // The middle list's only item opens a reply screen; this time the result goes to the
        // comments activity, whose list must then show the reply.
        middle.performItemClick(middle.getChildAt(0), 0, 0);
        String again = reply(Scan.opened(FMReplyActivity.class), comments);
        assertTrue(AppRun.texts(middle).toString(), AppRun.texts(middle).contains("游客回复莉莉：" + again));
    }

    /** Answers the newest comment on the product's page; returns the reply line it shows. */
    private static String replyToNewest(FMComparePriceActivity compare) {
        compare.findViewById(R.id.frindList).findViewById(R.id.reply).performClick();
        return "游客回复莉莉：" + reply(Scan.opened(FMReplyActivity.class), compare);
    }

    @Test
    public void aReplyToACollapsedThreadCanBeExpanded() throws Exception {
        List<String> replies = new ArrayList<>();
        FMComparePriceActivity compare = Scan.compare("6901234500011");
        // Four replies to the newest comment from the same page.
        for (int i = 0; i < 4; i++) {
            replies.add(replyToNewest(compare));
        }
        compare = Scan.compare("6901234500011");   // the thread now shows collapsed
        replies.add(replyToNewest(compare));
        View thread = compare.findViewById(R.id.frindList);
        // Even with the thread shown collapsed, every reply, including the fifth, must be among
        // its texts.
        assertTrue(AppRun.texts(thread).toString(), AppRun.texts(thread).containsAll(replies));
        Scan.clickText(thread, "收回更多>>");   // collapse, then expand again
        Scan.clickText(thread, "更多回复>>");
        // Collapsing and expanding again must bring back all five replies.
        assertTrue(AppRun.texts(thread).toString(), AppRun.texts(thread).containsAll(replies));
    }

    @Test
    public void onlineStoreCommentsAreListedByRating() throws Exception {
        FMComparePriceActivity compare = Scan.compare("6901234500011");
        compare.findViewById(R.id.shopComment).performClick();
        FMShopCommentActivity shop = Scan.opened(FMShopCommentActivity.class);
        ListView good = (ListView) shop.findViewById(R.id.goodList);
        assertTrue(AppRun.idleUntil(() -> good.getCount() == 1, 5000));
        assertTrue(AppRun.texts(good).contains("送货很快，水的口感不错。"));
        ((ViewGroup) shop.findViewById(R.id.menusView)).getChildAt(2).performClick();   // the bad ratings
        ListView bad = (ListView) shop.findViewById(R.id.badList);
        assertTrue(AppRun.idleUntil(() -> bad.getCount() == 1, 5000));
        assertTrue(AppRun.texts(bad).contains("收到时有两瓶漏水。"));

        // rebuilt with new counts, the menu holds the new items alone
        CustomCommentMenusView menus = (CustomCommentMenusView) shop.findViewById(R.id.menusView);
        // The menu is rebuilt from four labels and four counts.
        menus.setMenusText(Arrays.asList("好", "中", "差", "全"), Arrays.asList("2", "0", "1", "3"), 3);
        String unit = shop.getString(R.string.CustomCommentMenusView_text);
        // The expected texts are eight in order, each label followed by its count and the unit
        // string, with nothing from the earlier menu left over.
        assertEquals(Arrays.asList("好", "2" + unit, "中", "0" + unit, "差", "1" + unit, "全", "3" + unit), AppRun.texts(menus));
    }

    @Test
    public void storeCommentTabsWaitForTheFirstAnswer() throws Exception {
        Scan.compare("6901234500011").findViewById(R.id.shopComment).performClick();
        // awaitStarted returns the intent the click started without creating the activity, so the
        // test can build that activity step by step.
        Intent intent = AppRun.awaitStarted(5000);
        // the bad tab is clicked as the screen opens, before the main looper delivers the good page
        ActivityController<FMShopCommentActivity> opening = Robolectric.buildActivity(FMShopCommentActivity.class, intent)
                .create().start().postCreate(null).resume();
        // The screen is resumed but not yet made visible, so the bad tab is clicked before the
        // first page arrives.
        FMShopCommentActivity shop = opening.get();
        ((ViewGroup) shop.findViewById(R.id.menusView)).getChildAt(2).performClick();
        opening.visible().topActivityResumed(true);
        ListView good = (ListView) shop.findViewById(R.id.goodList);
        // Despite the early click, the good list must still fill with its one comment.
        assertTrue(AppRun.idleUntil(() -> good.getCount() == 1, 5000));
        assertTrue(AppRun.texts(good).contains("送货很快，水的口感不错。"));

        ((ViewGroup) shop.findViewById(R.id.menusView)).getChildAt(2).performClick();
        ListView bad = (ListView) shop.findViewById(R.id.badList);
        assertTrue(AppRun.idleUntil(() -> bad.getCount() == 1, 5000));
        List<String> texts = AppRun.texts(bad);
        assertTrue(texts.toString(), texts.contains("收到时有两瓶漏水。") && !texts.contains("送货很快，水的口感不错。"));
    }
}
