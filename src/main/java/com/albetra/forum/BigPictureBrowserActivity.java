/*
 * Shows a swipeable full-screen gallery of the image sources passed in as the "picturePath" list,
 * opening on "picIndex" and showing an "n/total" counter above the pager. Each page is inflated on
 * demand and tagged with its position. An image request tagged "imageRequest:<position>" is queued
 * for that page, and its callbacks look the page up again by that tag to toggle the progress bar
 * and set the bitmap. Tapping any image closes the screen through the application's exit method.
 * The request queue belongs to this activity: it is created in onCreate and stopped in onDestroy.
 */
package com.albetra.forum;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.Mobi.fmutils.FMutils;
import com.android.Mobi.fmutils.FMutilsError;
import com.android.Mobi.fmutils.Listener;
import com.android.Mobi.fmutils.RequestQueue;
import com.android.Mobi.fmutils.request.ImageRequest;
import com.albetra.FmTmApplication;
import com.albetra.R;
import com.albetra.view.HackyViewPager;

import java.util.ArrayList;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class BigPictureBrowserActivity extends Activity {
    
	private TextView indicator;
	private HackyViewPager viewPager;
	
	/**
	 * Ordered image sources, one page each; every page request is built from the entry at its
	 * position.
	 */
	private ArrayList<String> picturePath;
	/**
	 * Set only in onCreate, so it keeps the first page shown; onPageSelected updates the counter
	 * but not this field, and onSaveInstanceState saves this value.
	 */
	private int picIndex;
	
    private RequestQueue mQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_big_photo_browser);
        
    	FmTmApplication.getInstance().addActivity(this);
        
        mQueue = FMutils.newRequestQueue(this);
        
        // Saved state takes precedence over the intent extras, so a recreated activity rebuilds
        // the same list and start index.
        if(savedInstanceState != null){
        	picturePath = savedInstanceState.getStringArrayList("picturePath");
        	picIndex = savedInstanceState.getInt("picIndex");
        }else{
        	Bundle bundle = getIntent().getExtras();
        	picturePath = bundle.getStringArrayList("picturePath");
        	picIndex = bundle.getInt("picIndex");
        }
        
        indicator = (TextView) findViewById(R.id.tv_indicator);
        viewPager = (HackyViewPager) findViewById(R.id.hacky_pager);
        
        viewPager.setAdapter(new SamplePagerAdapter());
        // The adapter must be set first, because the pager can only move to an item the adapter
        // counts.
        viewPager.setCurrentItem(picIndex);
        // For picIndex 0 and five paths the counter reads "1/5"; the page index is zero-based and
        // the counter is one-based.
        indicator.setText((picIndex + 1) + "/" + picturePath.size());
        
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){

			@Override
			public void onPageScrollStateChanged(int state) {
				
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				
			}

			@Override
			public void onPageSelected(int position) {
				indicator.setText((position + 1) + "/" + picturePath.size());
			}
        	
        });
    }
    
	@Override
	public void onSaveInstanceState(Bundle outState){
		outState.putStringArrayList("picturePath", picturePath);
		outState.putInt("picIndex", picIndex);
		super.onSaveInstanceState(outState);
	}
    
    @Override
	protected void onDestroy() {
    	// The queue was created for this activity in onCreate, so it is stopped before the
    	// activity goes away.
    	mQueue.stop();
		super.onDestroy();
	}
    
    class SamplePagerAdapter extends PagerAdapter {
		
        @Override
        public int getCount() {
            return picturePath.size();
        }

        @Override
        public View instantiateItem(final ViewGroup container, final int position) {
        	// Inflated without a parent; it is attached to the container, with match-parent size,
        	// just before it is returned.
        	View view = View.inflate(container.getContext(), R.layout.item_big_pic, null);
        	final PhotoView photoView = (PhotoView) view.findViewById(R.id.pv);
        	
        	photoView.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener(){

				@Override
				public void onViewTap(View view, float x, float y) {
					FmTmApplication.getInstance().exit(BigPictureBrowserActivity.this);
				}
        	});

        	ImageRequest imageRequest = new ImageRequest(picturePath.get(position),
        			new Listener<Bitmap>() {
                        @Override
                        public void onPreExecute() {
                            super.onPreExecute();
                            ProgressBar progressBar = (ProgressBar) viewPager.findViewWithTag(position).findViewById(R.id.pg);
                            progressBar.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onSuccess(Bitmap response) {
                        	// The page is looked up by tag instead of through a captured
                        	// reference. It is null once destroyItem has removed the page, and
                        	// then the loaded bitmap is dropped.
                        	View view = viewPager.findViewWithTag(position);
                        	if (view == null) {
                        		return;
                        	}
                            PhotoView photoView = (PhotoView) view.findViewById(R.id.pv);
                            ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.pg);
                            progressBar.setVisibility(View.GONE);
                            photoView.setImageBitmap(response);
                        }

                        @Override
                        public void onError(FMutilsError error) {
                            super.onError(error);
                            View view = viewPager.findViewWithTag(position);
                            if (view != null) {
                                view.findViewById(R.id.pg).setVisibility(View.GONE);
                            }
                            // Each image request has its own tag, so only this page's load is cancelled.
                            mQueue.cancelAll("imageRequest:" + position);
                        }
                    }, 0,0, Bitmap.Config.RGB_565);
            // The same tag that onError passes to cancelAll, so each request can be matched to its
            // page position.
            imageRequest.setTag("imageRequest:" + position);
            imageRequest.setForceUpdate(true);
            mQueue.add(imageRequest);
            
            // The boxed position is the tag that findViewWithTag(position) matches in the request
            // callbacks.
            view.setTag(position);
            container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            return view;
        }

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view itself as the key, so identity comparison is
			// enough.
			return view == object;
		}
	}
}
