/*
 * Builds a floating bubble and a hidden bottom bar that holds a close button and a hint label,
 * then animates them. The bubble can grow, shrink or slide to the nearer side edge, the bar slides
 * in or out, and the close button scales. The bubble's on-screen position is kept in the
 * containerParams margins, which setShowLocation writes. Each animation passes its outcome to a
 * listener object that receives this view. Those listener classes can reach the package-visible
 * fields and the static helpers that take the view as a parameter. isPanelShown records whether
 * the bar is up, and a multi-touch gesture uses it to decide whether the bar must be hidden.
 */
package com.albetra.feimaor.view;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.albetra.feimaor.FeimaorApplication;
import com.albetra.feimaor.R;

public class CustomTwinkleView extends RelativeLayout {
	
	float density = FeimaorApplication.getInstance().getAppResources().getDisplayMetrics().density;//屏幕像素比
	int screenWidth = FeimaorApplication.getInstance().getAppResources().getDisplayMetrics().widthPixels;//屏幕宽度
	int screenHeight = FeimaorApplication.getInstance().getAppResources().getDisplayMetrics().heightPixels;//屏幕高度
	/**
	 * Every size converts a dp value to pixels and truncates; at density 2 the icon is 100×73,
	 * since 36.66×2 = 73.32.
	 */
	private int iconWidth = (int) (50*density);
	private int iconHeight = (int) (36.66*density);
	/**
	 * At density 2 the bubble is 200×60, and its half size of 100×30 is the size bubbleImage is
	 * laid out at.
	 */
	int bubbleWidth = (int) (100*density);
	int bubbleHeight = (int) (30*density);
	int halfBubbleWidth = (int) (bubbleWidth/2);
	int halfBubbleHeight = (int)(bubbleHeight/2);
	
	int offsetX  = 0;
	/**
	 * collapsedWidth equals bubbleWidth, and expandedHeight stacks the bubble above the icon (60 +
	 * 73 = 133 at density 2). Both bound the clamp in setShowLocation, and collapsedWidth also
	 * drives the edge maths in slideToEdge and the distance limit in isNearCloseButton.
	 */
	int collapsedWidth = bubbleWidth;
	int expandedHeight = bubbleHeight + iconHeight;
	/**
	 * The close button is laid out at ballSize (106 px at density 2), and scaleCloseButton
	 * animates between this size and expandedSize (146 px).
	 */
	int ballSize = (int) (53.33*density);
	int expandedSize = (int) (73.33*density);
	int buttonSize = ballSize;
	int barHeight = (int) (100*density);
	float startX = 0, startY = 0;
	float deltaX = 0f, deltaY = 0f;
	float lastTouchX = 0f, lastTouchY = 0f;
	boolean isDragging = false;
	boolean isExpanded = false;
	int[] locationA = new int[4];
	int[] locationB = new int[4];
	
	int animDuration = 200;
	boolean isPanelShown = false;
	
	RelativeLayout bubbleContainer;
	ImageView bubbleImage;
	private ImageView bubbleBackground;
	RelativeLayout.LayoutParams imageParams, containerParams;
	RelativeLayout bottomBar;
	private RelativeLayout.LayoutParams barParams, buttonParams;
	ImageButton closeButton;
	int statusBarOffset;
	int initialX, initialY;
	
	Activity activity;


