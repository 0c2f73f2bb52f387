/*
 * Hosts a landscape page viewer that switches between a HackyViewPager of detail pages and a
 * ListView of thumbnails, both fed from the "path" extra of the launching Intent.
 * onActivityCreated wires things in a fixed order: it clears the shared bitmap cache, sizes the
 * root layout, swaps in a PagerScroller, loads the DMControler, picks pager or list from the
 * "settings" preferences, and may lay a shadow overlay on top. onTouch stores the touch x before
 * onItemClick turns a list row into one of two page indexes. handler and showPdf are public
 * statics, reassigned on each creation.
 */
package com.albetra.feimaor.sale;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.android.Mobi.fmutils.image.ApiRequest;
import com.albetra.feimaor.FeimaorApplication;
import com.albetra.feimaor.R;
import com.albetra.feimaor.view.DMControler;
import com.albetra.feimaor.view.HackyViewPager;

import java.lang.reflect.Field;

public class FMDM_land extends Fragment implements View.OnTouchListener, AdapterView.OnItemClickListener {
	
	boolean enabled = true;
	public String path;
	DMControler controller;
	HackyViewPager viewPager;
	DetailPagerAdapter pagerAdapter;
	ThumbnailListAdapter listAdapter;
	ListView listView;
	private float touchX;
	private boolean firstEnter;
	RelativeLayout touchLayout;
	ApiRequest imageLoader;
	private View rootView;
	/**
	 * These display metrics are read once, when the fragment object is built, and are not
	 * refreshed later.
	 */
	private int screenWidth = FeimaorApplication.getInstance().getAppResources().getDisplayMetrics().widthPixels;
	int screenHeight = FeimaorApplication.getInstance().getAppResources().getDisplayMetrics().heightPixels;
	float screenDensity = FeimaorApplication.getInstance().getAppResources().getDisplayMetrics().density;
	Bitmap bgBitmap;
	ImageView overlayImage;
	int pageIndex;
	public static Handler handler;
	public static boolean showPdf;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		rootView = inflater.inflate(R.layout.fmview_land, container, false);
		return rootView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		
		super.onActivityCreated(savedInstanceState);
		FeimaorApplication.getInstance().bitmapCache.clear();
		imageLoader = FeimaorApplication.getInstance().getImageUtil();
		Intent intent = getActivity().getIntent();
		touchLayout = (RelativeLayout)rootView.findViewById(R.id.layout_touch);
		RootTouchListener rootTouchListener = new RootTouchListener(this);
		touchLayout.setOnTouchListener(rootTouchListener);
		RelativeLayout rootLayout = (RelativeLayout)rootView.findViewById(R.id.layout_rootview);
		// The width is given screenHeight and the height screenWidth, so the root layout takes the
		// two display sizes swapped.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(screenHeight,screenWidth);
		rootLayout.setLayoutParams(params);
		rootLayout.setBackgroundColor(Color.WHITE);
		path = intent.getStringExtra("path");
		FeimaorApplication.getInstance().setCurrentPath(path);
		controller = (DMControler)rootView.findViewById(R.id.dmcontroler);
		viewPager = (HackyViewPager)rootView.findViewById(R.id.viewPager);
		// Install a custom scroller on the pager via reflection
		try {
	        // This overwrites ViewPager's private mScroller field by reflection. If the field is
	        // missing or cannot be set, the exceptions are swallowed and the pager keeps its
	        // default scroller.
	        Field f = ViewPager.class.getDeclaredField("mScroller");
	        f.setAccessible(true);
	        if (viewPager != null) {
	            PagerScroller s = new PagerScroller(viewPager.getContext());
	            f.set(viewPager, s);
	        }
	    } catch (NoSuchFieldException e) {
	    } catch (IllegalArgumentException e) {
	    } catch (IllegalAccessException e) {
	    }
		listView = (ListView)rootView.findViewById(R.id.listView);
		listView.setOnTouchListener(this);
		listView.setOnItemClickListener(this);
		controller.setTag("visible");
		// The controller must be loaded before getCurrentItem is read below.
		controller.load(path, 1);
		viewPager = (HackyViewPager)rootView.findViewById(R.id.viewPager);
		handler = new LandHandlerCallback(this);
		// No adapter is set yet at this point, so the same call is repeated after the adapter is
		// assigned.
		viewPager.setCurrentItem(controller.getCurrentItem());
		
