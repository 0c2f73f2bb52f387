/*
 * Checks, through Robolectric and against the server started once for the class, that goods reach
 * a shopping plan's store by three paths. The first test scans a generated barcode picture from
 * Home and opens the compare page the scan leads to. It then collects that page's goods twice:
 * into a new plan made in the plan list dialog, then into the existing plan picked from the
 * dialog's list. The second test scans a barcode and then types one from inside a plan's detail
 * screen. The third checks the dialog's rules for a new plan name. The scan screen gets its
 * picture through the CameraManager.IMAGE_SETTING system property.
 */
package com.albetra.plan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.EditText;
import android.widget.ListView;

import com.albetra.AppRun;
import com.albetra.FmTmApplication;
import com.albetra.R;
import com.albetra.compare.FMCaptureActivity;
import com.albetra.compare.FMInputBarcodeActivity;
import com.albetra.entity.FMShoppingPlanDetailEntity;
import com.albetra.entity.FMShoppingPlanEntity;
import com.albetra.parity.FMComparePriceActivity;
import com.google.zxing.client.android.camera.CameraManager;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** Adding goods to a shopping plan: from the compare page through the plan list dialog, by scanning or typing a code in a plan. */
@RunWith(RobolectricTestRunner.class)
public class PlanGoodsTest {

    /**
     * Runs once before all tests of the class, so that the server can answer the app's requests
     * for compare pages and barcode lookups.
     */
    @BeforeClass
    public static void startServer() {
        AppRun.startServer();
    }

    @After
    public void closeCamera() {
        // Cleared after every test, so a picture set by one test is not read by the scan screen of
        // the next.
        System.clearProperty(CameraManager.IMAGE_SETTING);
    }

