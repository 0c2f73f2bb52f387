/*
 * Fetches an image through a URLConnection and decodes it as a Bitmap or a Drawable. Connection
 * errors are swallowed, and both decoders return null for a malformed URL, a failed connection or
 * data that cannot be decoded.
 */
package com.evnotec.yqbsdk.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class ImageUtil {

	/**
	 * Throws only for bad URL syntax; any IOException while connecting or opening the stream makes
	 * it return null.
	 */
	protected static InputStream GetImageByUrl(String address) throws MalformedURLException {  
		URL url = new URL(address);
		InputStream is = null;
		try {
			URLConnection connection = url.openConnection();
			// Only the connect timeout is set, 2000 ms; no read timeout is configured here.
			connection.setConnectTimeout(2000);
			is = connection.getInputStream();
		} catch (IOException e) {
		}
		return is;
		}
	
	public static Bitmap GetBitmapByUrl(String url) {  
		InputStream inputStream = null;
		Bitmap bitmap = null;
		try {
			inputStream = GetImageByUrl(url);
			if (inputStream == null) {
				return null;
			}
			bitmap = BitmapFactory.decodeStream(inputStream);
		} catch (MalformedURLException e) {
		} finally {
			// The stream is closed whether or not decoding produced a Bitmap; close errors are
			// ignored.
			if(inputStream != null)
				try {
					inputStream.close();
				} catch (IOException e) {
				}
		}  
		
		
		return bitmap;
	}
	
	protected static Drawable GetDrawableByUrl(String url) {
		InputStream inputStream = null;
		Drawable drawable = null;
		try {
			inputStream = GetImageByUrl(url);
			if (inputStream == null) {
				return null;
			}
			// The second argument is the source name recorded for the Drawable.
			drawable = Drawable.createFromStream(inputStream, "src"); 
		} catch (MalformedURLException e) {
		} finally {
			if(inputStream != null)
				try {
					inputStream.close();
				} catch (IOException e) {
				}
		}
		return drawable;
	}
}
