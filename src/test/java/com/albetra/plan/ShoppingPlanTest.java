/*
 * Works the plan list and a plan's goods through the app's screens. Plans are created through the
 * name editor, renamed in their row and swiped away, with a confirmation when they hold goods.
 * Goods are added by pulling down the detail list, edited in a dialog, ticked and deleted by
 * swiping, and shown in a preview. Each step is checked against the store reached through
 * Plans.store, so the tests assert what the app wrote, not only what it shows. Further tests cover
 * the default plan name, refused duplicate names, the 1 to 9999 count, a goods' name that must not
 * be empty and which lookup button a goods' dialog offers. Frames are paused before a plan screen
 * is built, and time moves only through Plans.frames.
 */
package com.albetra.plan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.albetra.AppRun;
import com.albetra.R;
import com.albetra.entity.FMShoppingPlanDetailEntity;
import com.albetra.entity.FMShoppingPlanEntity;
import com.albetra.home.SearchResultActivity;
import com.albetra.parity.FMComparePriceActivity;
import com.albetra.promotion.AusleseActivity;
import com.albetra.view.ShoppingDetailListView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** Managing shopping plans, working a plan's goods, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class ShoppingPlanTest {

    @BeforeClass
    public static void startServer() {
        AppRun.startServer();
    }

    /**
     * A back key-down event handed straight to a dialog's onKeyDown, standing for the back key
     * pressed while it is showing.
     */
    private static final KeyEvent BACK = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

    @Test
    public void plansAreCreatedRenamedInPlaceAndSwipedAway() {
        FMShoppingPlanActivity plans = Plans.open().get();
        FMShoppingPlanEntity plan = Plans.create(plans, "周末采购");
        ListView list = Plans.list(plans);
        assertEquals("周末采购", Plans.rowName(list, 0));
        assertEquals("周末采购", Plans.stored(plan.getId()).getPlanName());

        EditText name = (EditText) list.getChildAt(0).findViewById(R.id.planName);
        name.requestFocus();
        name.setText("聚会采购");
        // The done action on the focused row field writes the new name to the store without
        // opening the name editor.
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("聚会采购", Plans.stored(plan.getId()).getPlanName());

        // A left swipe across the list's container deletes a plan without goods at once; the store
        // and the manager's list both drop it.
        Plans.swipeRow(plans.findViewById(R.id.listview), list, 0, true);
        assertNull(Plans.stored(plan.getId()));
        assertFalse(FMShoppingPlanManager.getInstance().getPlanList().contains(plan));
    }

    @Test
    public void goodsAreAddedByNameEditedTickedDeletedAndPreviewed() {
        ActivityController<FMShoppingPlanActivity> plansController = Plans.open();
        FMShoppingPlanActivity plans = plansController.get();
        FMShoppingPlanEntity plan = Plans.create(plans, "早餐清单");
        Plans.list(plans).getChildAt(0).performClick();
        ActivityController<FMShoppingPlanDetailActivity> controller = Plans.started(plans, FMShoppingPlanDetailActivity.class);
        FMShoppingPlanDetailActivity detail = controller.get();
        ShoppingDetailListView pull = (ShoppingDetailListView) detail.findViewById(R.id.listview);

        // pulled down, a name editor opens; each name saved opens the next, and an empty one ends it
        Plans.pullDown(pull);
        for (String goods : new String[] {"面包", "牛奶", ""}) {
            // The editor is built on its own, so the detail screen is paused under it and its
            // result is handed back here by receiveResult before the screen resumes.
            controller.pause();
            FMEditPlanDetailActivity editor = Plans.started(detail, FMEditPlanDetailActivity.class).get();
            ((EditText) editor.findViewById(R.id.goodsName)).setText(goods);
            // Hiding the keyboard saves the name and finishes the editor; a saved name makes the
            // detail screen start the next editor, and the empty one stops the loop.
            Plans.hideKeyboard(editor);
            assertTrue(editor.isFinishing());
            shadowOf(detail).receiveResult(editor.getIntent(), shadowOf(editor).getResultCode(), null);
            controller.resume();
            Plans.frames(100);
        }
        // totalView sums the goods' counts: two goods of 1 each give "2"; after the two adds
        // below, 1 + 3 gives "4".
        assertEquals("2", pull.totalView.getText().toString());
        assertEquals(2, Plans.store().getPlanDetailList(plan.getId()).size());

        // the newest first: 牛奶 gets a note and two more
        shadowOf(pull.mListView).performItemClick(0);
        Dialog edit = ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.note)).setText("低脂");
        edit.findViewById(R.id.add).performClick();
        edit.findViewById(R.id.add).performClick();
        // Back closes the dialog and keeps the note and the count of 3; the frames run what the
        // close posted.
        edit.onKeyDown(KeyEvent.KEYCODE_BACK, BACK);
        Plans.frames(500);
        assertFalse(edit.isShowing());
        assertEquals("4", pull.totalView.getText().toString());

        // Row 0 (the milk) swiped right is ticked and stored with isDelete 1; row 1 (the bread)
        // swiped left is deleted, so one entry remains.
        Plans.swipeRow(pull, pull.mListView, 0, false);
        Plans.swipeRow(pull, pull.mListView, 1, true);
        List<FMShoppingPlanDetailEntity> stored = Plans.store().getPlanDetailList(plan.getId());
        assertEquals(1, stored.size());
        assertEquals("牛奶", stored.get(0).getGoodsName());
        assertEquals("3", stored.get(0).getNumber());
        assertEquals("低脂", stored.get(0).getRemark());
        assertEquals(1, stored.get(0).getIsDelete());

        // back on the list, the plan shows its goods, and its preview lists them
        controller.pause().stop().destroy();
        plansController.resume();
        Plans.frames(50);
        View row = Plans.list(plans).getChildAt(0);
        assertTrue(((TextView) row.findViewById(R.id.detail)).getText().toString().contains("牛奶"));
        row.findViewById(R.id.preview).performClick();
        FMPlanPreviewActivity preview = Plans.started(plans, FMPlanPreviewActivity.class).get();
        assertEquals("[早餐清单, 1.牛奶]", AppRun.texts(preview.getWindow().getDecorView()).toString());
        // the preview opens at the height of the tapped row
        int[] at = new int[2];
        row.findViewById(R.id.preview).getLocationOnScreen(at);
        // The preview receives the on-screen top of the tapped preview button as its "y" extra.
        assertEquals(at[1], preview.getIntent().getIntExtra("y", -1));
    }

    @Test
    public void anEmptyNameBecomesTheDefaultAndATakenNameIsRefused() {
        Plans.pauseFrames();
        FMShoppingPlanActivity plans = Robolectric.buildActivity(FMShoppingPlanActivity.class).setup().get();
        // Read before the plan is created, so it is the name a plan left unnamed will get.
        String fallback = FMShoppingPlanManager.getInstance().createDefaultPlanName();
        FMShoppingPlanEntity plan = Plans.create(plans, "");
        assertEquals(fallback, Plans.stored(plan.getId()).getPlanName());

        int count = Plans.store().getPlanList().size();
        plans.findViewById(R.id.add).performClick();
        Plans.frames(50);
        FMEditPlanNameActivity editor = Plans.started(plans, FMEditPlanNameActivity.class).get();
        ((EditText) editor.findViewById(R.id.planName)).setText(fallback);
        Plans.hideKeyboard(editor);
        // The duplicate name is refused with a toast, the editor stays open and the store's plan
        // count stays the same.
        assertEquals(editor.getString(R.string.FMEditPlanNameActivity_edit), Plans.toast());
        assertFalse(editor.isFinishing());
        assertEquals(count, Plans.store().getPlanList().size());
    }

    @Test
    public void aPlanWithGoodsGoesOnlyOnceTheDeletionIsConfirmed() {
        Plans.pauseFrames();
        FMShoppingPlanActivity plans = Robolectric.buildActivity(FMShoppingPlanActivity.class).setup().get();
        FMShoppingPlanEntity plan = Plans.create(plans, "待删清单");
        Plans.addGoods(plan.getId(), "苹果", "", "");
        ListView list = Plans.list(plans);
        View pull = plans.findViewById(R.id.listview);

        // Because the plan holds goods, the swipe only asks for confirmation; leftButton cancels,
        // keeps the plan and must leave the static scrolling flag false.
        Plans.swipeRow(pull, list, 0, true);
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals(plans.getString(R.string.FMShoppingPlanActivity_delete),
                ((TextView) confirm.findViewById(R.id.text_message)).getText().toString());
        confirm.findViewById(R.id.leftButton).performClick();
        assertFalse(FMShoppingPlanActivity.scrolling);
        assertEquals("待删清单", Plans.stored(plan.getId()).getPlanName());

        Plans.swipeRow(pull, list, 0, true);
        // rightButton confirms, and both the plan and its goods leave the store.
        ShadowDialog.getLatestDialog().findViewById(R.id.rightButton).performClick();
        Plans.frames(500);
        assertNull(Plans.stored(plan.getId()));
        assertTrue(Plans.store().getPlanDetailList(plan.getId()).isEmpty());
    }

    @Test
    public void theCountStaysWithin1To9999AndGoodsKeepANonEmptyName() {
        Plans.pauseFrames();
        FMShoppingPlanActivity plans = Robolectric.buildActivity(FMShoppingPlanActivity.class).setup().get();
        FMShoppingPlanEntity plan = Plans.create(plans, "数量清单");
        Plans.addGoods(plan.getId(), "鸡蛋", "", "");
        Plans.list(plans).getChildAt(0).performClick();
        FMShoppingPlanDetailActivity detail = Plans.started(plans, FMShoppingPlanDetailActivity.class).get();
        shadowOf(((ShoppingDetailListView) detail.findViewById(R.id.listview)).mListView).performItemClick(0);
        Dialog edit = ShadowDialog.getLatestDialog();
        EditText number = (EditText) edit.findViewById(R.id.number);

        // Reducing at 1 stays 1; a typed 0 is put back to 1 with the beyond toast; adding at 9999
        // stays 9999 with the exceed toast.
        edit.findViewById(R.id.reduction).performClick();
        assertEquals("1", number.getText().toString());
        number.setText("0");
        assertEquals("1", number.getText().toString());
        assertEquals(detail.getString(R.string.FMShoppingPlanEditDialog_beyond), Plans.toast());
        number.setText("9999");
        edit.findViewById(R.id.add).performClick();
        assertEquals("9999", number.getText().toString());
        assertEquals(detail.getString(R.string.FMShoppingPlanEditDialog_exceed), Plans.toast());

        ((EditText) edit.findViewById(R.id.goodsName)).setText("");
        // With an empty name, back leaves the dialog open with a toast, and the store still holds
        // the old name and count of 1, not 9999.
        edit.onKeyDown(KeyEvent.KEYCODE_BACK, BACK);
        Plans.frames(500);
        assertTrue(edit.isShowing());
        assertEquals(detail.getString(R.string.FMShoppingPlanEditDialog_please_input_goodsname), Plans.toast());
        FMShoppingPlanDetailEntity stored = Plans.store().getPlanDetailList(plan.getId()).get(0);
        assertEquals("鸡蛋", stored.getGoodsName());
        assertEquals("1", stored.getNumber());
    }

    @Test
    public void goodsAreLookedUpBySearchComparisonOrTheirPromotion() {
        Plans.pauseFrames();
        FMShoppingPlanActivity plans = Robolectric.buildActivity(FMShoppingPlanActivity.class).setup().get();
        FMShoppingPlanEntity plan = Plans.create(plans, "查询清单");
        Plans.addGoods(plan.getId(), "酸奶", "", "");
        // A goods id leads to price comparison, a promotion id to the promotion screen, and
        // neither to a search by name.
        Plans.addGoods(plan.getId(), "清泉天然矿泉水 550ml", "1001", "");
        Plans.addGoods(plan.getId(), "新鲜鸡蛋 30枚", "", "7");
        Plans.list(plans).getChildAt(0).performClick();
        FMShoppingPlanDetailActivity detail = Plans.started(plans, FMShoppingPlanDetailActivity.class).get();
        ListView goods = ((ShoppingDetailListView) detail.findViewById(R.id.listview)).mListView;

        // the newest first: the promotion's goods, the compared goods, the goods known by name only
        int[] buttons = {R.id.sale, R.id.comparePrice, R.id.search};
        Class<?>[] screens = {AusleseActivity.class, FMComparePriceActivity.class, SearchResultActivity.class};
        for (int i = 0; i < 3; i++) {
            // Rows are newest first, so row i is matched with buttons[i] and screens[i].
            shadowOf(goods).performItemClick(i);
            Dialog edit = ShadowDialog.getLatestDialog();
            for (int button : buttons) {
                // Exactly the one button matching the row's kind is visible; the other two are
                // hidden.
                assertEquals(button == buttons[i], edit.findViewById(button).getVisibility() == View.VISIBLE);
            }
            edit.findViewById(buttons[i]).performClick();
            Intent next = shadowOf(detail).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
        }
        // Runs what the last click posted before the test ends.
        Plans.frames(50);
    }
}