    /** Builds the scan screen from its intent, in landscape as it wants, with the camera's preview surface made. */
    private static FMCaptureActivity capture(Intent intent) {
        // The qualifier only affects activities built after it is set, so it comes first; the
        // leading + adds landscape to the current qualifiers instead of replacing them.
        RuntimeEnvironment.setQualifiers("+land");
        FMCaptureActivity capture = Robolectric.buildActivity(FMCaptureActivity.class, intent).setup().get();
        SurfaceView preview = (SurfaceView) capture.findViewById(R.id.preview_view);
        // The fake holder does not report the preview surface as created on its own, so each
        // registered callback is told here; the scan screen waits on this before it uses the
        // camera.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(preview.getHolder());
        }
        return capture;
    }

    /**
     * Names of the goods the store holds for the plan, in the store's order; the tests compare its
     * toString, which reads like "[a, b]".
     */
    private static List<String> storedNames(int planId) {
        List<String> names = new ArrayList<String>();
        for (FMShoppingPlanDetailEntity goods : Plans.store().getPlanDetailList(planId)) {
            names.add(goods.getGoodsName());
        }
        return names;
    }

    @Test
    public void goodsOnTheComparePageGoIntoANewPlanOrAChosenOne() throws Exception {
        // The scan screen is given a real EAN-13 picture of this code, so its decoder has an
        // actual barcode to read.
        System.setProperty(CameraManager.IMAGE_SETTING, Plans.barcodePicture("6901234500011"));
        AppRun.launch().findViewById(R.id.group_bottom_scan).performClick();
        // Home started the scan screen through the application, so the intent is taken from the
        // application's shadow rather than from an activity.
        FMCaptureActivity scan = capture(shadowOf(FmTmApplication.getInstance()).getNextStartedActivity());
        Intent[] next = new Intent[1];
        // The one-element array lets the lambda hand the intent out; idling stops once the scan
        // screen has decoded and started the compare page, or fails after 10 s.
        assertTrue(AppRun.idleUntil(() -> (next[0] = shadowOf(scan).getNextStartedActivity()) != null, 10000));
        ActivityController<FMComparePriceActivity> comparing = Robolectric.buildActivity(FMComparePriceActivity.class, next[0]).setup();
        FMComparePriceActivity compare = comparing.get();
        // head_comment appears only once the server's answer has filled the page; frames are
        // paused after that, before any plan screen opens.
        assertTrue(AppRun.idleUntil(() -> compare.findViewById(R.id.head_comment) != null, 10000));
        Plans.pauseFrames();

        compare.findViewById(R.id.collect).performClick();
        // The compare page is paused while the dialog sits on top of it, and resumed before it is
        // clicked again.
        comparing.pause();
        FMPlanListDialog dialog = Plans.started(compare, FMPlanListDialog.class).get();
        // Create reveals the name field; a saved name makes the plan, stores the compared goods in
        // it and finishes the dialog.
        dialog.findViewById(R.id.create).performClick();
        ((EditText) dialog.findViewById(R.id.edit)).setText("饮料清单");
        dialog.findViewById(R.id.save).performClick();
        assertTrue(dialog.isFinishing());
        // The manager's list holds the newest plan first, so index 0 is the plan just saved.
        FMShoppingPlanEntity plan = FMShoppingPlanManager.getInstance().getPlanList().get(0);
        assertEquals("饮料清单", Plans.stored(plan.getId()).getPlanName());
        assertEquals("[清泉天然矿泉水 550ml]", storedNames(plan.getId()).toString());

        comparing.resume();
        compare.findViewById(R.id.collect).performClick();
        dialog = Plans.started(compare, FMPlanListDialog.class).get();
        ListView plans = (ListView) dialog.findViewById(R.id.list);
        assertEquals("饮料清单", AppRun.texts(plans).get(0));
        // Picking the existing plan adds the same goods again as a second entry, not merged: the
        // store then holds 2 entries for the plan.
        shadowOf(plans).performItemClick(0);
        assertEquals(2, storedNames(plan.getId()).size());
        assertTrue(plan.getDetail().contains("清泉天然矿泉水 550ml"));
    }

    @Test
    public void inAPlanAScannedAndATypedBarcodeAddTheirGoods() throws Exception {
        FMShoppingPlanActivity plans = Plans.open().get();
        FMShoppingPlanEntity plan = Plans.create(plans, "扫码清单");
        Plans.list(plans).getChildAt(0).performClick();
        FMShoppingPlanDetailActivity detail = Plans.started(plans, FMShoppingPlanDetailActivity.class).get();
        detail.findViewById(R.id.scan).performClick();
        Intent scanIntent = shadowOf(detail).getNextStartedActivity();

        System.setProperty(CameraManager.IMAGE_SETTING, Plans.barcodePicture("6901234500011"));
        FMCaptureActivity scan = capture(scanIntent);
        assertTrue(Plans.until(scan::isFinishing));
        assertEquals("[清泉天然矿泉水 550ml]", storedNames(plan.getId()).toString());

        System.clearProperty(CameraManager.IMAGE_SETTING);
        scan = capture(scanIntent);
        scan.findViewById(R.id.input).performClick();
        FMInputBarcodeActivity input = Plans.started(scan, FMInputBarcodeActivity.class).get();
        ((EditText) input.findViewById(R.id.input)).setText("6901234500028");
        input.findViewById(R.id.searchBtn).performClick();
        assertTrue(Plans.until(input::isFinishing));
        assertTrue(scan.isFinishing());
        assertEquals("[金穗全脂纯牛奶 250ml×12, 清泉天然矿泉水 550ml]", storedNames(plan.getId()).toString());
    }

    @Test
    public void theListDialogWantsANewPlanNameThatIsNeitherEmptyNorTaken() {
        Plans.pauseFrames();
        // Built directly with the goods extras the dialog reads, without a compare page.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FMPlanListDialog.class)
                .putExtra("goodsId", "1003").putExtra("goodsName", "香脆原味薯片 104g");
        FMPlanListDialog dialog = Robolectric.buildActivity(FMPlanListDialog.class, intent).setup().get();
        dialog.findViewById(R.id.create).performClick();
        // Saving while the field is still empty must only show the empty-name toast.
        dialog.findViewById(R.id.save).performClick();
        assertEquals(dialog.getString(R.string.FMEditPlanDetailNameActivity_name_empty), Plans.toast());

        ((EditText) dialog.findViewById(R.id.edit)).setText("零食清单");
        dialog.findViewById(R.id.save).performClick();
        // Counted after the first save, so the refused duplicate must leave this number unchanged.
        int count = Plans.store().getPlanList().size();
        // A fresh dialog is built from the same intent, since a successful save finishes the first
        // one.
        dialog = Robolectric.buildActivity(FMPlanListDialog.class, intent).setup().get();
        dialog.findViewById(R.id.create).performClick();
        ((EditText) dialog.findViewById(R.id.edit)).setText("零食清单");
        dialog.findViewById(R.id.save).performClick();
        assertEquals(dialog.getString(R.string.FMEditPlanNameActivity_edit), Plans.toast());
        assertFalse(dialog.isFinishing());
        assertEquals(count, Plans.store().getPlanList().size());
    }
}