	public CustomTwinkleView(Activity activity) {
		super(activity.getApplicationContext());
		
		this.activity=activity;
		
		FeimaorApplication.getInstance();
		// Read once here; initialY and the bottom clamp in setShowLocation both subtract it.
		statusBarOffset = FeimaorApplication.getStatusBarHeight(this.activity);
		
		bubbleContainer = new RelativeLayout(activity);
		bubbleImage = new ImageView(activity);
		bubbleBackground = new ImageView(activity);
		bubbleImage.setBackgroundResource(R.drawable.action_bubble_cont);
		bubbleBackground.setBackgroundResource(R.drawable.action_bubble_bg);
				
		// Adjust the bubble size.
		imageParams = new RelativeLayout.LayoutParams(halfBubbleWidth, halfBubbleHeight);
		imageParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		// The top margin centres the half-size image in the bubble's top band: (60 − 30) / 2 = 15
		// px at density 2.
		imageParams.setMargins(0, (bubbleHeight - halfBubbleHeight)/2 , 0, 0);
		

		// Adjust the bubble position in the bubble container.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(iconWidth, iconHeight);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

		// Adjust the bubble container position.
		containerParams = new RelativeLayout.LayoutParams(bubbleWidth, bubbleHeight+iconHeight); 
		RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(bubbleWidth, bubbleHeight); 
		params2.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		params2.addRule(RelativeLayout.CENTER_HORIZONTAL);
		bubbleContainer.addView(bubbleBackground, params);
		bubbleContainer.addView(bubbleImage, imageParams);
		
		// containerParams is kept as a field because setShowLocation later rewrites its margins to
		// move the whole bubble.
		this.addView(bubbleContainer, containerParams);
		
		// Screen position of the close button.
		initialX = (screenWidth - buttonSize) / 2;
		// Example: screen height 1920, bar 200, button 106 and status bar 50 give 1920 − 200 +
		// (100 − 53) − 50 = 1717. That is the top edge of the button, centred vertically in the
		// bar.
		initialY = screenHeight - barHeight+(barHeight/2-buttonSize/2)-statusBarOffset;
		
		// Add the bottom bar - close button.
		bottomBar = new RelativeLayout(this.activity);
		// The bar starts hidden; showBar makes it visible before sliding it in.
		bottomBar.setVisibility(View.GONE);
		barParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, barHeight);
		barParams.addRule(ALIGN_PARENT_BOTTOM);
		this.addView(bottomBar, barParams);
		bottomBar.setBackgroundResource(R.drawable.dock_background);
		
		closeButton = new ImageButton(this.activity);
		// The label's BELOW rule refers to this id, so the two values must stay equal.
		closeButton.setId(1);
		closeButton.setBackgroundResource(R.drawable.action_bubble_close);
		buttonParams = new RelativeLayout.LayoutParams(this.buttonSize, this.buttonSize);
		buttonParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        bottomBar.addView(closeButton, buttonParams);
        
        TextView textView = new TextView(this.activity);
        textView.setText(this.activity.getString(R.string.tip25));
        textView.setTextSize(12f);
        textView.setTextColor(0xffffffff);
        textView.setSingleLine();
        
		RelativeLayout.LayoutParams param = new LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		param.addRule(RelativeLayout.CENTER_HORIZONTAL);
		param.addRule(RelativeLayout.BELOW, 1);
		
		bottomBar.addView(textView, param);
        
