/*
 * Robolectric tests that walk the promotions flow from the home screen's card: the store and flyer
 * overview, its links into the product lists, the flyer list and paged flyer detail, and the
 * category product list with its type filter. The data comes from the server AppRun starts once
 * per class. Each tap's started intent is taken in order with next(), and build() checks that
 * intent's target class before creating that screen from it. This lets a test follow a chain of
 * screens without real navigation. One test cuts the server off, so reachability is restored after
 * every test.
 */
package com.albetra.promotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.albetra.AppRun;
import com.albetra.FmTmApplication;
import com.albetra.R;
import com.albetra.parity.FMComparePriceActivity;
import com.albetra.plan.FMPlanListDialog;
import com.albetra.view.ProgressDialog;
import com.albetra.view.posterview.NetPhotoView;
import com.albetra.view.posterview.PagerView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.List;

/** Mall promotions, store DM flyers, promotional products by category. */
@RunWith(RobolectricTestRunner.class)
public class PromotionTest {

    /**
     * Started once for the whole class; every screen's load in these tests goes to it through
     * AppRun.
     */
    @BeforeClass
    public static void startServer() {
        AppRun.startServer();
    }

    /**
     * flyerIsDownloadedUnzippedAndPaged turns the server off to prove the offline read, and
     * without this reset the next test's loads would fail.
     */
    @After
    public void reachServerAgain() {
        AppRun.serverReachable(true);
    }

    private static Intent next() {
        // Pops the oldest activity intent the application started and no test step has taken yet,
        // so each call moves through the taps in the order they happened.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static <T extends Activity> T build(Intent intent, Class<T> type) {
        // Comparing class names first makes a tap that opened the wrong screen fail here with both
        // names, instead of failing later inside the wrong activity.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // setup() drives the activity through create, start and resume, so its views exist and its
        // first loads have begun when it is returned.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static List<String> texts(Activity activity) {
        // Collects the texts AppRun finds under the window's whole decor view, not only the
        // content layout.
        return AppRun.texts(activity.getWindow().getDecorView());
    }

    /** The Home card opens the promotions, shown once the server answered. */
    private static PromotionActivity openPromotions() {
        AppRun.launch();
        // The card on the home activity that AppRun.launch() brought up is clicked like a user
        // tap, which starts PromotionActivity.
        FmTmApplication.getInstance().getHomeActivity().findViewById(R.id.rlayout_dm).performClick();
        final PromotionActivity promotions = build(next(), PromotionActivity.class);
        // Store rows are added to this layout only after the server answered, so a nonzero child
        // count within 5000 ms means the page is loaded.
        assertTrue(AppRun.idleUntil(() -> ((ViewGroup) promotions.findViewById(R.id.llayout_promotion)).getChildCount() > 0, 5000));
        return promotions;
    }

