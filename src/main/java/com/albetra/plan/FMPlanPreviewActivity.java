/*
 * Shows a read-only preview of one shopping plan's goods over a half-transparent black backdrop.
 * onCreate loads the plan's details from the database through FMShoppingPlanManager using the id
 * extra. It fills the list in the inflated plan_list layout with numbered names and sets the
 * planName extra as the title. The list plays plan_list_in on every onResume. A fling anywhere
 * plays plan_list_out and then finishes the activity, while tapping the backdrop hands the
 * activity to the application's exit method, with which onCreate registered it.
 */
package com.albetra.plan;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.albetra.FmTmApplication;
import com.albetra.R;
import com.albetra.entity.FMShoppingPlanDetailEntity;

import java.util.List;

public class FMPlanPreviewActivity extends Activity implements OnClickListener{
	/**
	 * Screen size in pixels from the shared display metrics; the height has the status bar height
	 * from getStatusBarHeight taken off.
	 */
	private int screenWidth = FmTmApplication.getInstance().getFMUtil().getDisplayMetrics().widthPixels;
	private int screenHeight = FmTmApplication.getInstance().getFMUtil().getDisplayMetrics().heightPixels - getStatusBarHeight();
	private float density = FmTmApplication.getInstance().getFMUtil().getDisplayMetrics().density;
	private GestureDetector gestureDetector;
	private float y;
	private int id;
	private List<FMShoppingPlanDetailEntity> data;
	private int size;
	private View listView;
	private RelativeLayout main;
	/**
	 * View ids set in code with setId, so that onClick can tell these views apart.
	 */
	private final int MAIN = 1;
	private final int LAYOUTID = 2;
	
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before content is set, so this call comes before the
		// setContentView at the end of onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		
		FmTmApplication.getInstance().addActivity(this);
		
		Intent intent = getIntent();
		// y arrives as an int extra and is kept as a float. Missing extras default to 0, and id 0
		// is passed to the database query as is.
		y = intent.getIntExtra("y", 0);
		id = intent.getIntExtra("id", 0);
		
		data = FMShoppingPlanManager.getInstance().getDBPlanDetailList(id);
		// size is taken once here and drives every loop below.
		size = data.size();
		
		int height = (int)(230 * density);
		if(size < 5){
			height = LayoutParams.WRAP_CONTENT;
		}
		
		main = new RelativeLayout(this);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		// Alpha 127 out of 255 gives the roughly half-transparent black backdrop.
		main.setBackgroundColor(Color.argb(127, 0, 0, 0));
		main.setLayoutParams(params);
		
		gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener(){
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}
			
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				
				Animation animation = AnimationUtils.loadAnimation(listView.getContext(), R.anim.plan_list_out);
				animation.setAnimationListener(new Animation.AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation animation) {}
					