		// OnTouchListener.
		bubbleContainer.setOnTouchListener(new BubbleTouchListener(this));
	}

	/**
	 * Clears only the bar flag; the bar's visibility and any running animation are left as they
	 * are.
	 */
	static void markPanelHidden(CustomTwinkleView view) {
		view.isPanelShown = false;
	}

	public final void expand(){
		animateBubble(true);	
	}
	
	
	/**
	 * y is first raised by bubbleHeight. Then x is clamped to [0, screenWidth − collapsedWidth]
	 * and y to [0, screenHeight − expandedHeight − statusBarOffset]; with a 1080 px screen and a
	 * width of 200, x = 1000 becomes 880. Lower bounds are applied before upper ones, so on a
	 * screen smaller than the bubble the upper clamp wins.
	 */
	public void setShowLocation(int x,int y){
		// Update the Y or X position.		
		y = y-bubbleHeight;
		if (x <= 0)
			x = 0;
		if (y <= 0)
			y = 0;
		if (x + collapsedWidth >= screenWidth)
			x = screenWidth - collapsedWidth;
		if (y + expandedHeight + statusBarOffset >= screenHeight)
			y = screenHeight - expandedHeight - statusBarOffset;
		containerParams.setMargins(x, y, 0, 0);
		bubbleContainer.setLayoutParams(containerParams);
		
		
	}
	
    /**
     * Scales bubbleImage about its centre for 420 ms. fromXY holds the target scale: 2.0 when
     * growing (200 / 100 at density 2) and 0.5 otherwise. BubbleScaleListener is told which
     * direction ran.
     */
    final void animateBubble(boolean expand) {
    	// Scale the bubble image up or down.
		bubbleImage.clearAnimation();
		
		float fromXY;
		if (expand) {
			fromXY = (float)bubbleWidth/halfBubbleWidth;
		} else {
			fromXY = (float)halfBubbleWidth/bubbleWidth;
		}
		
		AnimationSet rootSet = new AnimationSet(true);
        ScaleAnimation scaleAnimation = new ScaleAnimation( 1.0f, fromXY, 1.0f, fromXY,
        		Animation.RELATIVE_TO_SELF, 0.5f,
        		Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setDuration(420);
        rootSet.addAnimation(scaleAnimation);

        rootSet.setRepeatCount(1);
        rootSet.setInterpolator(new LinearInterpolator());
        bubbleImage.startAnimation(rootSet);
        
        rootSet.setAnimationListener(new BubbleScaleListener(this, expand));
    }

    /**
     * Moves bubbleImage down by 0.6 of its own height while scaling it to a tenth about its
     * centre, both over 840 ms, then hands over to BubbleShrinkListener.
     */
    static void shrinkBubble(CustomTwinkleView view) {
    	// Move the bubble image down while shrinking it.
    	view.bubbleImage.clearAnimation();

    	AnimationSet rootSet = new AnimationSet(true);
    	TranslateAnimation translateAnimation = new TranslateAnimation(
    			Animation.RELATIVE_TO_SELF, 0f,
    			Animation.RELATIVE_TO_SELF, 0f,
    			Animation.RELATIVE_TO_SELF, 0f,
    			Animation.RELATIVE_TO_SELF, 0.6f);
    	translateAnimation.setDuration(840);
    	ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, 0.1f, 1.0f, 0.1f,
    			Animation.RELATIVE_TO_SELF, 0.5f,
    			Animation.RELATIVE_TO_SELF, 0.5f);
    	scaleAnimation.setDuration(840);
    	rootSet.addAnimation(scaleAnimation);
    	rootSet.addAnimation(translateAnimation);
    	rootSet.setDuration(840);

    	rootSet.setRepeatCount(1);
    	rootSet.setFillBefore(true);
    	translateAnimation.setFillBefore(true);
    	scaleAnimation.setFillBefore(true);
    	rootSet.setInterpolator(new LinearInterpolator());
    	view.bubbleImage.startAnimation(rootSet);
    	rootSet.startNow();

    	rootSet.setAnimationListener(new BubbleShrinkListener(view));
    }
    
    @Override
    public boolean onInterceptTouchEvent(final MotionEvent ev) {
		
    	// With two or more pointers, the bar is hidden if shown and the bubble slides to the
    	// nearer edge from its current layout position. Returning true takes the rest of the
    	// gesture away from the children.
    	if (ev.getPointerCount() > 1) {
    		if (isPanelShown) {
    			hideBar();
    		}
			slideToEdge(bubbleContainer.getLeft(), bubbleContainer.getTop());
			return true;
    	}
		return super.onInterceptTouchEvent(ev);
	}

    /**
     * Each array holds left, top, width and height. The result is true when the two centres are no
     * farther apart than half the bubble width plus half the button size. At density 2 that limit
     * is 100 + 53 = 153, so centres (500,1700) and (540,1770), 80.6 apart, count as near.
     */
    static boolean isNearCloseButton(CustomTwinkleView view, int[] first, int[] second) {
    	// Compare the distance between the two rectangle centers.
    	int firstCenterX = first[0] + first[2] / 2;
    	int firstCenterY = first[1] + first[3] / 2;
    	int secondCenterX = second[0] + second[2] / 2;
    	int secondCenterY = second[1] + second[3] / 2;
    	int distanceX = Math.abs(firstCenterX - secondCenterX);
    	int distanceY = Math.abs(firstCenterY - secondCenterY);
    	return Math.sqrt(distanceX * distanceX + distanceY * distanceY) <= view.collapsedWidth / 2 + view.buttonSize / 2;
    }
    
    /**
     * Slides the bar down by its own height over animDuration. It neither clears isPanelShown nor
     * sets the bar GONE itself; markPanelHidden is what clears the flag.
     */
    final void hideBar() {
		AnimationSet rootSet = new AnimationSet(true);

		TranslateAnimation translateAnimation = new TranslateAnimation(
				TranslateAnimation.RELATIVE_TO_SELF, 0f,
				TranslateAnimation.RELATIVE_TO_SELF, 0f,
				TranslateAnimation.RELATIVE_TO_SELF, 0f,
				TranslateAnimation.RELATIVE_TO_SELF, 1.0f);
		translateAnimation.setDuration(animDuration);
		rootSet.addAnimation(translateAnimation);

		rootSet.setRepeatCount(1);
		rootSet.setInterpolator(new LinearInterpolator());
		bottomBar.startAnimation(rootSet);

		rootSet.setAnimationListener(new BarHideListener(this));
	}

    static void showBar(CustomTwinkleView view) {
    	// The flag and visibility are set before the slide, so the bar is drawn while it rises
    	// from one bar height below its rest position.
    	view.isPanelShown = true;
    	view.bottomBar.setVisibility(View.VISIBLE);
    	AnimationSet rootSet = new AnimationSet(true);

    	TranslateAnimation translateAnimation = new TranslateAnimation(
    			TranslateAnimation.RELATIVE_TO_SELF, 0f,
    			TranslateAnimation.RELATIVE_TO_SELF, 0f,
    			TranslateAnimation.RELATIVE_TO_SELF, 1.0f,
    			TranslateAnimation.RELATIVE_TO_SELF, 0f);
    	translateAnimation.setDuration(view.animDuration);
    	rootSet.addAnimation(translateAnimation);

    	rootSet.setRepeatCount(1);
    	rootSet.setInterpolator(new LinearInterpolator());
    	view.bottomBar.startAnimation(rootSet);

    	rootSet.setAnimationListener(new BarShowListener(view));
    }

    static void scaleCloseButton(CustomTwinkleView view, boolean enlarge) {
    	float scale;
    	if (enlarge) {
    		// At density 2 the factors are 146 / 106 ≈ 1.38 to enlarge and 106 / 146 ≈ 0.73 to
    		// shrink, run about the button centre over animDuration − 100 = 100 ms.
    		scale = (float) view.expandedSize / view.ballSize;
    	} else {
    		scale = (float) view.ballSize / view.expandedSize;
    	}

    	AnimationSet rootSet = new AnimationSet(true);
    	ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, scale, 1.0f, scale,
    			Animation.RELATIVE_TO_SELF, 0.5f,
    			Animation.RELATIVE_TO_SELF, 0.5f);
    	scaleAnimation.setDuration(view.animDuration - 100);
    	rootSet.addAnimation(scaleAnimation);

    	rootSet.setRepeatCount(1);
    	rootSet.setInterpolator(new LinearInterpolator());
    	view.closeButton.startAnimation(rootSet);

    	rootSet.setAnimationListener(new CloseButtonScaleListener(view, enlarge));
    }
	
	final void slideToEdge(int x, int y) {
		
		int newY = y;
		int newX = 0;
		float toX = 0.0f;

		// The edge is chosen by the bubble's centre: past screenWidth/2 means the right edge,
		// otherwise (a tie included) the left. toX is a fraction of the container's own width,
		// which is collapsedWidth. On a 1080 px screen with width 200, x = 700 gives newX 880 and
		// toX (1080 − 700 − 200) / 200 = 0.9, while x = 100 gives newX 0 and toX −0.5. Y is kept,
		// and SlideToEdgeListener receives the final coordinates.
		if (collapsedWidth / 2 + x > screenWidth / 2) {
			newX = screenWidth - collapsedWidth;
			toX = (float) (screenWidth - x - collapsedWidth) / (float) collapsedWidth;
		} else {
			newX = 0;
			toX = (float) -x / (float) collapsedWidth;
		}

		// AnimationSet & TranslateAnimation.
		AnimationSet rootSet = new AnimationSet(true);

		TranslateAnimation translateAnimation = new TranslateAnimation(
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
				TranslateAnimation.RELATIVE_TO_SELF, (float) toX,
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
		translateAnimation.setDuration(animDuration);
		rootSet.setDuration(animDuration);
		rootSet.addAnimation(translateAnimation);

		rootSet.setRepeatCount(1);
		rootSet.setRepeatMode(Animation.REVERSE);
		rootSet.setInterpolator(new LinearInterpolator());
		bubbleContainer.startAnimation(rootSet);
		rootSet.setAnimationListener(new SlideToEdgeListener(this, newX, newY));
	}
}
