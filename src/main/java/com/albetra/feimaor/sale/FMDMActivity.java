/*
 * Shows the document named by the intent's "path" extra either in a page view or in a list where
 * each row stands for two pages, both sized to the screen in the current orientation. onCreate
 * reads the "settings" preferences to decide which of the two views shows and whether a
 * full-screen guide image is laid over the layout. A tap on a list row keeps its x position from
 * onTouch, and onItemClick then maps row and half to a page index, drops the list adapter and
 * switches to the pager. onDestroy frees the adapters and bitmaps and stores firstEnter as false.
 */
package com.albetra.feimaor.sale;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.albetra.feimaor.FeimaorApplication;
import com.albetra.feimaor.R;
import com.albetra.feimaor.util.BitmapUtil;
import com.albetra.feimaor.view.DMControler;
import com.albetra.feimaor.view.HackyViewPager;

public class FMDMActivity extends Activity  implements OnTouchListener,OnItemClickListener{
	
	/**
	 * These start from the display metrics as reported; in landscape onCreate swaps them, so
	 * screenWidth takes heightPixels and screenHeight takes widthPixels.
	 */
	int screenWidth = FeimaorApplication.getInstance().getUtil().getDisplayMetrics().widthPixels;
	int screenHeight = FeimaorApplication.getInstance().getUtil().getDisplayMetrics().heightPixels;
	float density = FeimaorApplication.getInstance().getUtil().getDisplayMetrics().density;
	HackyViewPager pager;
	private DocumentPagerAdapter pagerAdapter;
	DMControler toolBar;
	ListView list;
	DocumentListAdapter listAdapter;
	int currentIndex = 0;
	String path;
	/**
	 * X position of the latest touch on the list, written by onTouch and read by onItemClick to
	 * pick the left or right page of a row.
	 */
	private float touchX;
	Bitmap guideBitmap;
	/**
	 * Orientation when created; it picks the dimension swap and which guide drawable is decoded.
	 */
	int orientation;
	private boolean firstEnter;

