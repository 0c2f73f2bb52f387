package cn.albetra.feimaor.barcode.client.android;

import android.graphics.Bitmap;

import cn.albetra.sora.Decoder;

import com.google.zxing.Result;

/**
 * Decodes a barcode or QR code from a picture given as ARGB pixels, one int per pixel, row after
 * row. The work is cn.albetra.sora.Decoder's.
 */
public class PictureDecoder {

	private final Decoder decoder = new Decoder();

	/** Returns null when the picture holds no code that can be read. */
	public Result decode(int[] argb, int width, int height) {
		Bitmap bitmap = Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
		try {
			return decoder.decode(bitmap);
		} finally {
			bitmap.recycle();
		}
	}
}
