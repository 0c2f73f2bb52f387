/*
 * Pull-down header over a list. Vertical drags at the top of the list move a header, a cover layer
 * behind it and the list together, tilting header and cover by how far the finger has travelled. A
 * release hands the remaining distance to a ContentScroller. Touches enter through
 * dispatchTouchEvent, which feeds a GestureDetector; its onScroll and onFling callbacks drive the
 * movement, and their result decides whether the list also sees the event. Crossing the trigger
 * distance plays sounds, and a forced move that brings the list back to half of it calls the
 * refresh listener. Horizontal flings over a row post that row's position to the shopping plan
 * activity's handler, while onLayout places the children from topOffset and moveContent shifts
 * them afterwards.
 */
package com.albetra.feimaor.view;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.albetra.feimaor.FeimaorApplication;
import com.albetra.feimaor.R;
import com.albetra.feimaor.plan.FMShoppingPlanDetailActivity;
import com.albetra.feimaor.plan.PivotRotateAnimation;

import java.util.HashMap;

/**
 * Expects three children in XML order: the cover RelativeLayout, the header TextView and the
 * ListView, since onFinishInflate casts them by index.
 */
public class ShoppingDetailListView extends FrameLayout implements GestureDetector.OnGestureListener {

     private float density =  FeimaorApplication.getInstance().getUtil().getDisplayMetrics().density;
     private GestureDetector gestureDetector;
     private ContentScroller scroller;
     private boolean touchDisabled = false;
     /**
      * True only from the start of an ACTION_DOWN until the gesture detector has seen it; any
      * other action arriving in that window is dropped.
      */
     private boolean touchActive = false;


     public TextView totalText;
     public ListView listView;
    private boolean hasMoved = false;

    /**
     * Keeps message 9 to at most one per gesture; cleared on ACTION_UP and ACTION_CANCEL.
     */
    private boolean scrollNotified= false;

    /**
     * Height of the header in pixels, rounded up to an even number.
     */
    public static int headHeight = 0;
    private TextView headerView;
    /**
     * Layout behind the header, moved along with it.
     */
    private RelativeLayout coverLayout;

    private LinearLayout contentLayout;

    /**
     * Layout offset read by onLayout; it starts at -headHeight, which puts the header's top at
     * -headHeight/2 and the list's top at 0.
     */
    private int topOffset;

    /**
     * Lowest top the header may reach during forced moves; settleAfterTouch picks it before each
     * settle scroll.
     */
    private int minOffset;

    /**
     * Pull distance at which the header is fully turned; set to the header height.
     */
    float triggerDistance = 76.0F;

    int screenWidth = FeimaorApplication.getInstance().getUtil().getDisplayMetrics().widthPixels;

    /**
     * Set once the pull has gone past the trigger distance.
     */
    private boolean commitPending = false;
    /**
     * Cleared when the pull crosses the trigger distance and set again when it falls back, so each
     * crossing plays one sound.
     */
    private boolean settled = true;

    /**
     * State of the current drag gesture.
     */
    int dragState;
    /**
     * Y coordinate of the last move event.
     */
    private float lastTouchY;

    /**
     * Finger travel from the gesture's start to the current event, positive downward; onScroll
     * clamps it to triggerDistance or turns it into the distance still missing.
     */
    float dragOffset;

    /**
     * If true, the next settle after a touch is skipped.
     */
    private boolean skipSettle;

    Context context;
    SoundPool soundPool;
    /**
     * Maps each sound name passed to playSound to the id returned by SoundPool.load.
     */
    HashMap soundIds;
    public ShoppingDetailListView(Context context) {
        super(context);
        this.context = context;
        gestureDetector = new GestureDetector(context, this);
        scroller = new ContentScroller(this);
        initViews();

    }

