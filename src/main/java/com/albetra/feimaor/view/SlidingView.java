/*
 * Lays its children side by side as horizontal pages and moves between them by scrolling its own
 * content. A drag starts in onInterceptTouchEvent once horizontal movement passes the touch slop.
 * onTouchEvent then follows the finger within the content bounds and, on release, picks a page by
 * fling speed or position. snapToScreen starts a Scroller run, which computeScroll advances frame
 * by frame and then commits as currentScreen. Dragging starts locked; unlock opens it, and
 * arriving back on page 0 locks it again and notifies the application's slide callback.
 */
package com.albetra.feimaor.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

import com.albetra.feimaor.FeimaorApplication;
import com.albetra.feimaor.R;

public class SlidingView extends ViewGroup {
    private static final int TOUCH_STATE_REST = 0;
    private static final int TOUCH_STATE_SCROLLING = 1;
    private int initialScreen = 1;
    private Scroller scroller;
    public int currentScreen;
    /**
     * -1 means no snap is pending; snapToScreen sets the value and computeScroll clears it.
     */
    private int targetScreen = -1;
    private float lastMotionX;
    private float lastMotionY;
    private VelocityTracker velocityTracker;
    public int touchState = TOUCH_STATE_REST;
    private boolean touchActive;
    private int touchSlop;
    
    private boolean locked = true;

