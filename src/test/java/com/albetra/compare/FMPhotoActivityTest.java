/*
 * Tests reading a code from a gallery picture, in landscape. pick() walks from the scan screen's
 * picture button to FMChoicePhotoActivity, answers its ACTION_GET_CONTENT request with a file URI
 * and lands on the crop screen, FMPhotoActivity. Pressing ok there decodes the picture. An EAN-13
 * opens the price screen and is kept in the barcode history. A QR code opens its text, and a
 * picture with no code toasts and leaves the screen open.
 */
package com.albetra.compare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.albetra.AppRun;
import com.albetra.R;
import com.albetra.mine.history.FMHistoryBarcodeManager;
import com.albetra.parity.FMComparePriceActivity;
import com.google.zxing.BarcodeFormat;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

/** Reading a code from a picture picked in the gallery. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class FMPhotoActivityTest {

    @BeforeClass
    public static void startServer() {
        AppRun.startServer();
    }

    /** From the scan screen's picture button, through the gallery, to the crop screen showing the picture. */
    private static FMPhotoActivity pick(String picture) {
        FMCaptureActivity capture = Scan.openCapture(Scan.launch(), null);
        capture.findViewById(R.id.pic).performClick();
        FMChoicePhotoActivity choice = Scan.opened(FMChoicePhotoActivity.class);
        // The choice screen asks for the picture with startActivityForResult, and receiveResult
        // feeds the chosen file back as the gallery's answer.
        Intent gallery = shadowOf(choice).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        shadowOf(choice).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(picture))));
        return Scan.opened(FMPhotoActivity.class);
    }

    @Test
    public void aProductCodeInAPictureOpensItsPrices() throws Exception {
        FMPhotoActivity photo = pick(Scan.picture("6901234500028", BarcodeFormat.EAN_13));
        photo.findViewById(R.id.ok).performClick();
        FMComparePriceActivity compare = Scan.opened(FMComparePriceActivity.class);
        assertTrue(AppRun.idleUntil(() -> AppRun.texts(compare.findViewById(R.id.mainLayout)).contains("金穗全脂纯牛奶 250ml×12"), 5000));
        // The decoded code becomes the newest history entry, and the crop screen finishes once it
        // hands the code on.
        assertEquals("6901234500028", FMHistoryBarcodeManager.getInstance().getHistories().get(0).getTypeDetail());
        assertTrue(photo.isFinishing());
    }

    @Test
    public void aQrCodeOpensItsTextAndAPictureWithoutCodeSaysSo() throws Exception {
        FMPhotoActivity photo = pick(Scan.picture("会员日 周三", BarcodeFormat.QR_CODE));
        photo.findViewById(R.id.ok).performClick();
        FMTwoDimensionCodeActivity text = Scan.opened(FMTwoDimensionCodeActivity.class);
        assertTrue(AppRun.texts(text.findViewById(R.id.mainLayout)).contains("会员日 周三"));

        File blank = File.createTempFile("blank", ".png");
        // A new 200 by 200 RGB image starts all black, so it holds no code to find.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(200, 200, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", blank);
        FMPhotoActivity nothing = pick(blank.getAbsolutePath());
        nothing.findViewById(R.id.ok).performClick();
        assertEquals(nothing.getString(R.string.FMPhotoActivity_cannot_be_resolved), Scan.toast());
        assertTrue(!nothing.isFinishing());
    }
}
