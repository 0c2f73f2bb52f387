/*
 * Runs the scan flow in landscape against a server started once for the class, each test first
 * launching the app as a new device through Scan.launch. A test draws an EAN-13 picture with
 * Scan.picture and hands it to the camera through Scan.openCapture; the decoded code then starts
 * the price comparison screen, which Scan.opened or a hand-built controller brings up. The barcode
 * history is a singleton the scan writes to, so tests read its first entry right after scanning.
 * The last test passes no picture and checks only the settings panel and the preference keys it
 * writes.
 */
package com.albetra.compare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;

import com.albetra.AppRun;
import com.albetra.FmTmActivityGroup;
import com.albetra.FmTmApplication;
import com.albetra.R;
import com.albetra.entity.FMHistoryBarcodeEntity;
import com.albetra.mine.history.FMHistoryBarcodeManager;
import com.albetra.parity.FMComparePriceActivity;
import com.android.Mobi.fmutils.image.NetworkImageView;
import com.google.zxing.BarcodeFormat;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.List;

/** Scanning a barcode and seeing its price comparison, or recommendations for an unknown product (the scan screen runs only in landscape). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class ScanTest {

    @BeforeClass
    public static void startServer() {
        // Once per class, because the price and recommendation texts asserted below come from this
        // server's answers.
        AppRun.startServer();
    }

    @Test
    public void scanningAProductShowsItsPricesAndKeepsItInHistory() throws Exception {
        FmTmActivityGroup group = Scan.launch();
        Scan.openCapture(group, Scan.picture("6901234500011", BarcodeFormat.EAN_13));
        FMComparePriceActivity compare = Scan.opened(FMComparePriceActivity.class);
        // More than five texts in the main layout shows that the comparison data has arrived and
        // been bound, not just the empty layout.
        AppRun.idleUntil(() -> AppRun.texts(compare.findViewById(R.id.mainLayout)).size() > 5, 5000);

        List<String> texts = AppRun.texts(compare.findViewById(R.id.mainLayout));
        assertTrue(texts.toString(), texts.contains("清泉天然矿泉水 550ml"));
        assertTrue(texts.contains("华联超市"));     // a supermarket price
        assertTrue(texts.contains("优购商城"));     // an online store
        // Comments sit between the shop rows, so a blank comment row would still hold its place
        // without these texts.
        assertTrue(texts.contains("好水小铺"));     // a Taobao shop
        // the user comments, each with its own text (none blank)
        assertTrue(texts.contains("味道一般，胜在便宜。"));
        assertTrue(texts.contains("超市比网上便宜，出门带一瓶正好。"));

        // Index 0 holds the scan just made; type 0 with the barcode as its detail marks a barcode
        // entry.
        FMHistoryBarcodeEntity scanned = FMHistoryBarcodeManager.getInstance().getHistories().get(0);
        assertEquals("6901234500011", scanned.getTypeDetail());
        assertEquals(0, scanned.getType());
        // The scanned picture is cached under the entry's file path, so a history row can show it
        // without decoding again.
        assertNotNull(FMHistoryBarcodeManager.getInstance().getBitmapFromCache(scanned.getFilePath()));
        // The product's name reaches the history entry only once the comparison screen closes, so
        // the display content is checked after finish and a settle.
        compare.finish();
        AppRun.settle(300);
        assertEquals("清泉天然矿泉水 550ml", FMHistoryBarcodeManager.getInstance().getHistories().get(0).getDisplayContent());
    }

    @Test
    public void backBeforeTheProductsPictureArrivesKeepsTheScan() throws Exception {
        Scan.openCapture(Scan.launch(), Scan.picture("6901234500028", BarcodeFormat.EAN_13));
        // The intent is taken directly rather than through Scan.opened, which would call setup()
        // and settle, letting every queued answer in at once.
        Intent next = AppRun.awaitStarted(5000);
        assertNotNull(next);
        // created only: each later step of the host lets the answers in
        ActivityController<FMComparePriceActivity> controller = Robolectric.buildActivity(FMComparePriceActivity.class, next).create();
        FMComparePriceActivity compare = controller.get();
        // one task at a time, until the product's data shows and its picture is asked for but not there
        long end = System.currentTimeMillis() + 5000;
        while (!pictureAwaited(compare) && System.currentTimeMillis() < end) {
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                Thread.sleep(5);
            } else {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
        }
        assertTrue(pictureAwaited(compare));
        // Back is pressed while the picture request is still open; pause() then runs the step that
        // follows back on a device.
        compare.onBackPressed();
        controller.pause();

        // The scan must still be in history even though the picture never arrived.
        assertEquals("6901234500028", FMHistoryBarcodeManager.getInstance().getHistories().get(0).getTypeDetail());
    }

    /**
     * True when the image view is a NetworkImageView whose drawable is a BitmapDrawable with no
     * bitmap, which is how the loop tells that the picture has been asked for but not received.
     */
    private static boolean pictureAwaited(FMComparePriceActivity compare) {
        View image = compare.findViewById(R.id.image);
        return image instanceof NetworkImageView && ((NetworkImageView) image).getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) ((NetworkImageView) image).getDrawable()).getBitmap() == null;
    }

    @Test
    public void anUnknownProductShowsRecommendationsInstead() throws Exception {
        // The tab host is not needed; the scan button is taken from the home activity the
        // application holds.
        Scan.launch();
        // this time from Home's scan button
        View scan = FmTmApplication.getInstance().getHomeActivity().findViewById(R.id.image_home_scan);
        // This barcode gets no product from the server, so the comparison screen shows
        // recommendations.
        Scan.openCapture(scan, Scan.picture("6900000000007", BarcodeFormat.EAN_13));
        FMComparePriceActivity compare = Scan.opened(FMComparePriceActivity.class);
        View main = compare.findViewById(R.id.mainLayout);
        // idleUntil returns whether the condition held in time, so a timeout fails here instead of
        // passing silently.
        assertTrue(AppRun.idleUntil(() -> AppRun.texts(main).contains("清泉矿泉水550ml*24瓶 包邮"), 5000));
        // The screen stays open for the unknown product instead of closing.
        assertFalse(compare.isFinishing());
    }

    @Test
    public void theSettingsPanelSwitchesTheScanSoundAndVibrationOff() throws Exception {
        // A null picture leaves the camera closed; only the settings panel is used.
        FMCaptureActivity capture = Scan.openCapture(Scan.launch(), null);
        capture.findViewById(R.id.setting).performClick();
        assertEquals(View.VISIBLE, capture.findViewById(R.id.setLayout).getVisibility());
        capture.findViewById(R.id.scanSoundIcon).performClick();
        capture.findViewById(R.id.scanQuakeIcon).performClick();
        // the keys the beeper reads
        SharedPreferences settings = capture.getSharedPreferences("settings", Context.MODE_PRIVATE);
        // Defaults of true mean each false here was really written by the icon clicks.
        assertFalse(settings.getBoolean("scanSoundState", true));
        assertFalse(settings.getBoolean("scanShakeState", true));
        capture.findViewById(R.id.cancel).performClick();
        // Cancel hides the panel with GONE, not INVISIBLE.
        assertEquals(View.GONE, capture.findViewById(R.id.setLayout).getVisibility());
    }
}