	/**
	 * Drops the reference without recycling it, so onDestroy then skips recycling that bitmap.
	 */
	static void clearGuideBitmap(FMDMActivity activity) {
		activity.guideBitmap = null;
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dm);
        FeimaorApplication.getInstance().addActivity(this);
		Intent intent = this.getIntent();
		orientation = this.getResources().getConfiguration().orientation;
		if(orientation==Configuration.ORIENTATION_LANDSCAPE){
			screenHeight = FeimaorApplication.getInstance().getUtil().getDisplayMetrics().widthPixels;
			screenWidth = FeimaorApplication.getInstance().getUtil().getDisplayMetrics().heightPixels;
		}else if(orientation==Configuration.ORIENTATION_PORTRAIT){
			screenWidth = FeimaorApplication.getInstance().getUtil().getDisplayMetrics().widthPixels;
			screenHeight = FeimaorApplication.getInstance().getUtil().getDisplayMetrics().heightPixels;
		}
    	RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.main);
    	RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(screenWidth, screenHeight);
    	mainLayout.setLayoutParams(params);
    	// The cached background is fetched at screenWidth; onDestroy recycles it by the same
    	// resource id.
    	mainLayout.setBackgroundDrawable(new BitmapDrawable(FeimaorApplication.getInstance().getCacheManager().getBitmap(R.drawable.bg_dmlist, screenWidth)));
		
		path = intent.getStringExtra("path");
		toolBar = (DMControler) findViewById(R.id.toolBar);
		pager = (HackyViewPager) findViewById(R.id.page);
		pager.setOffscreenPageLimit(0);
		list = (ListView) findViewById(R.id.list);
		list.setOnTouchListener(this);
		list.setOnItemClickListener(this);
		toolBar.setTag("visible");
		toolBar.postTitle(path);
		SharedPreferences sp = getSharedPreferences("settings", Context.MODE_PRIVATE);
		// Defaults to false; while true, the view visibility is left as the layout sets it, and
		// the thumbnail index and showState are reset in storage instead.
		firstEnter = sp.getBoolean("firstEnter", false);
		boolean showPDF = sp.getBoolean("showPDF", true);
		boolean showState = sp.getBoolean("showState", true);
		if(firstEnter){
			SharedPreferences.Editor editor = sp.edit();
			editor.putInt("dmThumbnailIndex", 0);
			editor.putBoolean("showState", true);
			editor.commit();
		}else{
			if(showState){
				if(listAdapter!=null){
					listAdapter.release();
					listAdapter = null;
				}
				list.setVisibility(View.GONE);
				pager.setVisibility(View.VISIBLE);
			}else{
				if(listAdapter==null){
					listAdapter = new DocumentListAdapter(this, path);
					list.setAdapter(listAdapter);
				}
				list.setVisibility(View.VISIBLE);
				pager.setVisibility(View.GONE);
			}
		}
		// The guide overlay is added last, so it sits above the other children of mainLayout and
		// covers the full screen.
		if(showPDF){
			ImageView iv = new ImageView(this);
			// Only landscape and portrait pick a drawable; an older guide bitmap is recycled
			// before a new one is decoded.
			if(guideBitmap==null){
				if(orientation==Configuration.ORIENTATION_LANDSCAPE){
					guideBitmap = BitmapUtil.decodeBitmap(R.drawable.posters_landspace_guide);
				}else if(orientation==Configuration.ORIENTATION_PORTRAIT){
					guideBitmap = BitmapUtil.decodeBitmap(R.drawable.posters_guide);
				}
			}else{
				if(!guideBitmap.isRecycled()) guideBitmap.recycle();
				if(orientation==Configuration.ORIENTATION_LANDSCAPE){
					guideBitmap = BitmapUtil.decodeBitmap(R.drawable.posters_landspace_guide);
				}else if(orientation==Configuration.ORIENTATION_PORTRAIT){
					guideBitmap = BitmapUtil.decodeBitmap(R.drawable.posters_guide);
				}
			}
			iv.setBackgroundDrawable(new BitmapDrawable(guideBitmap));
			iv.setOnTouchListener(new GuideTouchListener(this));
			LayoutParams lp = new LayoutParams(screenWidth, screenHeight);
			mainLayout.addView(iv, lp);
		}
		
		toolBar.setOnPageChangeListener(new ToolBarPageListener(this));
		// The pager adapter is made only once per activity and is released in onDestroy.
		if (pagerAdapter == null) {
		    pagerAdapter = new DocumentPagerAdapter(this, path);
		    pager.setAdapter(pagerAdapter);
		}
		pager.setOnPageChangeListener(new PagerPageListener(this));
		
	}

	// Bubble sort of the first count names in ascending order
	static void sortAscending(String[] names, int count) {
		// Each pass moves the largest remaining name to index count-pass-1, so the inner loop
		// shrinks; count 0 or 1 does nothing. Only a strict less-than swaps, so equal names keep
		// their order. Example with ["b","a","c"] and count 3: pass 0 swaps indexes 0 and 1,
		// giving ["a","b","c"], and pass 1 swaps nothing.
		for (int pass = 0; pass < count - 1; pass++) {
			for (int idx = 0; idx < count - pass - 1; idx++) {
				if (names[idx + 1].compareTo(names[idx]) < 0) {
					String tmp = names[idx + 1];
					names[idx + 1] = names[idx];
					names[idx] = tmp;
				}
			}
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		touchX = event.getX();
		// Returning false leaves the event to the list, so its item click still fires after touchX
		// is stored.
		return false;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		int toItem = 0;
		// A touch on the left half picks the even page and the right half the odd one; with
		// screenWidth 720, row 3 touched at x 400 goes to page 7, and at x 100 to page 6.
		if(touchX<=screenWidth/2){
			toItem = position * 2;
		}else{ 
			toItem = position * 2 + 1;
		}
		if(listAdapter!=null){
			listAdapter.release();
			listAdapter = null;
		}
		toolBar.toggleStateBar();
		pager.setVisibility(View.VISIBLE);
		list.setVisibility(View.GONE);
		// false jumps straight to the page without a scroll animation.
		pager.setCurrentItem(toItem, false);
	}
	
    @Override
    public void onResume() {
		super.onResume();
	}
    
	@Override
	public void onDestroy() {
		super.onDestroy();
		FeimaorApplication.getInstance().getCacheManager().recycleBitmap(R.drawable.bg_dmlist);
		if(listAdapter!=null){
			listAdapter.release();
			listAdapter = null;
		}
		if(pagerAdapter!=null){
			pagerAdapter.release();
			pagerAdapter = null;
		}
		// guideBitmap is set to null only when it was not already recycled.
		if(guideBitmap!=null){
			if(!guideBitmap.isRecycled()){
				guideBitmap.recycle();
				guideBitmap = null;
			}
		}
		SharedPreferences sp = getSharedPreferences("settings", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		// Written on every destroy, so the next onCreate reads firstEnter as false.
		editor.putBoolean("firstEnter", false);
		editor.commit();
	}

	/**
	 * Removes the activity from the application's list, the partner of the addActivity call in
	 * onCreate.
	 */
	static void removeFromApplication(FMDMActivity activity) {
		FeimaorApplication.getInstance().removeActivity(activity);
	}
	
}
