package com.android.Mobi.fmutils.toolbox;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Decodes bitmaps from resources or files and caches them under the resource id as a string
 * (rounded ones under id_circle_base) or under the file path. With a cache set, every load goes
 * through isCached and so must run on the main thread.
 */
public class BitmapLoader {
	private Resources res;
	private BitmapCahe mCache;
	
	public BitmapLoader(Resources res, BitmapCahe cache){
		this.res = res;
		this.mCache = cache;
	}
	
	/**
	 * 加载圆角头像
	 * @param resId
	 * @param base
	 * @return
	 */
	public Bitmap loadCircle(int resId, float base){
		Bitmap bitmap = null;
		String cacheKey = null;
		// The rounded picture has its own key, apart from loadBitmap's plain one.
		cacheKey = resId + "_circle_" + base;
		if(isCached(cacheKey)){
			bitmap = mCache.getBitmapformCache(cacheKey);
		}else{
			Bitmap other = creBitmap(toBytes(resId, res), 0, 0);
			// Corner radius is the shorter side times base; base 0.5 on a 100x100 image gives
			// radius 50, a full circle.
			bitmap = getRoundedCircle(other, base);
			mCache.putBitmaptoCache(cacheKey, bitmap);
		}
		return bitmap;
	}
	
	
	/**
	 * 从资源加载图片
	 * @param resId
	 * @return
	 */
	public Bitmap loadBitmap(int resId){
		Bitmap bitmap = null;
		String cacheKey = null;
		cacheKey = String.valueOf(resId);
		if(isCached(cacheKey)){
			bitmap = mCache.getBitmapformCache(cacheKey);
		}else{
			// With no Resources this returns null; only non-null bitmaps are cached, so a failed
			// load is retried on the next call.
			if(res != null){
				bitmap = creBitmap(toBytes(resId, res), 0, 0);
				if(bitmap != null)
					mCache.putBitmaptoCache(cacheKey, bitmap);
			}
		}
		return bitmap;
	} 
	/**
	 * 从文件路径加载图片
	 * @param path
	 * @return
	 */
	public Bitmap loadBitmap(String path){
		Bitmap bitmap = null;
		if(isCached(path)){
			bitmap = mCache.getBitmapformCache(path);
		}else{
			try {
				// A missing or unreadable file returns null; toBytes closes the stream.
				bitmap = creBitmap(toBytes(new FileInputStream(new File(path))), 0, 0);
				if(bitmap != null)
					mCache.putBitmaptoCache(path, bitmap);
			} catch (Exception e) {
				bitmap = null;
			}
		}
		return bitmap;
	}
	
	/**
	 * use bytes to create Bitmap
	 * @param data
	 * @param reqWidth
	 * @param reqHeight
	 * @return
	 */
	private Bitmap creBitmap(byte[] data, int reqWidth, int reqHeight){
		Bitmap bitmap = null;
		if(data != null){
			// 0, 0 decodes at full size; an OutOfMemoryError leaves the result null.
			if(reqWidth == 0 && reqHeight == 0)
				try{
					bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
				}catch(OutOfMemoryError e){}
			else
				try{
					final BitmapFactory.Options options = new BitmapFactory.Options();
					options.inPreferredConfig = Bitmap.Config.ARGB_8888;
					options.inPurgeable = true;
		            options.inInputShareable = true; 
		            //Calculate inSampleSize
		            BitmapFactory.decodeByteArray(data, 0, data.length, options);
					int inSampleSize = 1;
					// Calculate ratios of height and width to requested height and width  
					if(reqWidth != 0 || reqHeight == 0)
					{
						if(reqWidth == 0 && reqHeight != 0)
							inSampleSize = calculateInSampleSize(options.outHeight, reqHeight);
						else if(reqWidth != 0 && reqHeight == 0)
							inSampleSize = calculateInSampleSize(options.outWidth, reqWidth);
						else
						{
							// Uses the smaller of the two ratios so neither side falls below the
							// request; e.g. 4000x3000 requested as 1000x1000 gives 4 and 3, so 3
							// is used.
							if(calculateInSampleSize(options.outWidth, reqWidth) > calculateInSampleSize(options.outHeight, reqHeight))  
								inSampleSize = calculateInSampleSize(options.outHeight, reqHeight);   
							else
								inSampleSize = calculateInSampleSize(options.outWidth, reqWidth);
						}
					}
					options.inSampleSize = inSampleSize;
		            options.inScaled = false;  
		            options.inJustDecodeBounds = false;  
			        bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
				}catch(OutOfMemoryError e){}
		}
		return bitmap;
	}
	
	private static int calculateInSampleSize(int imageWidth, int reqWidth){
		// Ratio rounded to nearest; e.g. 2500 for 1000 gives 2.5, which rounds to 3. An image no
		// larger than the request gives 1.
		return imageWidth > reqWidth?Math.round((float) imageWidth / (float) reqWidth):1;
	}

