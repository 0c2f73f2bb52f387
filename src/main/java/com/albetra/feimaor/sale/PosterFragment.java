/*
 * Displays one poster image in a PhotoView, chosen by index resId from the sorted files of the
 * application's image directory. onCreateView builds the sorted path list, and onActivityCreated
 * sets targetWidth for the current orientation and starts a PosterLoadTask with resId. loadBitmap
 * decodes a file down toward a requested width, reading and filling the application's shared
 * bitmapCache. When memory runs out, it falls back to a static bitmap or a sampled decode.
 */
package com.albetra.feimaor.sale;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.Mobi.fmutils.image.ApiRequest;
import com.albetra.feimaor.FeimaorApplication;
import com.albetra.feimaor.view.PhotoView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PosterFragment extends Fragment {
	
	boolean enabled = true;
	private ApiRequest imageLoader;
	int targetWidth = FeimaorApplication.getInstance().getAppResources().getDisplayMetrics().widthPixels;
	private int densityDpi = FeimaorApplication.getInstance().getAppResources().getDisplayMetrics().densityDpi;
	/**
	 * loadBitmap and loadThumbnail index into this list, so onCreateView must fill it first.
	 */
	private List filePaths = new ArrayList();
	private int resId;
	private PhotoView photoView;
	private PosterLoadTask loadTask;
	PosterCallback callback;
	
	static PosterFragment newInstance(int resId) {
		
		PosterFragment fragment = new PosterFragment();
		Bundle args = new Bundle();
		args.putInt("resId", resId);
		fragment.setArguments(args);
		
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		// Without arguments resId becomes -1.
		resId = getArguments() != null ? getArguments().getInt("resId") : -1;
		imageLoader = FeimaorApplication.getInstance().getImageUtil();
	}
	
	/**
	 * A cached bitmap for the path is returned directly. Otherwise the whole file is read into
	 * memory, decoded once to learn its width, decoded again with a sample size, and then cached.
	 * Only OutOfMemoryError is caught here.
	 */
	public final Bitmap loadBitmap(int bitmapWidth, int idx) {

		Bitmap bitmap = null;
		try {
			String filePath = (String) filePaths.get(idx);
			if (FeimaorApplication.getInstance().bitmapCache.get(filePath) != null) {
				bitmap = FeimaorApplication.getInstance().bitmapCache.getBitmap(filePath);
			} else {
				File file = new File(filePath);
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
				opts.inPurgeable = true;
				opts.inInputShareable = true;
				byte[] data = null;
				try {
					data = readFile(file);
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (data == null) {
					return null;
				}
				// This decode is used only to fill opts.outWidth for the ratio below.
				BitmapFactory.decodeByteArray(data, 0, data.length, opts);
				
				// The sample size is the rounded width ratio. For example, a width of 2000 against
				// a bitmapWidth of 720 gives 2.78, which rounds to 3. Images no wider than
				// bitmapWidth keep a size of 1.
				int radio = 1;
				try {
					if (opts.outWidth > bitmapWidth) {
						float widthRadio =  (float)opts.outWidth / (float)bitmapWidth;
						radio = Math.round(widthRadio);
						if( radio <= 0) {
							radio = 1;
						}
					}
				} catch (Exception e) {
				}
				opts.inSampleSize = radio;
				opts.inScreenDensity = densityDpi;
				opts.inScaled = false;
				opts.inJustDecodeBounds = false;
				decodedBitmap = BitmapFactory.decodeByteArray(data, 0, data.length, opts);
				// The decoded bitmap is stored under its file path, so later calls for the same
				// index skip decoding.
				FeimaorApplication.getInstance().bitmapCache.put((Object)filePath, (Object)decodedBitmap);
				bitmap = decodedBitmap;
			}
			
		} catch (OutOfMemoryError e) {
			// A non-null fallbackBitmap is preferred. Otherwise the image is decoded at twice
			// targetWidth through loadThumbnail, indexed by resId rather than idx.
			if (fallbackBitmap != null) {
				bitmap = fallbackBitmap;
			} else {
				bitmap = loadThumbnail(targetWidth * 2, resId);
			}
		}
		
		return bitmap;
	}
	
	private Bitmap loadThumbnail(int bitmapWidth, int idx) {
		
		Bitmap bitmap = null;
		String filePath = (String) filePaths.get(idx);
		try {
			ApiRequest apiRequest = imageLoader;
			// The height scales the screen height by the same factor as the width. For example, a
			// targetWidth of 720, a bitmapWidth of 1440 and a screen height of 1280 give 2560. Any
			// exception is printed and null is returned.
			int bitmapHeight = (int) (((float) bitmapWidth / (float) targetWidth) * FeimaorApplication.getInstance().getScreenHeight());
			bitmap = ApiRequest.decodeSampledFile(filePath, bitmapWidth, bitmapHeight);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return bitmap;
	}
	
	private static byte[] readFile(File file) throws IOException {
		
		// Reads in 1024-byte chunks until read returns -1, then closes the stream and returns all
		// bytes. If read throws, the stream is not closed here.
		FileInputStream is = new FileInputStream(file);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
        
        do {
        	int leng = is.read(buf);
        	if (leng == -1) {
            	is.close();
            	return bos.toByteArray();
        	}
        	
        	bos.write(buf, 0, leng);
		} while (true);
    }
	
	/**
	 * Sorts the first leng paths in place into ascending String.compareTo order using a bubble
	 * sort; a leng of 0 or 1 makes no passes.
	 */
	private static void sortStrings(String[] targetStrings, int leng) {
		
		for (int i = 0; i < leng - 1; i++) {
			
			for (int j = 0; j < leng - i - 1; j++) {
				
				if (targetStrings[j+1].compareTo(targetStrings[j]) < 0) {
					String tempStr = targetStrings[j+1];
					targetStrings[j+1] = targetStrings[j];
					targetStrings[j] = tempStr;
				}
			}
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		filePaths = new ArrayList();
		String str = FeimaorApplication.getInstance().getImageDirPath();
		File file = new File(str);
		File[] files = file.listFiles();
		// listFiles returns null when the directory is missing or unreadable, so that case becomes
		// an empty list.
		if (files == null) {
			files = new File[0];
		}
		String[] strings = new String[files.length];
		for (int i = 0; i < files.length; i++) {
			strings[i] = files[i].getAbsolutePath();
		}
		// Sorting fixes the order, so resId selects the same file each time the directory is
		// unchanged.
		sortStrings(strings, files.length);
		for (int i = 0; i < files.length; i++) {
			filePaths.add(strings[i]);
		}
		
		photoView = new PhotoView(getActivity());
		photoView.setOnViewTapListener(new PosterTapListener(this));
		
		return photoView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		
		super.onActivityCreated(savedInstanceState);
		int orientation = getResources().getConfiguration().orientation;
		
		// In landscape targetWidth takes heightPixels; in portrait it takes widthPixels. Any other
		// orientation keeps the value from field initialization.
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			targetWidth = FeimaorApplication.getInstance().getAppResources().getDisplayMetrics().heightPixels;
		} else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			targetWidth = FeimaorApplication.getInstance().getAppResources().getDisplayMetrics().widthPixels;
		}
		int resid = resId;
		PhotoView photoview = photoView;
		loadTask = new PosterLoadTask(this, photoView);
		// If execute throws, a fresh task is built and executed once more. A second failure is not
		// caught.
		try {
			
			loadTask.execute(resid);
	        return;
	    }
	    catch (Exception exception) { }
	    
		loadTask = null;
		loadTask = new PosterLoadTask(this, photoView);
		loadTask.execute(resid);
	}
	
	@Override
	public void onDestroy() {
		
		super.onDestroy();
	}
	
	public final void setCallback(PosterCallback posterCallback) {
		
		callback = posterCallback;
	}
	
	
	
	
	
	/**
	 * Both statics are shared by every PosterFragment instance.
	 */
	private static Bitmap fallbackBitmap;
	private static Bitmap decodedBitmap;
	
}
