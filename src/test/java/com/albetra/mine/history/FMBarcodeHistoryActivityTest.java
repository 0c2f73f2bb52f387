/*
 * Runs the scan history screen in a landscape configuration. Two records, a product code and a
 * text code, are inserted straight through FMHistoryBarcodeManager, and the history is then opened
 * from the capture screen. The test checks that each row reopens the screen for its type, that
 * edit mode deletes one ticked record, and that clearing removes the rest and shows the empty
 * placeholder.
 */
package com.albetra.mine.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.albetra.AppRun;
import com.albetra.FmTmApplication;
import com.albetra.R;
import com.albetra.compare.FMCaptureActivity;
import com.albetra.compare.FMTwoDimensionCodeActivity;
import com.albetra.compare.Scan;
import com.albetra.entity.FMHistoryBarcodeEntity;
import com.albetra.parity.FMComparePriceActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

import java.util.List;

/** Reviewing, reopening and deleting the scan history. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class FMBarcodeHistoryActivityTest {

    /**
     * Runs once for the class, before the capture screen is launched.
     */
    @BeforeClass
    public static void startServer() {
        AppRun.startServer();
    }

    /**
     * Hashes a code with the app's own utility, so the stored hash matches what the scan screen
     * computes.
     */
    private static String md5(String code) {
        return FmTmApplication.getInstance().getFMUtil().getMD5Str(code);
    }

    @Test
    public void historyRowsReopenTheirScanAndCanBeDeleted() {
        FMCaptureActivity capture = Scan.openCapture(Scan.launch(), null);
        FMHistoryBarcodeManager manager = FMHistoryBarcodeManager.getInstance();
        // what the scan screen keeps for a product code and for a text code
        manager.insertRecord(new FMHistoryBarcodeEntity(0, "6901234500028", "", "", md5("6901234500028"), manager.getCurTime(), -1, "", "", "", ""));
        // Type 3 records keep the scanned text as their detail, which the text screen displays
        // later.
        manager.insertRecord(new FMHistoryBarcodeEntity(3, "取货码 8812", "取货码 8812", "", md5("取货码 8812"), manager.getCurTime(), -1, "", "", "", ""));

        capture.findViewById(R.id.history).performClick();
        FMBarcodeHistoryActivity history = Scan.opened(FMBarcodeHistoryActivity.class);
        ListView list = (ListView) history.findViewById(R.id.list);
        assertEquals(2, list.getCount());
        assertTrue(AppRun.texts(list).toString(), AppRun.texts(list).contains("条码：6901234500028"));

        // The record inserted last is at position 0, so position 1 is the product code and opens
        // price comparison with that barcode.
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertEquals("6901234500028", Scan.opened(FMComparePriceActivity.class).getIntent().getStringExtra("barcode"));
        list.performItemClick(list.getChildAt(0), 0, 0);
        FMTwoDimensionCodeActivity text = Scan.opened(FMTwoDimensionCodeActivity.class);
        assertTrue(AppRun.texts(text.findViewById(R.id.mainLayout)).contains("取货码 8812"));

        // edit mode: tick the product and delete it
        history.onOptionsItemSelected(new RoboMenuItem(R.id.menu_history_clear_text));
        AppRun.settle(300);
        // In edit mode, a row click ticks the row instead of opening it.
        list.performItemClick(list.getChildAt(1), 1, 1);
        history.findViewById(R.id.del).performClick();
        // After deleting, only the text record remains.
        List<FMHistoryBarcodeEntity> left = manager.getHistories();
        assertEquals(1, left.size());
        assertEquals("取货码 8812", left.get(0).getTypeDetail());

        history.onOptionsItemSelected(new RoboMenuItem(R.id.menu_history_clear_text));
        history.findViewById(R.id.clear).performClick();
        // Clear asks for confirmation; the dialog's right button confirms it, after which the
        // manager holds no records and the placeholder is visible.
        Scan.clickDialog(R.id.rightButton);
        assertTrue(manager.getHistories().isEmpty());
        assertEquals(View.VISIBLE, history.findViewById(R.id.noHistory).getVisibility());
    }
}
