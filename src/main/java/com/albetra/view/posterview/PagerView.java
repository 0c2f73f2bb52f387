/*
 * Shows a swipeable gallery of network images with a page counter laid over its bottom centre.
 * initialiseData must be called to supply the image URLs, matching thumbnail paths and the request
 * queue. It builds an adapter whose pages are NetPhotoViews, each showing its thumbnail as a
 * placeholder and using its own image loader. Selecting a page rewrites the counter and notifies
 * the page listener. Tapping any page flips one shared flag and reports it to the tap listener.
 */
package com.albetra.view.posterview;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.Mobi.fmutils.RequestQueue;
import com.android.Mobi.fmutils.cache.BitmapImageCache;
import com.android.Mobi.fmutils.cache.SelfImageoader;
import com.android.Mobi.fmutils.toolbox.ImageLoader;

import java.util.ArrayList;

public class PagerView extends RelativeLayout {
	private BasePagerView basePagerView;
	private PhotoStatePagerAdapter adapter;
	private ArrayList<String> urls = new ArrayList<String>();
	private ArrayList<String> thumbnailList = new ArrayList<String>();
	private TextView textView;
	private RequestQueue queue;
	private OnPagerChangeListener listener;
	private OnTapListener mTapListener;
	/**
	 * This single toggle is shared by every page, so a tap on any page flips the same value. It
	 * starts false, so the first tap reports true.
	 */
	private boolean isClick = false;

	public PagerView(Context context) {
		super(context);
		init();
	}

	public PagerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public PagerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public PagerView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init();
	}

	private void init() {
		basePagerView = new BasePagerView(getContext());
		RelativeLayout.LayoutParams baseParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		addView(basePagerView, baseParams);
		RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		textParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		textParams.bottomMargin = 20;
		textParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		textView = new TextView(getContext());
		textView.setBackgroundColor(Color.parseColor("#CC000000"));
		textView.setTextColor(Color.WHITE);
		// The text size is a sixtieth of the screen width in portrait or of the height in
		// landscape; for example, a 1080 px wide portrait screen gives 18. Any other orientation
		// value gives 0. The size is computed only once, here in init.
		textView.setTextSize(getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? getResources().getDisplayMetrics().widthPixels / 60
				: getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? getResources().getDisplayMetrics().heightPixels / 60 : 0);
		addView(textView, textParams);

		basePagerView.setOnPageChangeListener(new BasePagerView.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				Log.e("OMG", "setOnPageChangeListener, position:" + position);
				// The counter is one-based: position 2 with 5 URLs shows 3/5.
				textView.setText("\t" + (position + 1) + "/" + urls.size() + "  ");
				if (listener != null)
					listener.onChange(position);
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});

	}

	public void initialiseData(ArrayList<String> urlList, ArrayList<String> thumbList, final RequestQueue queue) {
		// The lists are kept by reference, not copied, so the counter and the pages read whatever
		// the lists hold later.
		urls = urlList;
		thumbnailList = thumbList;
		this.queue = queue;
		textView.setText("\t1/" + urls.size() + "  ");
		adapter = new PhotoStatePagerAdapter(urls) {
			@Override
			public NetPhotoView getItem(int position) {
				NetPhotoView photoView = new NetPhotoView(getContext());
				// thumbList must have an entry for every URL index, or this get throws.
				photoView.setDefaultImagePath(thumbnailList.get(position));
				// Each page gets its own loader and cache, so pages share only the request queue.
				ImageLoader loader = new SelfImageoader(queue, new BitmapImageCache(1));
				photoView.setImageUrl(urls.get(position), loader);
				Log.e("OMG", "getItem,position;" + position);
				photoView.setOnSingleTapListener(new NetPhotoView.OnSingleTaopListener() {
					@Override
					public void onSingleTap() {
						isClick = !isClick;
						if (mTapListener != null)
							mTapListener.onClick(isClick);
						Log.e("OMG",isClick+"");
					}
				});
				return photoView;
			}
		};

		basePagerView.setAdapter(adapter);
		invalidate();
	}

	public void setCurrentItem(int position) {
		basePagerView.setCurrentItem(position);
	}

	public void setOnPageChangeListener(OnPagerChangeListener listener) {
		this.listener = listener;
	}

	public void setOnTapListener(OnTapListener listener) {
		mTapListener = listener;
	}

	public static interface OnPagerChangeListener {
		public void onChange(int position);
	}

	public static interface OnTapListener {
		public void onClick(boolean isClick);
	}

}