    /** Taps the list row whose view holds a TextView with the text. */
    private static void tapRow(AbsListView list, int textId, String text) {
        // Only the children currently laid out are searched, so the wanted row must be on screen
        // or the loop ends in the AssertionError below.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            View name = row.findViewById(textId);
            if (name instanceof TextView && text.equals(((TextView) name).getText().toString())) {
                // getPositionForView gives the adapter position, header rows included, and its
                // item id is passed so the listener sees what a real tap would give it.
                int position = list.getPositionForView(row);
                list.performItemClick(row, position, list.getItemIdAtPosition(position));
                // Lets the click's effects, such as a started activity or a finishing screen,
                // happen before the caller checks them.
                AppRun.settle(100);
                return;
            }
        }
        // The message lists every text the list shows, so a failure tells which rows were on
        // screen.
        throw new AssertionError("no row " + text + " in " + AppRun.texts(list));
    }

    @Test
    public void promotionsShowFlyersAndStoresAndOpenTheirProducts() {
        PromotionActivity promotions = openPromotions();
        // The progress dialog showed while the server answered.
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog && !d.isShowing()));
        // A flyer title, two store names and a price from the server's data all appear on the one
        // screen.
        assertTrue(texts(promotions).containsAll(java.util.Arrays.asList("华联超市 周末惠 DM", "华联超市", "¥7.90", "物美超市")));

        promotions.findViewById(R.id.text_more_promotion).performClick();
        Intent all = next();
        assertEquals(AusleseActivity.class.getName(), all.getComponent().getClassName());
        // The overall "more" link passes store id 0, while a store's own title below passes that
        // store's id, 1.
        assertEquals(0, all.getIntExtra("pmainid", -1));
        // The first store row holds the store title and its top goods pictures.
        View store = ((ViewGroup) promotions.findViewById(R.id.llayout_promotion)).getChildAt(0);
        store.findViewById(R.id.text_type_title).performClick();
        assertEquals(1, next().getIntExtra("pmainid", -1));
        // The second top goods of the store: its category.
        store.findViewById(R.id.image_shop_good_pic2).performClick();
        Intent category = next();
        assertEquals(1, category.getIntExtra("pmainid", -1));
        // A goods picture opens its store's list narrowed to that goods' category: store 1,
        // category 2.
        assertEquals(2, category.getIntExtra("ptypeid", -1));

        // A flyer picture opens the flyer list screen.
        promotions.findViewById(R.id.image_dm1).performClick();
        assertEquals(DMActivity.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void flyerIsDownloadedUnzippedAndPaged() {
        PromotionActivity promotions = openPromotions();
        promotions.findViewById(R.id.text_more_dm).performClick();
        DMActivity flyers = build(next(), DMActivity.class);
        ListView list = (ListView) flyers.findViewById(R.id.list_dm);
        // The server lists two flyers.
        assertEquals(2, list.getCount());
        tapRow(list, R.id.text_shop_name, "华联超市 周末惠 DM");
        // The intent is kept so the same flyer can be opened a second time at the end.
        Intent open = next();
        final DMDetailActivity detail = build(open, DMDetailActivity.class);
        // The page counter appears only after the flyer was downloaded and unzipped, so "1/3"
        // within 5000 ms shows both steps ran.
        assertTrue(AppRun.idleUntil(() -> texts(detail).contains("1/3"), 5000));
        File pages = new File(FmTmApplication.getInstance().getDmPath(), "hualian_1");
        // The zip was unpacked into a folder named after the flyer under the app's flyer path, one
        // file per page.
        assertEquals(3, pages.list().length);
        SeekBar toolbar = (SeekBar) detail.findViewById(R.id.toolbar);
        // For three pages the bar runs 0 to 2: its maximum is the page count minus one, matching
        // zero-based page indexes.
        assertEquals(2, toolbar.getMax());
        ((PagerView) detail.findViewById(R.id.pager)).setCurrentItem(1);
        AppRun.settle(100);
        assertTrue(texts(detail).contains("2/3"));
        // Moving the pager to index 1 shows "2/3" and moves the bar to progress 1, so pager and
        // bar stay in step.
        assertEquals(1, toolbar.getProgress());
        // a page taken off the screen and put back shows its picture again
        NetPhotoView page = AppRun.find(detail.findViewById(R.id.pager), NetPhotoView.class);
        ViewGroup pager = (ViewGroup) page.getParent();
        pager.removeView(page);
        // Removing and re-adding runs the view's detach and attach steps, which is when a page
        // could lose its picture.
        pager.addView(page);
        // The picture is the page view's second child.
        ImageView front = (ImageView) page.getChildAt(1);
        // A recycled bitmap would still be a BitmapDrawable, so the check also needs it not
        // recycled before the page counts as showing again.
        assertTrue(AppRun.idleUntil(() -> front.getVisibility() == View.VISIBLE && front.getDrawable() instanceof BitmapDrawable
                && !((BitmapDrawable) front.getDrawable()).getBitmap().isRecycled(), 5000));

        // Opened again, the flyer is read from its unzipped pages without the network.
        AppRun.serverReachable(false);
        // Same intent, with the server now unreachable; "1/3" within the shorter 2000 ms can only
        // come from the pages already on disk.
        final DMDetailActivity again = build(open, DMDetailActivity.class);
        assertTrue(AppRun.idleUntil(() -> texts(again).contains("1/3"), 2000));
    }

    /**
     * The taller h800dp screen lays out more list rows at once, and tapRow can only find rows that
     * are laid out.
     */
    @Test
    @Config(qualifiers = "h800dp")
    public void categoryProductsOpenTheirComparisonOrPlanAndFilterByType() {
        PromotionActivity promotions = openPromotions();
        promotions.findViewById(R.id.text_more_promotion).performClick();
        final AusleseActivity auslese = build(next(), AusleseActivity.class);
        // The pull-to-refresh wrapper holds the ExpandableListView, and the rows live in that
        // inner view.
        final ExpandableListView list = (ExpandableListView) ((PullToRefreshBase<?>) auslese.findViewById(R.id.pull_refresh_list)).getRefreshableView();
        // The egg row appearing within 5000 ms means the first page of products arrived.
        assertTrue(AppRun.idleUntil(() -> AppRun.texts(list).contains("新鲜鸡蛋 30枚"), 5000));

        tapRow(list, R.id.text_auslese_name, "丝滑牛奶巧克力 80g");
        Intent compare = next();
        assertEquals(FMComparePriceActivity.class.getName(), compare.getComponent().getClassName());
        // Goods with a price comparison open the comparison screen with their goods id.
        assertEquals("1006", compare.getStringExtra("goodsId"));

        // Goods without a comparison open their actions instead.
        tapRow(list, R.id.text_auslese_name, "新鲜鸡蛋 30枚");
        // Idles the main looper another 100 ms so the tapped row's action area is shown before it
        // is looked up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        View addPlan = auslese.findViewById(R.id.llayout_auslese_add_plan);
        addPlan.performClick();
        Intent plan = next();
        assertEquals(FMPlanListDialog.class.getName(), plan.getComponent().getClassName());
        // The plan-list screen gets the tapped goods' name.
        assertEquals("新鲜鸡蛋 30枚", plan.getStringExtra("goodsName"));

        // Calls the menu handler directly with a fake item, so no action bar has to be drawn.
        auslese.onOptionsItemSelected(new RoboMenuItem(R.id.action_promotion_type));
        Intent pick = next();
        PromotionTypeActivity types = build(pick, PromotionTypeActivity.class);
        tapRow((ListView) types.findViewById(R.id.list), R.id.text_title, "华联周末惠");
        // Picking a type finishes the type screen at once.
        assertTrue(types.isFinishing());
        // The finished screen's result code and intent are handed to the list screen as the answer
        // to the pick request, the way the system would return it.
        shadowOf(auslese).receiveResult(pick, shadowOf(types).getResultCode(), shadowOf(types).getResultIntent());
        // The list empties at once and fills again when the category's page answers.
        assertTrue(AppRun.idleUntil(() -> AppRun.texts(list).contains("丝滑牛奶巧克力 80g")
                && !AppRun.texts(list).contains("新鲜鸡蛋 30枚"), 5000));
    }
}