					@Override
					public void onAnimationRepeat(Animation animation) {}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						finish();
					}
				});
				listView.startAnimation(animation);
				return true;
			}

		});
		
		// Labels are numbered from 1: index i - 1 gets "i." plus the goods name, so the first
		// detail becomes "1." followed by its name.
		final String[] itemNames = new String[size];
		
		for(int i = 1; i <= size; i++){
			itemNames[i - 1] = i + "." + data.get(i - 1).getGoodsName();
		}
		
		// Inflating into main attaches the layout to it, so its list and name views are then found
		// through main.
		getLayoutInflater().inflate(R.layout.plan_list, main);
		listView = main.findViewById(R.id.list);
		
		((TextView)main.findViewById(R.id.name)).setText(getIntent().getStringExtra("planName"));
		
		ListView lv = (ListView)main.findViewById(R.id.items);
		lv.setAdapter(new ArrayAdapter(this,R.layout.item_name, itemNames));

		RelativeLayout rLayout = new RelativeLayout(this);
		RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams((int)(screenWidth - 40 * density), height);
		lParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		
		ScrollView scroll = new ScrollView(this);
		scroll.setVerticalScrollBarEnabled(false);
		scroll.setHorizontalScrollBarEnabled(false);
		scroll.setScrollbarFadingEnabled(true);
		scroll.setFadingEdgeLength(0);
		scroll.setScrollBarStyle(ScrollView.SCROLLBARS_INSIDE_OVERLAY);
		scroll.setFocusable(false);
		RelativeLayout.LayoutParams scrollParams = new RelativeLayout.LayoutParams((int)(screenWidth - 80 * density), LayoutParams.WRAP_CONTENT);
		scrollParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		
		int topMargin = 0;
		if(size > 5){
			if(y + height < screenHeight){
				topMargin = (int)y;
				rLayout.setPadding(0, (int)(30 * density), 0, (int)(20 * density));
			}else{
				topMargin = (int)(y - height - 20 * density);
				rLayout.setPadding(0, (int)(20 * density), 0, (int)(30 * density));
			}
		}else{
			if(y > screenHeight / 2){
				topMargin = (int)(y - size * 36 * density - 70 * density);
				rLayout.setPadding(0, (int)(20 * density), 0, (int)(30 * density));
			}else{
				topMargin = (int)y;
				rLayout.setPadding(0, (int)(30 * density), 0, (int)(20 * density));
			}
		}
		lParams.setMargins(0, topMargin, 0, 0);
		
		rLayout.addView(scroll, scrollParams);
		
		LinearLayout layout = new LinearLayout(this);
		layout.setId(LAYOUTID);
		layout.setOnClickListener(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		scroll.addView(layout, layoutParams);
		
		for(int i = 1; i <= size;  i++){
			TextView view = new TextView(this);
			view.setText(i + "." + data.get(i - 1).getGoodsName());
			view.setTextColor(Color.rgb(60,0,0));
			view.setTextSize(16);
			view.setSingleLine(true);
			view.setMaxLines(1);
			view.setEllipsize(TextUtils.TruncateAt.valueOf("END"));
			view.setGravity(Gravity.CENTER_VERTICAL);
			
			LinearLayout.LayoutParams viewParams = new LinearLayout.LayoutParams((int)(screenWidth - 80 * density), (int)(35 * density));
			layout.addView(view, viewParams);
			
			if(i != size){
				TextView line = new TextView(this);
				LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams((int)(screenWidth - 70 * density), (int)(1 * density));
				line.setBackgroundColor(Color.rgb(192, 192, 192));
				layout.addView(line, lineParams);
			}
		}
		
		// main takes the MAIN id so that taps on the dimmed area reach onClick and exit.
		main.setId(MAIN);
		main.setOnClickListener(this);
		
		setContentView(main);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, including the first one after onCreate, so the list plays its
		// entry animation again whenever the activity returns to the front.
		Animation animation = AnimationUtils.loadAnimation(this, R.anim.plan_list_in);
		findViewById(R.id.list).startAnimation(animation);
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Every touch is fed to the gesture detector before normal dispatch, so flings are seen
		// even over children that consume the events.
		gestureDetector.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case MAIN:
		case LAYOUTID:
			exit();
			break;
		}		
	}
	
	// 通过反射读取系统状态栏高度，失败时返回0
	public int getStatusBarHeight(){
		int statusBarHeight=0;
		try {
			// The field's value is a resource id, read as an object and parsed from its text. Any
			// exception along the way leaves the result at 0, and screenHeight then equals the
			// full display height.
			Class<?> clazz = Class.forName("com.android.internal.R$dimen");
			Object obj = clazz.newInstance();
			int resourceId = Integer.parseInt(clazz.getField("status_bar_height").get(obj).toString());
			statusBarHeight = getResources().getDimensionPixelSize(resourceId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return statusBarHeight;
	}
	
	private void exit() {
		FmTmApplication.getInstance().exit(this);
	}
}
