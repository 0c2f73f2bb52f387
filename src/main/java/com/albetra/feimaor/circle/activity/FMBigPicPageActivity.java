/*
 * Full-screen picture viewer: it reads a list of image paths and a start position from the intent
 * extras and builds one zoomable ImageView per path, shown in a pager opened at that position.
 * Images are fetched through a request queue owned by this activity and the application's shared
 * image cache. The activity is registered with FeimaorApplication on create and removed on
 * destroy.
 */
package com.albetra.feimaor.circle.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.android.Mobi.fmutils.RequestManager;
import com.android.Mobi.fmutils.RequestUrlBuilder;
import com.android.Mobi.fmutils.cache.CacheManager;
import com.android.Mobi.fmutils.loader.ImageListener;
import com.android.Mobi.fmutils.loader.ResponseCallback;
import com.albetra.feimaor.FeimaorApplication;
import com.albetra.feimaor.R;
import com.albetra.feimaor.view.HackyViewPager;
import com.albetra.feimaor.view.ImageZoomHelper;

import java.util.ArrayList;

/**
 * 查看大图
 * 
 */
public class FMBigPicPageActivity extends Activity {

	private ViewPager picPager;
	private ResponseCallback imageLoader;
	private RequestManager requestQueue;
	/**
	 * Holds the ImageViews in the same order as the paths, one per path.
	 */
	ArrayList loadedViews;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fm_big_pic_pager);
		FeimaorApplication.getInstance().addActivity(this);

		Bundle bundle = getIntent().getExtras();
		// Both extras are read unconditionally: "paths" sets how many pages are built and
		// "position" picks the first page shown.
		ArrayList<String> paths = bundle.getStringArrayList("paths");
		int position = bundle.getInt("position");

		requestQueue = RequestUrlBuilder.newRequestQueue(this);
		imageLoader = new CacheManager(requestQueue,
				FeimaorApplication.getInstance().imageCache);

		loadedViews = new ArrayList();

		for (int i = 0; i < paths.size(); i++) {
			View view = View.inflate(this, R.layout.fm_pic_item_layout, null);
			view.findViewById(R.id.pic_loading);
			ImageView imageView = (ImageView) view.findViewById(R.id.pic);
			ImageListener imageListener = ResponseCallback.getImageListener(imageView,
					0, 0);

			imageLoader.get(paths
					.get(i), imageListener);
			// Each image gets its own zoom helper, and taps on it go to a PicClickListener bound
			// to this activity.
			new ImageZoomHelper(imageView)
					.setOnTapListener(new PicClickListener(this));
			loadedViews.add(imageView);
		}

		picPager = (HackyViewPager) findViewById(R.id.pic_pager);
		picPager.setAdapter(new PicPagerAdapter());
		picPager.setCurrentItem(position);
	}

	@Override
	protected void onDestroy() {
		FeimaorApplication.getInstance().removeActivity(this);
		super.onDestroy();
		// Each opening creates its own queue in onCreate, so that queue is stopped here.
		requestQueue.stop();
	}

}
