/*
 * A LinearLayout that shows entries of a text list in its first child TextView. With two or more
 * entries, it posts scrollRunnable on a ScrollHandler after duration milliseconds. The handler and
 * runnables are built per instance and can reach this view's list, index and height fields.
 */
package com.albetra.feimaor.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.albetra.feimaor.R;

import java.util.List;

public class ScrollTextView extends LinearLayout{
	
	TextView textView;
	
	int duration = 500;
	
	int currentIndex = 0;
	
	List texts;
	
	int textHeight ;

	public ScrollTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.scrollText);
		// Index 0 of the scrollText styleable overrides the 500 ms default.
		duration = array.getInteger(0, 500);
		array.recycle();
	}

	Handler handler = new ScrollHandler(this);
	
	Runnable scrollRunnable = new ScrollRunnable(this);
	
	Runnable switchRunnable =  new SwitchRunnable(this);

	/**
	 * onFinishInflate must already have run, and the list needs at least one entry. A single entry
	 * is shown directly and nothing is posted.
	 */
	public void setTextArray(List texts){
		this.texts = texts;
		if(this.texts.size()<2){
			textView.setText((CharSequence)this.texts.get(0));
		}else{
			handler.postDelayed(scrollRunnable, duration);
		}
	}
	
	public void setDuration(int duration){
		this.duration = duration;
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		this.textView = (TextView)this.getChildAt(0);
		
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		//获得当前显示的TextView高度
		this.textHeight = this.textView.getHeight();
	}
	
}