    public ShoppingDetailListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        gestureDetector = new GestureDetector(this);
        scroller = new ContentScroller(this);
        initViews();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        coverLayout = (RelativeLayout)getChildAt(0);
        headerView = (TextView)getChildAt(1);
        listView = (ListView)getChildAt(2);
        // Inflated without a parent; its total TextView is exposed as totalText and the whole
        // layout becomes the list footer.
        RelativeLayout rl = (RelativeLayout)LayoutInflater.from(getContext()).inflate(R.layout.shopping_plan_detail_footer, null);
        totalText = (TextView)rl.findViewById(R.id.total);
        listView.addFooterView(rl);
    }

    private void initViews() {

        // Plays at most one stream at a time, on the music stream.
        soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        soundIds = new HashMap();

           soundIds.put("incompletion_seq1", soundPool.load(context, R.raw.incompletion_seq1, 1));
           soundIds.put("insert_abort", soundPool.load(context, R.raw.insert_abort, 1));
           soundIds.put("insert_abort_pull", soundPool.load(context, R.raw.insert_abort_pull, 1));
           soundIds.put("insert_commit", soundPool.load(context, R.raw.insert_commit, 1));
           soundIds.put("insert_commit_pull", soundPool.load(context, R.raw.insert_commit_pull, 1));
           soundIds.put("slide_left", soundPool.load(context, R.raw.slide_left, 1));
           soundIds.put("string_scale1", soundPool.load(context, R.raw.string_scale1, 1));

        // Rounded up to even so headHeight/2 in integer math equals triggerDistance/2 in float: 75
        // becomes 76 and both halves are 38, so the rest checks against -headHeight/2 line up with
        // the triggerDistance/2 thresholds.
        headHeight = getResources().getDimensionPixelSize(R.dimen.shopping_plan_detail_head);
        if (headHeight % 2 == 1) {
            headHeight = headHeight + 1;
        }
        triggerDistance = (float)headHeight;

        setDrawingCacheEnabled(false);
        setBackgroundDrawable(null);
        // Lets children draw outside their bounds while header and cover are rotated.
        setClipChildren(false);
        gestureDetector.setIsLongpressEnabled(false);
        // Matches the rest position computed in onLayout.
        topOffset = -headHeight;

    }


    /**
     * Shifts header, cover and list by -dY pixels, so positive dY moves them up. Returns false
     * only when an upward move finds the header already at or above -headHeight/2. force marks
     * moves from the settle scroll; those clamp to minOffset and can fire the refresh.
     */
    final boolean moveContent(float dY, boolean force) {
        // Upward moves stop at -headHeight/2: with headHeight 76, header top 10 and dY 60, 10 - 60
        // = -50 passes -38, so dY becomes 48 and the header lands at -38.
        if(dY > 0 && headerView.getTop() - dY <= -headHeight / 2){
            dY = headerView.getTop() + headHeight / 2;
            if (dY <= 0) {
                topOffset = -headHeight;
                return false;
            }
        }
        if (force) {
            // Clamps dY so the header's top stays at or above minOffset.
            if (headerView.getTop() - dY < minOffset) {
                dY = headerView.getTop() - minOffset;
            }
            headerView.offsetTopAndBottom((int) -dY);
            // offsetTopAndBottom(-getTop()) first brings the cover's top to 0, so the second call
            // sets an absolute position: headerTop - triggerDistance/2 while the header is below
            // 0, else -triggerDistance/2 once the header is at or above that height.
            if(headerView.getTop() > 0){
                coverLayout.offsetTopAndBottom(-coverLayout.getTop());
                coverLayout.offsetTopAndBottom((headerView.getTop() - (int) (triggerDistance / 2)));
            }else{
                if(headerView.getTop() <= -triggerDistance/2){
                    coverLayout.setTag(null);
                    coverLayout.offsetTopAndBottom(-coverLayout.getTop());
                    coverLayout.offsetTopAndBottom((int) (-triggerDistance / 2));
                }else{
                    // A non-empty tag marks the cover as pinned at 0 by a drag; the tag is cleared
                    // and the cover returned to 0 only in that case.
                    if(!TextUtils.isEmpty((String)coverLayout.getTag())){
                        coverLayout.setTag(null);
                        coverLayout.offsetTopAndBottom(-coverLayout.getTop());
                    }
                }
            }
            listView.offsetTopAndBottom((int) -dY);
            // The refresh fires when a settle that began with dragState 3 moves the list's top to
            // at least half the trigger distance; dragState ends as 1, so it fires once.
            if (dragState == 3 && listView.getTop() >= (triggerDistance / 2)) {
            	dragState = 2;
                dragState = 1;
                if(refreshListener != null){
                    refreshListener.onRefresh();
                }
                playSound("insert_commit");
            }
            invalidate();
            return true;
    	}

        // Drag path: header and list move together except with dragState 1 and a downward finger
        // move.
        if(dragState != 1 || (dragState == 1 && dY > 0)){

            headerView.offsetTopAndBottom((int) -dY);
            // While the header's top is at or above half the trigger distance, the cover is pinned
            // at top 0, and the "true" tag stops repeat resets; lower down, the cover trails the
            // header by triggerDistance/2.
            if(headerView.getTop() <= triggerDistance / 2) {
                if (TextUtils.isEmpty((String)coverLayout.getTag())){
                    coverLayout.setTag("true");
                    coverLayout.offsetTopAndBottom(-coverLayout.getTop());
                }
            }else{
                coverLayout.setTag(null);
                coverLayout.offsetTopAndBottom(-coverLayout.getTop());
                coverLayout.offsetTopAndBottom((int) (headerView.getTop() - triggerDistance / 2));
            }

            listView.offsetTopAndBottom((int) -dY);
        }else if(dragState == 1 && dY < 0 && contentLayout != null && contentLayout.getTop() <= 0){
            if(contentLayout.getTop() - dY > 0)
                dY = contentLayout.getTop();
            contentLayout.offsetTopAndBottom((int) -dY);
            listView.offsetTopAndBottom((int) -dY);
            topOffset = contentLayout.getTop();
        }

        invalidate();
        return true;
    }


    /**
     * Smooth scroll the header back depending on its current state.
     *
     * @return True if no scroll was started; False if an animation is necessary.
     */
    private boolean settleAfterTouch()
    {
        // Both flags reset so the next pull can play its crossing sounds again.
        settled = true;
        commitPending = false;

        if (!skipSettle) {
            boolean needsInvalidate = false;

            // Header below 0: the scroll covers the gap to minOffset; with headHeight 76 and
            // header top 20 that is 20 + 38 = 58, down to -38.
            if (headerView.getTop() > 0){

                if(listView.getTop() >= triggerDistance){
	            	dragState = 3;
	            } else {
	            	dragState = -1;
	            }

                minOffset = -(int) triggerDistance / 2;
                scroller.startScroll(headerView.getTop() + (int) triggerDistance / 2);
                needsInvalidate = true;
            } else {
                // Header at or above 0: minOffset is -headHeight/2 and the scroll distance is
                // triggerDistance/2, 38 for a 76-pixel header.
                dragState = -1;
                minOffset = -headHeight / 2;
                scroller.startScroll((int) (triggerDistance / 2));
                needsInvalidate = true;
            }

            // Both branches set needsInvalidate, so without skipSettle the method returns false.
            if (needsInvalidate) {
                invalidate();
                return false;
            }
        } else {
            skipSettle = false;
        }

        return true;
    }

    /**
     * dragState 2 matches neither the 1 checked in the drag and touch paths nor the 3 that
     * triggers the refresh.
     */
    public final void setReadyState(){
    	dragState = 2;
    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {

        if (touchDisabled)
            return false;

        float y = event.getY();
        int action = event.getAction();

        if (touchActive && action != MotionEvent.ACTION_DOWN) {
            // Skip events that arrive while a down event is still being handled.
            return false;
        }

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            touchActive = true;
        }

        // Runs the gesture callbacks first; hec carries onScroll's or onFling's return, so on a
        // move it is true when moveContent moved the content.
        boolean hec = gestureDetector.onTouchEvent(event);
        boolean symbol;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchActive = false;
                hasMoved = false;
                lastTouchY = y;
            	// The children always see the down event so the list can begin its own tracking.
            	super.dispatchTouchEvent(event);
                break;

            case MotionEvent.ACTION_MOVE:
                float dY = lastTouchY - y;
                lastTouchY = y;

                if (!hasMoved) {
                    hasMoved = true;
                }

                // With the header at rest and nothing moved, the move goes to the list so it
                // scrolls normally; an exception from the children counts as handled.
                if(hec == false && headerView.getTop() == -headHeight / 2){
                    try{
                        return super.dispatchTouchEvent(event);
                    } catch (Exception e) {
                        e.printStackTrace();
                        return true;
                    }
                }

                // While the list is pushed down and the finger moves down, the event itself is
                // rewritten to ACTION_CANCEL for the children; other moves go no further than the
                // detector.
                if(hec && listView.getTop() > 0 && dY < 0) {
                    event.setAction(MotionEvent.ACTION_CANCEL);
                	super.dispatchTouchEvent(event);
                }
                break;

            case MotionEvent.ACTION_UP:
            	scrollNotified = false;

                // An empty plan posts message 8 on every release.
                if(FMShoppingPlanDetailActivity.itemCount == 0){
                    if(FMShoppingPlanDetailActivity.uiHandler != null){
                        Message m = new Message();
                        m.what = 8;
                        FMShoppingPlanDetailActivity.uiHandler.sendMessage(m);
                    }
                }
            	// symbol tells whether the release falls within the list's vertical span.
            	if(listView.getTop() <= event.getY() && event.getY() <= listView.getBottom()){
            		symbol = true;
            	} else {
            		symbol = false;
            	}
            	// Grouped as (not consumed and header at rest and inside the list) or dragState 1;
            	// those releases reach the list, every other release settles the header without
            	// reaching it.
            	if(hec == false && headerView.getTop() == -headHeight / 2 && symbol == true || dragState == 1){
                    super.dispatchTouchEvent(event);
            	} else {
            		settleAfterTouch();
            	}

                break;

            case MotionEvent.ACTION_CANCEL :
            	scrollNotified = false;

                if(FMShoppingPlanDetailActivity.itemCount == 0){
                    if(FMShoppingPlanDetailActivity.uiHandler != null){
                        Message m = new Message();
                        m.what = 8;
                        FMShoppingPlanDetailActivity.uiHandler.sendMessage(m);
                    }
                }
            	// Settles before the children receive the cancel.
            	settleAfterTouch();
                super.dispatchTouchEvent(event);
                break;
        }

        return true;
    }

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

		// Keeps ancestors from intercepting the rest of this gesture.
		getParent().requestDisallowInterceptTouchEvent(true);

        // The first visible row's height is the threshold: the fling must travel more than one row
        // height horizontally and less vertically; an empty list or a steeper fling returns false.
        View itemRow1 = listView.getChildAt(0);
        int h = 0;
        if (itemRow1 != null) {
            h = itemRow1.getHeight();
            if (Math.abs(e1.getX() - e2.getX()) > h && Math.abs(e2.getY() - e1.getY()) < h) {
            } else {
            	return false;
            }
        } else {
        	return false;
        }

        // x holds the start Y; each visible row is matched against its top plus h, the first row's
        // height.
        float x = e1.getY();
        int firstItem = listView.getFirstVisiblePosition();
        int lastItem = listView.getLastVisiblePosition();
        int position = -1;

        // Find the row under the start of the fling.
        for (int i = firstItem; i <= lastItem; i++) {
            View item = listView.getChildAt(i - firstItem);
            int y = item.getTop();
            if (x > y && x < y + h) {
                position = i;
                item.getScrollY();
                break;
            }

        }
        if (position >= 0) {
        	if(FMShoppingPlanDetailActivity.uiHandler != null) {
            	Message m = null;
        		// A leftward fling, start X greater than end X, posts what 1; any other posts 2;
        		// arg1 is the list position of the row.
        		if(e1.getX() - e2.getX() > 0) {
        			m = new Message();
    				m.what = 1;
    				m.arg1 = position;
    				FMShoppingPlanDetailActivity.uiHandler.sendMessage(m);
        		} else {
    				m = new Message();
    				m.what = 2;
    				m.arg1 = position;
    				FMShoppingPlanDetailActivity.uiHandler.sendMessage(m);
        		}

        	}
        }
        // Returns true even when no row matched and nothing was posted.
        return true;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

    	// With topOffset -76 and headHeight 76, cover and header span -38 to 0 and the list 0 to
    	// the measured height; the list's height is always the measured height.
    	int x = topOffset;
		int width =getMeasuredWidth();
		coverLayout.layout(0,
                x / 2,
                width,
                headHeight + x);
		headerView.layout(0,
                x / 2,
                width,
                headHeight + x);
		int height = getMeasuredHeight() + topOffset + headHeight;
		listView.layout(0, x + headHeight, width, height);

	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

		boolean moveContents = false;
		boolean stopped = false;

		// stopped is true for an empty list or when position 0 is first visible with its top flush
		// at 0.
		if(listView.getCount() == 0){
			stopped = true;
		} else {
			View v = listView.getChildAt(0);
			int firstVisiblePosition = listView.getFirstVisiblePosition();
			if(firstVisiblePosition == 0 && v != null && v.getTop() == 0) {
				stopped = true;
			}
		}

		// Moves only for a downward pull at the list's top, or while the header is still below its
		// rest top.
		if((distanceY < 0 && stopped) || getChildAt(1).getTop() > -headHeight / 2) {
			if(!scrollNotified && FMShoppingPlanDetailActivity.itemCount == 0){
				scrollNotified = true;
				if(FMShoppingPlanDetailActivity.uiHandler != null){
					Message m = new Message();
	                m.what = 9;
	                FMShoppingPlanDetailActivity.uiHandler.sendMessage(m);
				}
			}

			// This result returns from onScroll and becomes hec in dispatchTouchEvent.
			moveContents = moveContent(distanceY, false);

            dragOffset = e2.getY() - e1.getY();

            if(dragOffset > 0){
            	// Beyond the trigger, header and cover get zero-angle animations; only the first
            	// crossing plays the commit sound.
            	if (dragOffset > triggerDistance) {
                    dragOffset = triggerDistance;
                    headerView.clearAnimation();
                    PivotRotateAnimation ra = new PivotRotateAnimation(0, 0, screenWidth / 2, triggerDistance);
                    ra.setDuration(100000);
                    headerView.startAnimation(ra);
                    coverLayout.clearAnimation();
                    ra = new PivotRotateAnimation(0, 0, screenWidth / 2, triggerDistance);
                    ra.setDuration(100000);
                    coverLayout.startAnimation(ra);
                    if(!commitPending){
                        commitPending = true;
                        settled = false;
                        playSound("insert_commit_pull");
                    }
                } else{
                    // Below the trigger the angle grows with the distance still missing: trigger
                    // 76 and drag 19 leave 57, giving 90 × 57/76 = 67.5; the cover gets the
                    // negative angle and a pivot Y of 0 instead of triggerDistance/2.
                    dragOffset = triggerDistance - dragOffset;

                    float mAlpha = 90.0F * (dragOffset / triggerDistance);
                    headerView.clearAnimation();
                    PivotRotateAnimation ra = new PivotRotateAnimation(mAlpha, 0, screenWidth / 2, triggerDistance / 2);
                    ra.setDuration(100000);
                    headerView.startAnimation(ra);
                    coverLayout.clearAnimation();
                    ra = new PivotRotateAnimation(-mAlpha, 0, screenWidth / 2, 0);
                    ra.setDuration(100000);
                    coverLayout.startAnimation(ra);
                    // Falling back below the trigger after a crossing plays the abort sound once.
                    if(!settled){
                        settled = true;
                        commitPending = false;
                        playSound("insert_abort_pull");
                    }
                }
            }
		}
		return moveContents;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	/**
	 * Called from moveContent's forced path when the refresh fires; skipped while null.
	 */
	private RefreshListener refreshListener;

	public void setRefreshListioner(RefreshListener refreshListener) {
	        this.refreshListener = refreshListener;
	    }

	/**
	 * Each call starts a new SoundThread with this view and the sound name.
	 */
	public final void playSound(String i){
		SoundThread st = new SoundThread(this, i);
		st.start();

	}

	/**
	 * Frees the loaded sounds; soundPool is null afterwards.
	 */
	public final void release() {
        if (soundIds.size() > 0) {
           soundIds.clear();
        }
        if (soundPool != null) {
           soundPool.release();
           soundPool = null;
        }
   	}

}
