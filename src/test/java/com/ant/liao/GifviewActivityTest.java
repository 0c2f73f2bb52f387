/*
 * Robolectric tests of GifviewActivity's decode button. Each test writes a PNG to a temp file and
 * puts its path in the system property albetra.camera.image, which the screen reads as the
 * camera's picture. The decoded text, or the decode_none string, then shows as a toast. The
 * property is cleared after each test so one test's picture never reaches another.
 */
package com.ant.liao;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.albetra.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The decode screen: its button reads a code from what the camera shows. */
@RunWith(RobolectricTestRunner.class)
public class GifviewActivityTest {

    @After
    public void tearDown() {
        // Clears the picture path so it cannot reach the next test.
        System.clearProperty("albetra.camera.image");
    }

    @Test
    public void decodeReadsTheCodeTheCameraShows() throws Exception {
        // A 13-digit EAN-13 code drawn into the picture.
        System.setProperty("albetra.camera.image", picture("6901234500011", BarcodeFormat.EAN_13));
        decode();
        assertEquals("6901234500011", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutACodeOrACameraNoneIsRead() throws Exception {
        // A blank picture has no code to read.
        System.setProperty("albetra.camera.image", picture(null, null));
        Activity screen = decode();
        assertEquals(screen.getString(R.string.decode_none), ShadowToast.getTextOfLatestToast());

        // With the property cleared there is no picture at all, and the result is still
        // decode_none.
        System.clearProperty("albetra.camera.image");
        // Reset so the check below sees only this run's toast.
        ShadowToast.reset();
        decode();
        assertEquals(screen.getString(R.string.decode_none), ShadowToast.getTextOfLatestToast());
    }

    private static Activity decode() {
        // setup() runs the screen through resume before its button is clicked.
        Activity screen = Robolectric.buildActivity(GifviewActivity.class).setup().get();
        screen.findViewById(R.id.decode).performClick();
        return screen;
    }

    /** A picture of the code, or a blank one when text is null. */
    private static String picture(String text, BarcodeFormat format) throws Exception {
        BufferedImage img = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
        // The writer scales the code to the full 400 by 300 size; a true cell is a dark module.
        BitMatrix matrix = text == null ? null : new MultiFormatWriter().encode(text, format, 400, 300);
        for (int x = 0; x < 400; x++) {
            for (int y = 0; y < 300; y++) {
                // Dark modules are drawn black and everything else white, so a null matrix gives
                // an all-white picture.
                img.setRGB(x, y, matrix != null && matrix.get(x, y) ? 0 : 0xFFFFFF);
            }
        }
        File file = File.createTempFile("code", ".png");
        // The temp file is deleted when the JVM exits.
        file.deleteOnExit();
        ImageIO.write(img, "png", file);
        return file.getPath();
    }
}
