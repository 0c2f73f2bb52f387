/*
 * Pager adapter whose pages are NetPhotoViews built by the subclass's getItem, one for each entry
 * in the path list. Each page is added to the container when it is created and is released and
 * removed when it is destroyed.
 */
package com.albetra.view.posterview;

import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public abstract class PhotoStatePagerAdapter extends PagerAdapter {
	private ArrayList<NetPhotoView> mNetPhotoViews = new ArrayList<NetPhotoView>();
	private NetPhotoView mCurrentPrimaryItem = null;
	private ArrayList<String> path = new ArrayList<String>();

	public PhotoStatePagerAdapter(ArrayList<String> path) {
		this.path = path;
	}

	@Override
	public int getCount() {
		return path.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// The page view itself serves as the page key returned by instantiateItem.
		return (((NetPhotoView) object) == view);
	}

	public abstract NetPhotoView getItem(int position);

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		Log.e("instantiateItem", position+"");
		if (mNetPhotoViews.size() > position) {
			NetPhotoView netPhotoView = mNetPhotoViews.get(position);
			if (netPhotoView != null) {
				return netPhotoView;
			}
		}

		NetPhotoView photoView = getItem(position);
		container.addView(photoView);
		return photoView;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		Log.e("destroyItem", position+"");
		NetPhotoView photoView = ((NetPhotoView) object);
		// Called directly so the page cancels its image request and recycles its bitmaps before it
		// is removed. The page does this only while a request is bound, and then clears that
		// request.
		photoView.onDetachedFromWindow();
		photoView.destroyDrawingCache();
		container.removeView((NetPhotoView) object);

	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		NetPhotoView photoView = (NetPhotoView) object;
		mCurrentPrimaryItem = photoView;
	}

}
