package com.ant.liao;

import android.app.Activity;

import com.albetra.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Not a test (the test command doesn't run it): the decode screen as a host app starts it. The camera's stand-in
 * is shown a QR code (albetra.camera.image), GifviewActivity is started and its decode button pressed; the toast
 * it shows is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class GifviewExample {

    @Test
    public void run() throws Exception {
        BitMatrix code = new MultiFormatWriter().encode("decoded from the camera's frame", BarcodeFormat.QR_CODE, 300, 300);
        BufferedImage picture = new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 300; x++) {
            for (int y = 0; y < 300; y++) {
                picture.setRGB(x, y, code.get(x, y) ? 0 : 0xFFFFFF);
            }
        }
        File file = File.createTempFile("qrcode", ".png");
        ImageIO.write(picture, "png", file);
        System.setProperty("albetra.camera.image", file.getPath());

        Activity screen = Robolectric.buildActivity(GifviewActivity.class).setup().get();
        screen.findViewById(R.id.decode).performClick();
        System.out.println("decode shows: " + ShadowToast.getTextOfLatestToast());
        System.clearProperty("albetra.camera.image");
    }
}