    public SlidingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        init();
    }

    public SlidingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init();
    }

    private void init() {
        scroller = new Scroller(getContext());
        currentScreen = initialScreen;
        final ViewConfiguration configuration = ViewConfiguration.get(getContext());
        touchSlop = configuration.getScaledTouchSlop();
    }

    public void setCurrentScreen(int currentScreen) {
        // Clamped into [0, childCount − 1], which is 0 when there are no children; this only
        // redraws and does not scroll.
        this.currentScreen = Math.max(0, Math.min(currentScreen, getChildCount() - 1));

        invalidate();
    }

    @Override
    public void computeScroll() {
        // While the Scroller runs, each frame scrolls to its position. Once it finishes, the
        // pending target is clamped and committed, the caches turned on by snapToScreen are
        // dropped, and landing on page 0 relocks dragging.
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
        } else if (targetScreen != -1) {
            currentScreen = Math.max(0, Math.min(targetScreen, getChildCount() - 1));
            targetScreen = -1;

            disableDrawingCache();

            if(currentScreen==0){
            	locked = true;
            	FeimaorApplication.getInstance().getSlideCallback().onFirstScreenShown();
            }
            
        }
    }

    @Override
    public void scrollTo(int x, int y) {
        super.scrollTo(x, y);
        postInvalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        int scrollX = getScrollX();

        super.dispatchDraw(canvas);

        canvas.translate(scrollX, 0);
    }

    int contentWidth = 0;
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Children with the ids left_content and right_content are required; the right one is
        // measured at the width given in its own layout params.
        findViewById(R.id.left_content).measure(widthMeasureSpec, heightMeasureSpec);
        View right_content = findViewById(R.id.right_content);
        right_content.measure(getChildMeasureSpec(widthMeasureSpec, 0, right_content.getLayoutParams().width), heightMeasureSpec);

    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int childLeft = 0;

        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);

            // Gone children take no space. The page at index 1 is forced to screen width / 1.116,
            // so with a 1080 px first page and screen it spans 1080 to 2047, and contentWidth
            // becomes 2047.
            if (child.getVisibility() != View.GONE) {
            	int childWidth = child.getMeasuredWidth();

            	if(i == 1){
            		childWidth = (int)(FeimaorApplication.getInstance().getScreenWidth()/1.116);
            	}
                child.layout(childLeft, 0, childLeft + childWidth, child.getMeasuredHeight());
                childLeft += childWidth;
            }
        }
        contentWidth = childLeft;
    }

    @Override
    public boolean dispatchUnhandledMove(View focused, int direction) {
        // When focus would move off the side of the current page, the neighbouring page is shown
        // instead, if there is one.
        if (direction == View.FOCUS_LEFT) {
            if (currentScreen > 0) {
                snapToScreen(currentScreen - 1);
                return true;
            }
        } else if (direction == View.FOCUS_RIGHT) {
            if (currentScreen < getChildCount() - 1) {
                snapToScreen(currentScreen + 1);
                return true;
            }
        }
        return super.dispatchUnhandledMove(focused, direction);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
    	// While locked, children get every touch and no drag can start.
    	if(locked){
    		return false;
    	}
        final int action = ev.getAction();
        // Once a drag or snap is running, later moves are taken without checking the slop again.
        if ((action == MotionEvent.ACTION_MOVE) && (touchState != TOUCH_STATE_REST)) {
            return true;
        }

        final float x = ev.getX();
        final float y = ev.getY();

        switch (action) {
            case MotionEvent.ACTION_MOVE:
                // Distances are measured from the down point, because lastMotionX and lastMotionY
                // are only set on ACTION_DOWN here.
                final int xDiff = (int) Math.abs(x - lastMotionX);
                final int yDiff = (int) Math.abs(y - lastMotionY);

                final int touchSlop = this.touchSlop;
                boolean xMoved = xDiff > touchSlop;
                boolean yMoved = yDiff > touchSlop;

                if (xMoved || yMoved) {
                    // Only horizontal travel starts a drag, but travel past the slop in either
                    // direction cancels the current page's long press, once per gesture.
                    if (xMoved) {
                        touchState = TOUCH_STATE_SCROLLING;
                        enableDrawingCache();
                    }
                    if (touchActive) {
                        touchActive = false;
                        final View currentScreen = getChildAt(this.currentScreen);
                        currentScreen.cancelLongPress();
                    }
                }

                break;
            case MotionEvent.ACTION_DOWN:
                lastMotionX = x;
                lastMotionY = y;

                touchActive = true;
                // A down during a running snap starts in the scrolling state, so the moving page
                // can be caught.
                touchState = scroller.isFinished() ? TOUCH_STATE_REST : TOUCH_STATE_SCROLLING;

                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                disableDrawingCache();
                touchState = TOUCH_STATE_REST;
                touchActive = false;
        }

        return touchState != TOUCH_STATE_REST;
    }
    
    private void enableDrawingCache() {
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            child.setDrawingCacheEnabled(true);
        }
    }

    private void disableDrawingCache() {
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            child.setDrawingCacheEnabled(false);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Created lazily and recycled only when a drag ends with ACTION_UP.
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);

        final int action = ev.getAction();
        final float x = ev.getX();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                lastMotionX = x;
                break;
            case MotionEvent.ACTION_MOVE:
                if (touchState == TOUCH_STATE_SCROLLING) {
                    // A positive deltaX means the finger moved left, which scrolls the content
                    // right.
                    final int deltaX = (int) (lastMotionX - x);
                    lastMotionX = x;
                    if (deltaX < 0) {
                        if (getScrollX() > 0) {
                            // Leftward scrolling stops at 0: with scrollX 30 and deltaX −50, the
                            // view scrolls by −30.
                            scrollBy(Math.max(-getScrollX(), deltaX), 0);
                        }
                    } else if (deltaX > 0) {
                        // This is the room left before the last page's right edge meets the view's
                        // right edge. For example, 2047 − 900 − 1080 = 67, so a deltaX of 100
                        // scrolls only 67.
                        final int availableToScroll = getChildAt(getChildCount() - 1).getRight() -
                                getScrollX() - getWidth();

                        if (availableToScroll > 0) {
                            scrollBy(Math.min(availableToScroll, deltaX), 0);
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                if (touchState == TOUCH_STATE_SCROLLING) {
                    final VelocityTracker velocityTracker = this.velocityTracker;
                    // Velocity is in pixels per second; a positive value is a rightward fling and
                    // moves back one page.
                    velocityTracker.computeCurrentVelocity(1000);
                    final int velocityX = (int) velocityTracker.getXVelocity();

                    if (velocityX > 1000 && currentScreen > 0) {
                        // Fling hard enough to move left
                        snapToScreen(currentScreen - 1);
                    } else if (velocityX < -1000 && currentScreen < getChildCount() - 1) {
                        // Fling hard enough to move right
                        snapToScreen(currentScreen + 1);
                    } else {
                    	// The loop stops at the first page whose offsetX exceeds scrollX.
                    	// lowerBound only decreases, so for non-negative scrollX this is the
                    	// deciding test. With pages of 1080 and 967, offsetX is 540 and then 1080
                    	// + 483 = 1563, so scrollX 500 stays on page 0 and 600 goes to page 1. If
                    	// no page matches, whichScreen ends at the child count and snapToScreen
                    	// clamps it.
                    	int whichScreen = 0;
                        int lowerBound = 0;
                        int childLeft = 0;
                        int scrollX = getScrollX();
                        final int count = getChildCount();
                        for (int i = 0; i < count; i++) {
                        	int childWidth = getChildAt(i).getWidth();
                        	int offsetX = childWidth/2+childLeft;
                        	if(i!=0){
                        		childWidth = getChildAt(i-1).getWidth();
                        	}
                        	lowerBound = lowerBound-childWidth;
                        	if(scrollX>lowerBound&&scrollX<offsetX){
                        		break;
                        	}
                        	childLeft = childLeft+childWidth;
                        	
                        	whichScreen++;
                        }
                        snapToScreen(whichScreen);
                    }

                    if (this.velocityTracker != null) {
                        this.velocityTracker.recycle();
                        this.velocityTracker = null;
                    }
                }
                touchState = TOUCH_STATE_REST;
                break;
            case MotionEvent.ACTION_CANCEL:
                touchState = TOUCH_STATE_REST;
                break;
        }

        return true;
    }

    public final void snapToScreen(int whichScreen) {
        // Child drawing caches stay on during the snap; computeScroll turns them off when it ends.
        enableDrawingCache();

        whichScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
        
        boolean changingScreens = whichScreen != currentScreen;

        targetScreen = whichScreen;

        View focusedChild = getFocusedChild();
        // Focus is cleared from the page being left only when that page holds it.
        if (focusedChild != null && changingScreens && focusedChild == getChildAt(currentScreen)) {
            focusedChild.clearFocus();
        }

        int childLeft = 0;
        for (int i = 0; i < whichScreen; i++) {
        	childLeft = childLeft+getChildAt(i).getWidth();
        }
        // The target is the sum of the widths before the page, capped at the furthest scroll so
        // the last page ends at the right edge. For page 1 this is min(2047 − 1080, 1080) = 967.
        final int newX = Math.min(contentWidth - getWidth(), childLeft);
        final int delta = newX - getScrollX();
        
        int duration = Math.abs(delta) * 2;
        
        int screenWidth = FeimaorApplication.getInstance().getAppResources().getDisplayMetrics().widthPixels;// 屏幕宽度
        
        
        // The ranges cover every width, so one branch always sets the factor on |delta|: 2 up to
        // 480 px, 1.5 up to 720 px and 1.2 above. A 967 px move on a 1080 px screen therefore
        // takes 1160 ms.
        if (screenWidth <= 240) {
			duration = Math.abs(delta) * 2;
		} else if (screenWidth > 240 && screenWidth <= 320) {
			duration = Math.abs(delta) * 2;
		} else if (screenWidth > 320 && screenWidth <= 480) {
			duration = Math.abs(delta) * 2;
		} else if (screenWidth > 480 && screenWidth <= 540) {
			duration = (int) (Math.abs(delta) * 1.5f);
		} else if (screenWidth > 540 && screenWidth <= 720) {
			duration = (int) (Math.abs(delta) * 1.5f);
		} else if (screenWidth > 720) {
			duration = (int) (Math.abs(delta) * 1.2f);
		} 
        
        scroller.startScroll(getScrollX(), 0, delta, 0, duration);
        invalidate();
    }
    
    /**
     * Drags can be intercepted until computeScroll next lands on page 0.
     */
    public final void unlock(){
    	locked = false;
    }
    
    
    public final boolean isLocked(){
    	return locked;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            // Clickable children take the down event themselves, so the moves that follow pass
            // through onInterceptTouchEvent, where drags are detected.
            child.setFocusable(true);
            child.setClickable(true);
        }
    }
}
