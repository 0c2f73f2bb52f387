/*
 * Loads an image file into JPEG bytes for upload. It first turns the image upright by the degree
 * PhotoUtil reads, then scales its longer side down to a limit, then lowers JPEG quality until the
 * data fits a size limit.
 */
package com.albetra.util;

import android.graphics.Bitmap;
import android.util.Log;

import com.android.Mobi.fmutils.toolbox.BitmapLoader;
import com.albetra.FmTmApplication;

import java.io.ByteArrayOutputStream;

public class UploadImageUtil {
	public static byte[] getBitmapByte(String bitmapPath) {
		// Defaults: longer side at most 1024 px, data at most 100 KB.
		return getBitmapByte(bitmapPath, 1024, 100.0);
	}

	/**
	 * 加载图片到byte[],如果图片超出指定的宽高或大小时,进行压缩
	 * 
	 * @param bitmapPath
	 *            图片路径
	 * @param widthAndHeight
	 *            宽高(该图片的宽高都要小于该值)
	 * @param maxKB
	 *            大小(该图片的大小小于该值)
	 * @return 压缩后的JPEG数据
	 */
	public static byte[] getBitmapByte(String bitmapPath, int widthAndHeight, double maxKB) {
		Log.e("OMG", "bitmap path:"+bitmapPath);
		double MAX_IMAGE_SIZE = maxKB;
		BitmapLoader loader = FmTmApplication.getInstance().getLoader();
		Bitmap bitmap = loader.loadBitmap(bitmapPath);
		int degree = PhotoUtil.readPicDegree(bitmapPath);
		if(degree != 0){
			bitmap = PhotoUtil.rotateBitmap(degree, bitmap);
		}
		
		int imageHeight = bitmap.getHeight();
		int imageWidth = bitmap.getWidth();
		int width = imageWidth;
		int height = imageHeight;
		// 判断是否需要压缩,按比例缩放到较长边等于指定值
		if (imageHeight > widthAndHeight || imageWidth > widthAndHeight) {
			if (imageHeight > imageWidth) {
				height = widthAndHeight;
				width = widthAndHeight * imageWidth / imageHeight;
			} else {
				width = widthAndHeight;
				height = widthAndHeight * imageHeight / imageWidth;
			}
		}
		bitmap = loader.getZoomRotateBitmap(bitmap, width, height);
		// Quality starts at 110 so the first pass, after one step, compresses at 100. Each further
		// pass drops by 10 while the output is over maxKB, and the loop stops at 10 even if still
		// too large, so the result can exceed maxKB.
		int quality = 110;
		int qualityStep = 10;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		do {
			baos.reset();
			if (quality > qualityStep) {
				quality -= qualityStep;
			}
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
		} while (baos.toByteArray().length / 1024.0 > MAX_IMAGE_SIZE && quality > qualityStep);

		return baos.toByteArray();
	}
}
