/*
 * Exercises the exchange store opened from the Mine tab: redeeming points through a form,
 * redeeming score through a detail page, the refusal dialogs shown when the balance is too low,
 * and logging in from the store. Tests that need a balance log in with launchLoggedIn and earn it
 * through a direct server call before opening the store. Each redemption is checked twice: on the
 * store's balance header after the results are handed back, and on the balance the server reports.
 */
package com.albetra.mine.exchange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.albetra.AppRun;
import com.albetra.FmTmActivityGroup;
import com.albetra.FmTmApplication;
import com.albetra.R;
import com.albetra.mine.MineRun;
import com.albetra.mine.account.LoginActivity;
import com.albetra.welfare.WelfareActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Redeeming points or score in the exchange store, opened from the Mine tab. */
@RunWith(RobolectricTestRunner.class)
public class ExchangeTest {

    /**
     * Runs once per class; every test of the class uses this server.
     */
    @BeforeClass
    public static void startServer() {
        AppRun.startServer();
    }

    /** Opens the store from the Mine tab. */
    private static ExchangeStoreActivity openStore(Activity mine) {
        // The Mine tab's exchange row starts the store; opened builds it and fails the test if
        // another activity was started.
        mine.findViewById(R.id.rlayout_exchange).performClick();
        return MineRun.opened(ExchangeStoreActivity.class);
    }

    /**
     * The header shows the balance of the shown store tab, formatted with exchange_store_point or
     * exchange_store_score.
     */
    private static String header(ExchangeStoreActivity store) {
        return ((TextView) store.findViewById(R.id.text_point)).getText().toString();
    }

    /** The row of the shown list that names this item, once the list has come. */
    private static View row(ExchangeStoreActivity store, String name) {
        // Waits until the list has rows, then builds each row afresh with getView and a null
        // convertView, comparing its title. Point items title with text_type_name and score items
        // with text_goods_name, so the id is chosen by which one the row has. The matched index is
        // stored in the row's tag under R.id.list for clickScoreItem; no match fails with an
        // AssertionError.
        ListView list = (ListView) store.findViewById(R.id.list);
        MineRun.waitFor("list", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView title = (TextView) row.findViewById(row.findViewById(R.id.text_type_name) != null
                    ? R.id.text_type_name : R.id.text_goods_name);
            if (name.equals(title.getText().toString())) {
                row.setTag(R.id.list, i);
                return row;
            }
        }
        throw new AssertionError("no item " + name);
    }

    /**
     * The children of middle_menu are the store's tabs: index 0 lists point items and index 1
     * score items. The settle lets the chosen list load.
     */
    private static void showTab(ExchangeStoreActivity store, int tab) {
        ((ViewGroup) store.findViewById(R.id.middle_menu)).getChildAt(tab).performClick();
        AppRun.settle(300);
    }

    /**
     * Score items open through a click on the list row, not a button, so the position saved by
     * row() is passed as both position and id.
     */
    private static void clickScoreItem(ExchangeStoreActivity store, String name) {
        View row = row(store, name);
        ListView list = (ListView) store.findViewById(R.id.list);
        int position = (Integer) row.getTag(R.id.list);
        list.performItemClick(row, position, position);
    }

    /**
     * Sets only the first field and submits; validation toasts appear at once, so callers assert
     * them without waiting.
     */
    private static void fill(ExchangeActivity form, String para1) {
        ((EditText) form.findViewById(R.id.et_para1)).setText(para1);
        form.findViewById(R.id.btn_exchange).performClick();
    }

