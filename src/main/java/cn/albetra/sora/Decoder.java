/*
 * Decodes an Android bitmap with the standard ZXing multi-format reader and returns null when no
 * code is found.
 */
package cn.albetra.sora;

import android.graphics.Bitmap;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

public final class Decoder {

	private MultiFormatReader mReader;

	public Decoder() {
		mReader = new MultiFormatReader();
	}

	public final Result decode(Bitmap bitmap) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int pixels[] = new int[width * height];
		// Copies every pixel as a packed ARGB int, with the row stride equal to the width, into
		// the layout RGBLuminanceSource reads.
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		RGBLuminanceSource source = new RGBLuminanceSource(width, height, pixels);
		Result result;
		try {
			result = mReader.decodeWithState(new BinaryBitmap(
					new HybridBinarizer(source)));
		} catch (NotFoundException e) {
			result = null;
		} finally {
			// Resetting in finally clears the reader state after success and after failure, so
			// each bitmap decodes on its own.
			mReader.reset();
		}
		return result;
	}
}
