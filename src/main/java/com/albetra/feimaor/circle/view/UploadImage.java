/*
 * Builds one square image tile and loads a local image file into it. loadImage inflates the tile
 * layout, sizes its container and wires the delete icon, then picks a load path from the file
 * path's suffix. Gif files and other images are decoded on the calling thread, and the inflated
 * view is then sent to the handler with message code 5. Paths ending in "_takePhoto.jpg" are
 * passed to a PhotoLoadThread instead. showProgress and hideProgress use views that loadImage
 * assigns, so they must only be called after it.
 */
package com.albetra.feimaor.circle.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.android.Mobi.fmutils.RequestUrlBuilder;
import com.android.Mobi.fmutils.cache.CacheManager;
import com.android.Mobi.fmutils.image.ResponseCallback;
import com.albetra.feimaor.FeimaorApplication;
import com.albetra.feimaor.R;

import java.io.IOException;

public class UploadImage extends RelativeLayout {

	Bitmap photoBitmap;

	Bitmap decodedBitmap;

	ImageView imageView;

	private ImageView deleteIcon;

	private RelativeLayout progressLayout;

	private RelativeLayout containerLayout;

	private ResponseCallback imageLoader;

	private Context context;

	@SuppressWarnings("deprecation")
	public UploadImage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		// Only this constructor gives the CacheManager the application's image cache; the other
		// two constructors pass null.
		this.imageLoader = new CacheManager(
				RequestUrlBuilder.newRequestQueue(context),
				FeimaorApplication.getInstance().imageCache);
	}

	public UploadImage(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		this.imageLoader = new CacheManager(
				RequestUrlBuilder.newRequestQueue(context), null);
	}

	public UploadImage(Context context) {
		super(context);
		this.context = context;
		this.imageLoader = new CacheManager(
				RequestUrlBuilder.newRequestQueue(context), null);
	}

	/**
	 * <p>加载图片的方法</p>
	 */
	@SuppressLint("NewApi")
	public final void loadImage(Handler handler, String videoUrl, int width, int marginLeft) {
		// The inflated view is not attached to this layout here; it reaches the handler as the
		// message object. Each call replaces the view fields set below.
		View view = View.inflate(context, R.layout.circle_upload_image, null);
		imageView = (ImageView) view.findViewById(R.id.circle_image);
		deleteIcon = (ImageView) view.findViewById(R.id.delete);
		progressLayout = (RelativeLayout) view.findViewById(R.id.progressLayout);
		containerLayout = (RelativeLayout) view.findViewById(R.id.imageContainer);

		// The container is a width-by-width square, offset by marginLeft from both the left and
		// the top.
		LayoutParams lp = new LayoutParams(width,width);
		lp.setMargins(marginLeft, marginLeft, 0, 0);
		containerLayout.setLayoutParams(lp);
		deleteIcon.setOnClickListener(new DeleteClickListener(this, view, handler, videoUrl));

		if(videoUrl.endsWith("_takePhoto.jpg")) {
			photoBitmap = FeimaorApplication.getInstance().getBitmapCache().getFileBitmap(videoUrl);
			new PhotoLoadThread(this, videoUrl, handler, view).start();
		} else {
			if(videoUrl.toLowerCase().endsWith("gif")) {
				decodedBitmap = FeimaorApplication.getInstance().getBitmapCache().getFileBitmap(videoUrl);
				imageView.setImageBitmap(decodedBitmap);
				handler.obtainMessage(5, view).sendToTarget();
			} else {
				try {
					BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(videoUrl, true);
					Rect rect = new Rect();
					// Images no larger than 4096 pixels on either side are decoded whole. Larger
					// ones decode only the region from (100,100) to (2×width, 2×width); for
					// example, width 300 gives a 500×500 region.
					if(decoder.getWidth() <= 4096 && decoder.getHeight() <= 4096) {
						rect.set(0, 0, decoder.getWidth(), decoder.getHeight());
					} else {
						rect.set(100, 100, width * 2, width * 2);
					}
					decodedBitmap = decoder.decodeRegion(rect, null);
					decoder.recycle();
					imageView.setImageBitmap(decodedBitmap);
					handler.obtainMessage(5, view).sendToTarget();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public final void showProgress() {
		deleteIcon.setVisibility(View.GONE);
		progressLayout.setVisibility(View.VISIBLE);
	}

	public final void hideProgress() {
		progressLayout.setVisibility(View.GONE);
	}
}
