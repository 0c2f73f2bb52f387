/*
 * A text ticker: child 0 (an ImageView) and child 1 (a TextView) slide in from below, stay for 3
 * s, then start sliding away while the next string is queued. setTextArray shows the only string
 * statically when there is one, or starts the cycle by posting show after mDuration. show and
 * dismiss re-post each other through mHandler and share mIndex, which wraps modulo the list size.
 * mTextHeight, refreshed on each layout, sets the slide distance.
 */
package com.albetra.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.albetra.R;

import java.util.List;

/**
 * @description 文字轮播布局，依次滚动显示或隐藏文字列表中的内容
 *
 */
public class ScrollLayout extends LinearLayout {

	private int mTextHeight;
	private TextView mTextView;
	private ImageView image;
	private int mDuration = 500;
	private List<String> mTextArray;
	private int mIndex = 0;

	public ScrollLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Reads the attribute at index 0 of the scrollText styleable as the slide duration,
		// defaulting to 500 ms.
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.scrollText);
		mDuration = typedArray.getInteger(0, 500);
		typedArray.recycle();
	}

	public List<String> getTextArray() {
		return mTextArray;
	}

	public void setTextArray(List<String> textArray) {
		mTextArray = textArray;
		// The list must hold at least one string, and the view must be inflated from XML first so
		// that image and mTextView are set.
		if(mTextArray.size()<2){
			image.setVisibility(View.VISIBLE);
			mTextView.setText(mTextArray.get(0));
		}else{
			mHandler.postDelayed(show, mDuration);
		}
	}

	public int getDuration() {
		return mDuration;
	}

	public void setDuration(int duration) {
		mDuration = duration;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		image = (ImageView)getChildAt(0);
		mTextView = (TextView) getChildAt(1);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// Captured on every layout so the slide distance follows the text's current height.
		mTextHeight = mTextView.getHeight();
	}

	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.arg1) {
			case 1:
				animationOpen();
				break;
			case 2:
				animationClose();
				break;
			}
		};
	};

	protected void animationOpen() {
		post(show);
	}

	protected void animationClose() {
		post(dismiss);
	};

	Runnable show = new Runnable() {
		public void run() {
			TranslateAnimation showAction = new TranslateAnimation(0, 0,
					mTextHeight, 0);
			showAction.setDuration(mDuration);
			showAction.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					// Example with three strings: mIndex 3 wraps to 0, the first string is shown
					// and mIndex becomes 1.
					mIndex = mIndex % mTextArray.size();
					mTextView.setText(mTextArray.get(mIndex));
					mTextView.setVisibility(View.VISIBLE);
					image.setVisibility(View.VISIBLE);
					mIndex++;
				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// The string stays in place for 3000 ms before dismiss runs.
					mHandler.postDelayed(dismiss, 3000);
				}
			});
			startAnimation(showAction);
		}
	};

	Runnable dismiss = new Runnable() {
		public void run() {
			// Slides the whole layout from one text height below to one text height above over
			// 3000 ms.
			TranslateAnimation hiddenAction = new TranslateAnimation(0, 0, mTextHeight,
					-mTextHeight);
			hiddenAction.setDuration(3000);
			hiddenAction.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
					// The next show is queued mDuration after hiding begins; startAnimation then
					// replaces this slide, so with the default 500 ms the next string appears half
					// a second after the text is hidden.
					mHandler.postDelayed(show, mDuration);
					mTextView.setVisibility(View.INVISIBLE);
					image.setVisibility(View.INVISIBLE);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {

				}
			});
			startAnimation(hiddenAction);
		}
	};
	
}