    @Test
    public void exchangingPointsChecksTheFormThenTakesThePoints() throws Exception {
        MineRun.launchLoggedIn();
        // The "rating" task earns the balance: the header reads 50 before the exchange and 0 after
        // it, so this item takes all 50 points.
        MineRun.server("rating", "{\"taskid\":2}");
        FmTmActivityGroup group = FmTmApplication.getInstance().getActivityGroup();
        Activity mine = MineRun.tab(group, R.id.group_bottom_mine);
        ExchangeStoreActivity store = openStore(mine);
        row(store, "支付宝红包").findViewById(R.id.btn_exchange).performClick();
        assertEquals(store.getString(R.string.exchange_store_point, 50), header(store));
        ExchangeActivity form = MineRun.opened(ExchangeActivity.class);

        // An empty field and then a value that is neither an address nor a number each produce a
        // toast prefixed with the field's label; after settling the form must still be open.
        fill(form, "");
        assertEquals("支付宝账号" + form.getString(R.string.can_not_be_null), ShadowToast.getTextOfLatestToast());
        fill(form, "no account");
        assertEquals("支付宝账号" + form.getString(R.string.must_email_or_number), ShadowToast.getTextOfLatestToast());
        AppRun.settle(300);
        assertFalse(form.isFinishing());

        fill(form, "pay@example.com");
        // A valid address finishes the form; handing its result to the store makes the store show
        // the new balance.
        MineRun.waitFor("exchanged", form::isFinishing);
        MineRun.returnResult(store, form);
        assertEquals(store.getString(R.string.exchange_store_point, 0), header(store));
        // The list came again with the new balance: the same item now offers to earn more.
        row(store, "支付宝红包").findViewById(R.id.btn_exchange).performClick();
        // The settle lets the refusal dialog appear before its message is read.
        AppRun.settle(100);
        assertEquals(store.getString(R.string.point_not_enough),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.text_message)).getText().toString());
        store.finish();
        MineRun.returnResult(mine, store);
        // The server's point list confirms the balance it stored is 0.
        assertEquals(0, MineRun.server("pointsExchangeList", null).getJSONObject("resContent").getInt("points"));
    }

    @Test
    public void tooFewPointsOrTooLittleScoreOffersToEarnMore() throws Exception {
        // A new user with nothing earned: the score item refuses on its detail page and the point
        // item refuses in the store.
        MineRun.launchLoggedIn();
        FmTmActivityGroup group = FmTmApplication.getInstance().getActivityGroup();
        Activity mine = MineRun.tab(group, R.id.group_bottom_mine);
        ExchangeStoreActivity store = openStore(mine);

        showTab(store, 1);
        clickScoreItem(store, "不锈钢保温杯");
        ExchangeScoreDetailActivity detail = MineRun.opened(ExchangeScoreDetailActivity.class);
        detail.findViewById(R.id.btn_exchange).performClick();
        assertEquals(detail.getString(R.string.score_not_enough),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.text_message)).getText().toString());
        detail.finish();

        showTab(store, 0);
        row(store, "话费充值").findViewById(R.id.btn_exchange).performClick();
        AppRun.settle(100);
        TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.text_message);
        assertEquals(store.getString(R.string.point_not_enough), message.getText().toString());
        // The refusal dialog's left button closes the store with a result; handing that to Mine
        // makes the tab host switch to the Welfare tab.
        ShadowDialog.getLatestDialog().findViewById(R.id.leftButton).performClick();
        MineRun.returnResult(mine, store);
        assertTrue(group.getLocalActivityManager().getCurrentActivity() instanceof WelfareActivity);
    }

    @Test
    public void aLoggedOutUserLogsInFromTheStore() {
        FmTmActivityGroup group = MineRun.launchAsNewDevice();
        Activity mine = MineRun.tab(group, R.id.group_bottom_mine);
        ExchangeStoreActivity store = openStore(mine);
        // Logged out, the exchange button opens the login screen instead of the form.
        row(store, "支付宝红包").findViewById(R.id.btn_exchange).performClick();
        LoginActivity login = MineRun.opened(LoginActivity.class);
        MineRun.register(login, MineRun.newEmail(), "secret1", "换东西");
        // Handing the login result to the store makes the store set result code 111 for its own
        // caller and load the list again for the new user.
        MineRun.returnResult(store, login);
        assertEquals(111, org.robolectric.Shadows.shadowOf(store).getResultCode());
        // The list came again for this user: an item now opens the form or the earn-points offer.
        row(store, "话费充值").findViewById(R.id.btn_exchange).performClick();
        AppRun.settle(100);
        assertEquals(store.getString(R.string.point_not_enough),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.text_message)).getText().toString());
    }

    @Test
    public void exchangingScoreForAGiftOnItsDetailPage() throws Exception {
        MineRun.launchLoggedIn();
        // A check-in earns score: the header reads 1 before the exchange and must reach 0 after
        // it.
        MineRun.server("checkin", "{}");
        FmTmActivityGroup group = FmTmApplication.getInstance().getActivityGroup();
        Activity mine = MineRun.tab(group, R.id.group_bottom_mine);
        ExchangeStoreActivity store = openStore(mine);
        showTab(store, 1);
        clickScoreItem(store, "5元购物优惠券");
        assertEquals(store.getString(R.string.exchange_store_score, 1), header(store));
        ExchangeScoreDetailActivity detail = MineRun.opened(ExchangeScoreDetailActivity.class);
        detail.findViewById(R.id.btn_exchange).performClick();
        ExchangeActivity form = MineRun.opened(ExchangeActivity.class);
        // A number is accepted in the field here, where the points form above refused free text.
        fill(form, "13800000000");
        MineRun.waitFor("exchanged", form::isFinishing);
        // Results travel back in order: the form's to the detail page, which has finished by then,
        // and then the detail page's to the store.
        MineRun.returnResult(detail, form);
        MineRun.returnResult(store, detail);
        // The store refreshes its header asynchronously after the result, so the new balance is
        // awaited rather than asserted at once.
        MineRun.waitFor("score shown", () -> store.getString(R.string.exchange_store_score, 0).equals(header(store)));
        assertEquals(0, MineRun.server("scoreExchangeList", null).getJSONObject("resContent").getInt("score"));
    }
}