	// Utilities
    /**
     * Fetches the content of an InputStream into a byte array.
     *
     * @param is Input stream, will be closed
     * @throws IOException in case of I/O error
     */
    private static byte[] toBytes(InputStream is) throws IOException {
    	byte[] res = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {  	
        	// Zero bytes copied, from an empty stream or an OutOfMemoryError during the copy,
        	// gives null; the stream is closed either way.
        	if(copy(is, baos) != 0)
        		res = baos.toByteArray();
        } catch (OutOfMemoryError e){
        } finally {
        	is.close();
        }
        return res;
    }
    private static byte[] toBytes(int resId, Resources res){
    	Bitmap bitmap = null;  
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] res_bytes = null;
        try {    
			// decodeResource returns null for a non-bitmap resource; the resulting exception is
			// caught and null returned. Re-encoding as PNG keeps alpha.
			bitmap = BitmapFactory.decodeResource(res, resId);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
			res_bytes = baos.toByteArray();
        } catch (Exception e) {
        }
		return res_bytes;
    }
    private static int copy(InputStream input, OutputStream output) throws IOException{  
        int count = 0;
        try{  
        	long c = copyLarge(input, output);  
            // Counts beyond Integer.MAX_VALUE become -1, which toBytes treats as non-empty.
            if(c > Integer.MAX_VALUE && c != 0)
                count = -1;
            else
                count = (int)c;
        } catch (OutOfMemoryError e){
            count = 0;
            System.gc();
        }
        return count;
    }
    private static long copyLarge(InputStream input, OutputStream output) throws IOException
    {  
    	byte[] buffer = null;
    	long count = 0L;
        try{  
            buffer = new byte[4096]; // Large enough and should not be much bigger  
            // Copies in 4 KB chunks until read returns -1.
            for(int n = input.read(buffer); -1 != n; n = input.read(buffer)){  
                output.write(buffer, 0, n);  
                count += n;  
            } 
        } catch (OutOfMemoryError e){  
            System.gc();  
            // An OutOfMemoryError reports 0 bytes, so callers treat the copy as empty.
            count = 0L;
        }
        return count;  
    } 
	/**
	 * 头像圆角处理
	 * @param bitmap 图片
	 * @param base 圆角角度基数
	 * @return
	 */
	public Bitmap getRoundedCircle(Bitmap bitmap, float base) {
		 Bitmap ret_bitmap = null;
		 if(bitmap != null){
			 try{
				 Bitmap icon_circle_bitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
						 Bitmap.Config.ARGB_8888);
				 int roundPx;
				 // roundPx is the shorter side.
				 if(icon_circle_bitmap.getWidth()>icon_circle_bitmap.getHeight()){
					 roundPx = icon_circle_bitmap.getHeight();
				 }else{
					 roundPx = icon_circle_bitmap.getWidth();
				 }
				 Canvas canvas = new Canvas(icon_circle_bitmap);		 
				 final int color = 0xFFFFFFFF;
				 final Paint paint = new Paint();
				 final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
				 final RectF rectF = new RectF(rect);
				 paint.setAntiAlias(true);		 
				 // Clear to transparent, draw the white rounded-rect mask, then SRC_IN keeps image
				 // pixels only where the mask is opaque; the mask must be drawn before the
				 // xfermode is set.
				 canvas.drawARGB(0, 0, 0, 0);
				 paint.setColor(color);
				 canvas.drawRoundRect(rectF, roundPx*base, roundPx*base, paint);
				 paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
				 canvas.drawBitmap(bitmap, rect, rect, paint);
				 ret_bitmap = icon_circle_bitmap;
			 }catch(OutOfMemoryError e){
				 System.gc();
			 }
		 }
		 return ret_bitmap;
	}

	public Bitmap getZoomRotateBitmap(Bitmap bmpOrg, int w, int h) {
		Bitmap resizedBitmap = null;
		try {
			int width = bmpOrg.getWidth();
			int height = bmpOrg.getHeight();
			int newWidth = w;
			int newheight = h;
			// Independent scale factors, so aspect ratio is not kept; e.g. 200x100 to 50x50 gives
			// 0.25 and 0.5. bmpOrg must be non-null, since only OutOfMemoryError is caught.
			float sw = ((float) newWidth) / width;
			float sh = ((float) newheight) / height;
			Matrix matrix = new Matrix();
			matrix.postScale(sw, sh);
			matrix.postRotate(0);
			resizedBitmap = Bitmap.createBitmap(bmpOrg, 0, 0, width, height,
					matrix, true);
		} catch (OutOfMemoryError e) {
			System.gc();
		}
		return resizedBitmap;
	}
	private void throwIfNotOnMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("BitmapLoader must be invoked from the main thread.");
        }
    }
	public boolean isCached(String cacheKey) {

        boolean isInCache = false;
        if (mCache != null) { // mCache could be null when creating BitmapLoader
            // With a cache set, calling off the main thread throws IllegalStateException.
            throwIfNotOnMainThread();
            isInCache = (mCache.getBitmapformCache(cacheKey) != null);
        }

        return isInCache;
    }

	/**
	 * Keys are a resource id as a decimal string, id_circle_base for a rounded one, or a file path.
	 */
	public interface BitmapCahe{
		public Bitmap getBitmapformCache(String key);
		public void putBitmaptoCache(String key, Bitmap bitmap);
	}

}