		SharedPreferences prefs = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);
		// Missing keys read as false for firstEnter and as true for showPDF and showState.
		firstEnter = prefs.getBoolean("firstEnter", false);		//是否第一次启动应用
		showPdf = prefs.getBoolean("showPDF", true);		//是否显示遮罩图片“PDF”
		boolean showState = prefs.getBoolean("showState", true);
		
		// On a first entry, only the thumbnail index and showState are reset. Neither view's
		// visibility is touched, so both keep the state the layout gives them.
		if (firstEnter) {
			Editor prefsEditor = prefs.edit();
			prefsEditor.putInt("dmThumbnailIndex", 0);
			prefsEditor.putBoolean("showState", true);
			prefsEditor.commit();
		} else {
			if (showState) {
				// Showing the pager releases the thumbnail adapter so that its resources are not
				// held while the list is hidden.
				if (listAdapter != null) {
					listAdapter.release();
					listAdapter = null;
				}
				
				listView.setVisibility(View.GONE);
				viewPager.setVisibility(View.VISIBLE);
			} else {
				// The list adapter is created at most once while it stays non-null.
				if (listAdapter == null) {
					listAdapter = new ThumbnailListAdapter(this, path);
					listView.setAdapter(listAdapter);
				}
				
				listView.setVisibility(View.VISIBLE);
				viewPager.setVisibility(View.GONE);
			}
			
		}
	
		// The overlay is added last to rootLayout, so it sits above the other children and
		// receives touches first, at the same swapped size as the root.
		if (showPdf) {
			overlayImage = new ImageView(getActivity());
			bgBitmap = imageLoader.decodeResource(R.drawable.icon_dark_shadow);
			BitmapDrawable bgDrawable = new BitmapDrawable(bgBitmap);
			overlayImage.setBackgroundDrawable(bgDrawable);
			OverlayTouchListener overlayTouchListener = new OverlayTouchListener(this);
			overlayImage.setOnTouchListener(overlayTouchListener);
			RelativeLayout.LayoutParams overlayParams = new RelativeLayout.LayoutParams(screenHeight, screenWidth);
			rootLayout.addView(overlayImage, overlayParams);
		}
		PageChangeListener pageListener = new PageChangeListener(this);
		controller.setOnPageChangeListener(pageListener);
		// The guard keeps one pager adapter per fragment instance, so a repeated onActivityCreated
		// reuses it.
		if (pagerAdapter == null) {
			pagerAdapter = new DetailPagerAdapter(this, getChildFragmentManager());
			viewPager.setAdapter(pagerAdapter);
			viewPager.setCurrentItem(controller.getCurrentItem());
		}
		
		ViewPager.OnPageChangeListener vpListener = new PagerPageListener(this);
		viewPager.setOnPageChangeListener(vpListener);
	}
	
	/**
	 * Sorts the first leng entries in place into ascending String.compareTo order using a bubble
	 * sort; for example, {"b","a","c"} becomes {"a","b","c"}. A leng of 0 or 1 makes no passes.
	 */
	static void sortPaths(String[] targetStrings, int leng) {
		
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
	public boolean onTouch(View v, MotionEvent event) {
		
		// This returns false so the ListView still handles the event and fires onItemClick with
		// this x already stored.
		touchX = event.getX();
		return false;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
		// This local shadows the pageIndex field, which stays unchanged. Each row stands for two
		// pages, split at half of screenHeight. For example, with screenHeight 1280, a tap at x
		// 300 on row 3 gives page 6, and a tap at x 900 gives page 7.
		int pageIndex = 0;
		if(touchX <= screenHeight/2){
			pageIndex = position * 2 ;
		}else{
			pageIndex = position * 2 + 1;
		}
		if (listAdapter != null) {
			listAdapter.release();
			listAdapter = null;
		}
		// The controller is reset before the pager is shown and jumps without animation.
		controller.reset();
		viewPager.setVisibility(View.VISIBLE);
		listView.setVisibility(View.GONE);
		viewPager.setCurrentItem(pageIndex, false);
	}
	
	@Override
	public void onDestroy() {
		
		super.onDestroy();
		
		if (listAdapter != null) {
			listAdapter.release();
			listAdapter = null;
		}
		if (pagerAdapter != null) {
			pagerAdapter = null;
		}
		// Clearing firstEnter here means the reset branch in onActivityCreated runs only until the
		// first destroy. commit writes synchronously.
		SharedPreferences prefs = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);
		Editor prefsEditor = prefs.edit();
		prefsEditor.putBoolean("firstEnter", false);
		prefsEditor.commit();
	}
	
	static void finishPage(FMDM_land fragment) {
		
		// The shared bitmap cache is cleared before the hosting activity is finished through the
		// application.
		FeimaorApplication.getInstance().bitmapCache.clear();
		FeimaorApplication.getInstance().finishActivity(fragment.getActivity());
	}
	
}
