/*
 * Checks PictureDecoder.decode on plain ARGB pixel arrays. The decode helper draws text with
 * zxing's MultiFormatWriter, turns each set module into opaque black and each unset one into
 * opaque white, and passes the row-major array with its size to the decoder. One test round-trips
 * an EAN-13 code and a QR code; the other expects null for an all-white picture.
 */
package cn.albetra.feimaor.barcode.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.Result;
import com.google.zxing.common.BitMatrix;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

/** FMPhotoActivity hands the cropped picture's pixels to PictureDecoder and branches on the format. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PictureDecoderTest {

	private static Result decode(String text, BarcodeFormat format, int width, int height) throws Exception {
		BitMatrix matrix = new MultiFormatWriter().encode(text, format, width, height);
		// The array is sized from the matrix rather than the requested width and height, which the
		// writer may exceed.
		int[] argb = new int[matrix.getWidth() * matrix.getHeight()];
		for (int y = 0; y < matrix.getHeight(); y++) {
			for (int x = 0; x < matrix.getWidth(); x++) {
				// The array is row-major: at width 300, the module (5, 2) lands at index 2 * 300 +
				// 5 = 605.
				argb[y * matrix.getWidth() + x] = matrix.get(x, y) ? 0xff000000 : 0xffffffff;
			}
		}
		return new PictureDecoder().decode(argb, matrix.getWidth(), matrix.getHeight());
	}

	@Test
	public void decodesBarcodeAndQrPictures() throws Exception {
		Result ean = decode("6901234567892", BarcodeFormat.EAN_13, 300, 120);
		assertEquals("6901234567892", ean.getText());
		assertEquals(BarcodeFormat.EAN_13, ean.getBarcodeFormat());
		Result qr = decode("http://example.com/a", BarcodeFormat.QR_CODE, 200, 200);
		assertEquals("http://example.com/a", qr.getText());
		assertEquals(BarcodeFormat.QR_CODE, qr.getBarcodeFormat());
	}

	@Test
	public void blankPictureGivesNull() {
		// 200 by 200 white pixels, the size of the QR picture, hold nothing dark to find.
		int[] white = new int[200 * 200];
		Arrays.fill(white, 0xffffffff);
		assertNull(new PictureDecoder().decode(white, 200, 200));
	}
}
