/*
 * Implements a pull-down header over a list. When the list is at its top, a downward drag moves a
 * two-layer header and the ListView down together, folding the header with 3D rotations and
 * playing sounds as the drag crosses the header height. Every touch goes through
 * dispatchTouchEvent, which feeds a GestureDetector: onScroll calls move, and onFling turns
 * horizontal swipes over a row into handler messages, while events not taken are passed to the
 * children. Lifting the finger calls release, which starts FlingRunnable to snap the header closed
 * or to the refresh position by stepping through move in snap mode. mState is shared by these
 * paths: 3 means pulled far enough, 1 refreshing, 2 refresh finished and -1 nothing pending.
 */
package com.albetra.view;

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
import android.widget.Scroller;
import android.widget.TextView;

import com.albetra.FmTmApplication;
import com.albetra.R;
import com.albetra.plan.FMShoppingPlanDetailActivity;
import com.albetra.plan.Rotate3dAnimation;

import java.util.HashMap;

public class ShoppingDetailListView extends FrameLayout implements GestureDetector.OnGestureListener {

	/**
	 * Header height in pixels, read from a dimension and made even in init; it is static, so every
	 * instance shares the value set by the most recently initialised one.
	 */
	public static int MAX_LENGTH = 0;

	private LinearLayout mFirstChild;

	public ListView mListView;

	public TextView totalView;

	/**
	 * Top offset used by onLayout; -MAX_LENGTH lays the header out half hidden above the list,
	 * which is the closed position.
	 */
	private int mPadding;

	private RelativeLayout layout1;

	/**
	 * Its top measures how far the header is open: -MAX_LENGTH/2 when closed, and release compares
	 * it with 0 to choose between refresh and close.
	 */
	private LinearLayout layout2;

	  /** while fling or snap to current position */
    private int mDestPadding;

    private 	float  density	= FmTmApplication.getInstance().getFMUtil().getDisplayMetrics().density;

    private GestureDetector mDetector;

    private OnRefreshListioner mRefreshListioner;

    private boolean listviewDoScroll = false;

    /**
     * While true, dispatchTouchEvent refuses every event.
     */
    private boolean isFirstLoading = false;

    private FlingRunnable mFlinger;

    private Context mContext;

    /**
     * Starts at 0, which behaves like -1 in every check made on it.
     */
    private int mState;

    private boolean mPendingRemoved = false;

    /**
     * Lets onScroll send message 9 at most once per gesture; cleared on ACTION_UP and
     * ACTION_CANCEL.
     */
    private boolean isShow = false;

    float depth;

    /**
     * Replaced by MAX_LENGTH in init; kept as a float so halves keep their fractions in
     * comparisons.
     */
    float headHeight = 76F;

    /**
     * Half of this width is passed to every Rotate3dAnimation created in onScroll.
     */
    int screenWidth = FmTmApplication.getInstance().getFMUtil().getDisplayMetrics().widthPixels;

    private HashMap<String, Integer> soundData;
	private SoundPool mSoundPool;
    /**
     * These two flags act as a latch so each pull sound plays once per crossing of the
     * header-height threshold; release resets them so the abort sound plays only after the commit
     * sound has.
     */
    private boolean insert_commit_pull = false;
    private boolean insert_abort_pull = true;

	public ShoppingDetailListView(Context context) {
		super(context);
		mContext = context;
		// The detector and mContext are set before init, which needs both: initSound loads through
		// mContext and init disables long press on the detector.
		mDetector = new GestureDetector(context, this);
		mFlinger = new FlingRunnable();
		init();
	}

	public ShoppingDetailListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		mDetector = new GestureDetector(this);
		mFlinger = new FlingRunnable();
		init();
	}

	@Override
	protected void onFinishInflate() {// 从布局中孵化后会调用此方法，通常用来获取子View的引用
		super.onFinishInflate();
		// Children are fetched by index and cast, so the layout must declare a RelativeLayout, a
		// LinearLayout and a ListView in that order, or a ClassCastException follows.
		layout1 = (RelativeLayout) getChildAt(0);
		layout2 = (LinearLayout) getChildAt(1);
		mListView = (ListView) getChildAt(2);
		RelativeLayout footer = (RelativeLayout) LayoutInflater.from(getContext())
				.inflate(R.layout.shopping_plan_detail_footer, null);
		// totalView is public so callers can write the total into the footer.
		totalView =  (TextView)footer.findViewById(R.id.total);
		mListView.addFooterView(footer);
	}

	private void init() {
		initSound();
		MAX_LENGTH = getResources().getDimensionPixelSize(R.dimen.shopping_plan_detail_head);
		// The height is rounded up to even so that the half height used by the closed header and
		// the comparisons against -MAX_LENGTH/2 is exact; e.g. 75 becomes 76, whose half is 38.
		if (MAX_LENGTH % 2 == 1) {
			MAX_LENGTH = MAX_LENGTH + 1;
		}
		headHeight = (float)MAX_LENGTH;
		this.setDrawingCacheEnabled(false);// 关掉缓存
		this.setBackgroundDrawable(null);// 删除ViewGroup自带的背景
		this.setClipChildren(false);// 允许子View绘制超出边界
		// Long press is turned off so a finger held still does not stop the detector from
		// reporting later scroll events.
		mDetector.setIsLongpressEnabled(false);
		// Starts closed; see onLayout.
		mPadding = -MAX_LENGTH;
	}
	 /**
     * Moves the header and the list by deltaY (lastY - y); deltaY > 0 moves
     * them up, deltaY < 0 moves them down.
     * 
     * @param deltaY
     *         the distance to move
     * @param snap
     *         true while the fling runnable drives the movement
     * @return false if the header is already fully closed and deltaY > 0
     */
    private boolean move(float deltaY, boolean snap) {
        boolean result = true;
        // An upward drag with the header already closed is not consumed: returning false lets
        // dispatchTouchEvent hand the move to the list, and mPadding is reset so a relayout keeps
        // the header closed.
        if (deltaY > 0.0F && layout2.getTop() <= -MAX_LENGTH/2) {
            mPadding = -MAX_LENGTH;
            return false;
        }else if(snap){
        	// While snapping, deltaY is clamped so layout2 stops exactly at mDestPadding; e.g. top
        	// 10, destination -38, deltaY 60 is cut to 48.
        	if(layout2.getTop()-deltaY < mDestPadding){
        		deltaY = layout2.getTop() - mDestPadding;
        	}
        	layout2.offsetTopAndBottom((int)-deltaY);
        	// With layout2 at or above the top edge, layout1 is parked: at -headHeight/2 once
        	// layout2 is fully closed, otherwise at 0 if the drag branch tagged it; below the edge
        	// it trails layout2 by half a header, e.g. layout2 at 20 with headHeight 76 puts
        	// layout1 at -18.
        	if(layout2.getTop() <= 0){
        		if(layout2.getTop() <= -headHeight/2){
        			layout1.setTag(null);
        			layout1.offsetTopAndBottom(-layout1.getTop());
        			layout1.offsetTopAndBottom((int)(-headHeight/2));
        		}else{
        			String tag=(String)layout1.getTag();
        			if(!TextUtils.isEmpty(tag)){
        				layout1.setTag(null);
        				layout1.offsetTopAndBottom(-layout1.getTop());
        			}
        		}
        	}else{
        		layout1.offsetTopAndBottom(-layout1.getTop());
        		layout1.offsetTopAndBottom(layout2.getTop() - (int)(headHeight/2));
        	}
        	mListView.offsetTopAndBottom((int)-deltaY);
        	// A release at list top 100 with headHeight 76 sets mState 3 in scrollToUpdate, so the
        	// first snap step here triggers onRefresh; onRefresh moves mState on to 1, which keeps
        	// the refresh and sound from firing twice.
        	if(mState == 3 && mListView.getTop() >= headHeight/2){
        		mState = 2;
        		onRefresh();
        		play("insert_commit");
        	}
        	invalidate();
        }else if(mState != 1 || (mState == 1 && deltaY > 0) ){
        	// An upward drag is clamped so layout2 stops at the closed position; e.g. MAX_LENGTH
        	// 76, top -30 and deltaY 20 would reach -50, so deltaY is cut to 8.
        	if(deltaY > 0 && layout2.getTop()-deltaY < -MAX_LENGTH/2){
        		deltaY = layout2.getTop() + MAX_LENGTH/2;
        	}
        	layout2.offsetTopAndBottom((int)-deltaY);
        	// The tag "true" records that layout1 has been pinned at 0 while layout2 is within
        	// half a header of the top, so the pin is done once; lower down, layout1 trails
        	// layout2 by headHeight/2 and the tag is cleared.
        	if(layout2.getTop() <= headHeight/2){
        		String tag=(String)layout1.getTag();
        		if(TextUtils.isEmpty(tag)){
        			layout1.setTag("true");
        			layout1.offsetTopAndBottom(-layout1.getTop());
        		}
        	}else{
        		layout1.setTag(null);
        		layout1.offsetTopAndBottom(-layout1.getTop());
        		layout1.offsetTopAndBottom((int)(layout2.getTop() - headHeight/2));
        	}
        	mListView.offsetTopAndBottom((int)-deltaY);
        	invalidate();
        }else if(mState == 1 && deltaY < 0 && mFirstChild.getTop() <= 0){
        	if(mFirstChild.getTop()-deltaY > 0){
        		deltaY = mFirstChild.getTop();
        	}
        	mFirstChild.offsetTopAndBottom((int)-deltaY);
        	mListView.offsetTopAndBottom((int)-deltaY);
        	mPadding = mFirstChild.getTop();
        	invalidate();
        }else{
        	invalidate();
        }

        return result;
    }

    /**
     * Called when the finger is lifted: scrolls to the refresh position if the
     * header is pulled down, otherwise closes the header.
     * 
     * @return true if only the list scrolling flag was reset
     */

    private boolean release() {
    	boolean result = true;
    	insert_abort_pull = true;
    	insert_commit_pull = false;
    	// When this flag is set, the gesture belonged to the list, so only the flag is cleared and
    	// the header is not moved.
    	if (listviewDoScroll) {
            listviewDoScroll = false;
    	}else{
    		// A header pulled below the top edge goes to scrollToUpdate, which decides whether a
    		// refresh follows; anything higher just closes.
    		if (layout2.getTop() > 0) {
    			scrollToUpdate(false);
    		}else{
    			scrollToClose();
    		}
    		invalidate();
    		result = false;
    	}
        return result;
    }

    /**
     * scroll the header back to its closed position.
     */

    private void scrollToClose() {
    	// The snap clamp in move stops the scroll at mDestPadding, so the distance only has to
    	// reach at least that far.
    	mState = -1;
    	mDestPadding = -MAX_LENGTH / 2;
    	mFlinger.startUsingDistance((int) (headHeight / 2), 800);
    }

    /**
     * scroll the header back; a refresh follows if the list was pulled far enough.
     * @param load
     *         true to scroll a fixed distance
     */
    public void scrollToUpdate(boolean load) {
    	int top = mListView.getTop();
        // A refresh becomes pending only when the list has been pulled down a full header height,
        // e.g. 76 pixels for MAX_LENGTH 76; less than that only closes.
        if (top >= headHeight) {
            mState = 3;
        }else{
        	mState = -1;
        }
        // The cast applies to headHeight before the integer halving, so 76 gives -38.
        mDestPadding = -(int) headHeight / 2;
        if(load){
        	// Scrolls a fixed 50 pixels upward; the snap clamp in move still stops layout2 at
        	// mDestPadding.
        	mFlinger.startUsingDistance(50, 800);
        }else{
        	// Distance from layout2's current top to the closed position, e.g. top 30 with
        	// headHeight 76 gives 68.
        	mFlinger.startUsingDistance(layout2.getTop()+(int) headHeight / 2, 800);
        }
    }

    private void onRefresh() {
        // mState 1 makes ACTION_UP skip release and limits move's drag branch to upward moves
        // until the refresh is marked complete.
        mState = 1;
        if (mRefreshListioner != null) {
        	mRefreshListioner.onRefresh();
        }
    }

    /**
     * mark the refresh as finished
     */
    public void onRefreshComplete() {
        onRefreshComplete(null);
    }

    /**
     * mark the refresh as finished
     * @param lastUpdatedText not used
     */

   public void onRefreshComplete(String lastUpdatedText) {
        // Only records completion; the header does not move here, and a fling that ends in this
        // state resets it to -1 in FlingRunnable.run.
        mState = 2;
    }

    /**
     * Set on ACTION_DOWN before the detector runs and cleared in the down case afterwards; while
     * set, every event other than a down is refused.
     */
    private boolean mLongPressing ;

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
    	
    	if (isFirstLoading) {
    		return false;
    	}
    	
        float y = ev.getY();

        boolean handled = false;

        int action = ev.getAction();
        
        if(mLongPressing && action!=MotionEvent.ACTION_DOWN){
            return false;
        }
        
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            mLongPressing = true;
        }
 
        // Every event goes through the detector first; on moves handled reflects onScroll, and on
        // lifts it reflects onFling.
        handled = mDetector.onTouchEvent(ev);

        switch (action) {
            case MotionEvent.ACTION_DOWN:
            	mLongPressing = false;
                mPendingRemoved = false;
                lastY = y;
                // A down is always forwarded so children can begin their own handling of the
                // gesture.
                super.dispatchTouchEvent(ev);
                break;
 
            case MotionEvent.ACTION_MOVE:
                // A positive deltaY means the finger moved up, matching the sign move expects.
                float deltaY = lastY - y;
                
                lastY = y;
                
                if (!mPendingRemoved) {
                    mPendingRemoved = true;
                }
                
                // With the header closed and the move not consumed, the children get the event so
                // the list scrolls normally; an exception thrown there is printed and the event is
                // reported as handled.
                if (!handled && layout2.getTop() == -MAX_LENGTH/2){
						try {
							return super.dispatchTouchEvent(ev);
						} catch (Exception e) {
							e.printStackTrace();
							return true;
						}
                }
 
                if (handled && mListView.getTop() > 0 && deltaY < 0){//cancel the event when ui is moving.
                	// The event's action is changed in place, so the children see a cancel instead
                	// of this move.
                	ev.setAction(MotionEvent.ACTION_CANCEL);
                	super.dispatchTouchEvent(ev);
                }
                break;
            case MotionEvent.ACTION_UP:
            	isShow = false;
				// With size 0, message 8 is sent on every lift, paired with the message 9 that
				// onScroll sends at most once per gesture.
				if (FMShoppingPlanDetailActivity.size == 0
						&& FMShoppingPlanDetailActivity.mHandler != null) {
					Message msg = new Message();
					msg.what = 8;
					FMShoppingPlanDetailActivity.mHandler.sendMessage(msg);
				}
                boolean visible = false;
                // visible is true when the lift point lies within the list's vertical span.
                if(mListView.getTop() <= ev.getY() && ev.getY() <= mListView.getBottom()){
                	visible = true;
                }
                // The header takes the lift when the detector consumed it, the header is open or
                // the finger left the list, unless a refresh is running; otherwise the children
                // receive it, e.g. as a tap.
                if ((handled || layout2.getTop() != -MAX_LENGTH/2 || !visible) && mState != 1){
                	release();
                }else{
                	super.dispatchTouchEvent(ev);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            	isShow = false;
				if (FMShoppingPlanDetailActivity.size == 0
						&& FMShoppingPlanDetailActivity.mHandler != null) {
					Message msg = new Message();
					msg.what = 8;
					FMShoppingPlanDetailActivity.mHandler.sendMessage(msg);
				}
                // A cancel always releases the header, even during a refresh, and is then
                // forwarded.
                release();
                super.dispatchTouchEvent(ev);
                break;
            default:
                break;
        }
 
        // Every event is reported as consumed, so the parent never gets it back.
        return true;
    }

    private float lastY;

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
            float velocityY) {
        getParent().requestDisallowInterceptTouchEvent(true);// 让父控件不拦截触摸事件
        View view = mListView.getChildAt(0);
        if(view!=null){
        	 // The first visible row's height serves as the swipe threshold and as the height
        	 // assumed for every row.
        	 int rowHeight = view.getHeight();
        	 // E.g. with rowHeight 100, a horizontal travel of 250 and a vertical travel of 40
        	 // count as a horizontal swipe.
        	 if (Math.abs(e1.getX() - e2.getX()) > rowHeight && Math.abs(e2.getY() - e1.getY()) < rowHeight) {//fling left or fling right
        		 float downY =  e1.getY();
        		 int position = -1;
        		 int firstPosition = mListView.getFirstVisiblePosition();
        		 int lastPosition = mListView.getLastVisiblePosition();
        		 // Finds the visible row whose vertical band contains the point where the finger
        		 // went down.
        		 for (int i = firstPosition; i <= lastPosition; i++) {
        			int viewTop = mListView.getChildAt(i - firstPosition).getTop();
        	       	if (downY > viewTop && downY < (viewTop + rowHeight)) {
        	       		position = i;
        	       		mListView.getChildAt(position - firstPosition).getScrollY();
        	       		break;
        	       	}
        		 }
        		 
        		 if (position >= 0) {
        			 if (FMShoppingPlanDetailActivity.mHandler != null) {
        				 // Message 1 carries a leftward swipe and message 2 a rightward one, each
        				 // with the row position in arg1.
        				 if (e1.getX() - e2.getX() >0) {
							final Message msg = new Message();
							msg.what = 1;
							msg.arg1 = position;
							FMShoppingPlanDetailActivity.mHandler.sendMessage(msg);
        				 } else {
        					final Message msg = new Message();
        					msg.what = 2;
							msg.arg1 = position;
							FMShoppingPlanDetailActivity.mHandler.sendMessage(msg);
        				 }
        			 }
        		 }
        		 
        		 // A horizontal swipe is claimed even when no row matched or no handler is set.
        		 return true;
        	 } else {
        		 return false;
        	 }
        }else{
        	return false;
        }
    }


    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // With mPadding at -MAX_LENGTH the header spans top/2 to 0 and the list starts at 0; e.g.
        // MAX_LENGTH 76 puts the header at -38..0.
        int top = mPadding;
        // Positions come only from mPadding, so any offsets move applied with offsetTopAndBottom
        // are replaced whenever layout runs again.
        int width = getMeasuredWidth();
        layout1.layout(0, top/2, width, MAX_LENGTH+top);
        layout2.layout(0, top/2, width, MAX_LENGTH+top);
        // The list keeps the full view height: with mPadding -MAX_LENGTH, its bottom is the
        // measured height.
        int height = this.getMeasuredHeight()+mPadding + MAX_LENGTH;
        mListView.layout(0, MAX_LENGTH+top, width, height);
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
            float distanceY) {
        boolean handled = false;
        boolean isOnTop = false;
        // An empty list counts as scrolled to the top so it can still be pulled.
        if (mListView.getCount() == 0) {
        	isOnTop = true;
        } else {
        	
            View firstVisibleChild = mListView.getChildAt(0);
            if (mListView.getFirstVisiblePosition() == 0 && firstVisibleChild != null
                    && firstVisibleChild.getTop() == 0) {
                isOnTop = true;
            }
        }
        // distanceY < 0 means sliding down; take over when the list is at its top
        // or the header is already shown
        if ((distanceY < 0 && isOnTop || getChildAt(1).getTop() > (-MAX_LENGTH/2))) {
        	if(!isShow && FMShoppingPlanDetailActivity.size == 0){
        		isShow = true;
        		if (FMShoppingPlanDetailActivity.mHandler != null) {
        			final Message msg = new Message();
					msg.what = 9;
					FMShoppingPlanDetailActivity.mHandler.sendMessage(msg);
        		}
        	}
           // handled follows move, so an upward drag on a closed header leaves the event to the
           // list.
           handled = move(distanceY, false);
           // depth is the total downward travel since the finger went down, not the distance of
           // this step.
           depth = e2.getY() - e1.getY();
           if (depth > 0) {
			// Past one header height, both layers get a zero-angle pose and the commit sound plays
			// once.
			if (depth > headHeight) {
				depth = headHeight;
				layout2.clearAnimation();
				Rotate3dAnimation rotateAnim = new Rotate3dAnimation(0, 0,
						screenWidth / 2, headHeight, 0, false);
				// The long duration lets each pose outlast a drag step; the next scroll event
				// clears it and starts a new one.
				rotateAnim.setDuration(100000);
				layout2.startAnimation(rotateAnim);
				layout1.clearAnimation();
				Rotate3dAnimation rotateAnim1 = new Rotate3dAnimation(0, 0,
						screenWidth / 2, headHeight, 0, false);
				rotateAnim1.setDuration(100000);
				layout1.startAnimation(rotateAnim1);
				if(!insert_commit_pull){
					insert_commit_pull = true;
					insert_abort_pull = false;
					play("insert_commit_pull");
				}
			} else {
				depth = headHeight - depth;
				// The fold angle shrinks as the drag grows: headHeight 76 and depth 19 give
				// (76-19)/76*90 = 67.5, while depth 76 gives 0.
				float rotate = depth / headHeight * 90;
				layout2.clearAnimation();
				Rotate3dAnimation rotateAnim = new Rotate3dAnimation(rotate, 0,
						screenWidth / 2, headHeight / 2, 0, false);
				rotateAnim.setDuration(100000);
				layout2.startAnimation(rotateAnim);
				layout1.clearAnimation();
				// layout1 gets the opposite angle.
				Rotate3dAnimation rotateAnim1 = new Rotate3dAnimation(-rotate,
						0, screenWidth / 2, 0, 0, false);
				rotateAnim1.setDuration(100000);
				layout1.startAnimation(rotateAnim1);
				if(!insert_abort_pull){
					insert_abort_pull = true;
					insert_commit_pull = false;
					play("insert_abort_pull");
				}
			}
           }
        }
        return handled;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    public void setRefreshListener(OnRefreshListioner refreshListioner) {
    	this.mRefreshListioner = refreshListioner;
    }
 

    /** 
     * the call back interface for refresh refreshListView 
     */
    public interface OnRefreshListioner {
        public void onRefresh();
    }
    
	/**
	 * Drives snapping: a Scroller produces positions over time, and each posted frame passes the
	 * change since the previous frame to move in snap mode.
	 */
	class FlingRunnable implements Runnable {
		private int mLastFlingY;
		private Scroller mScroller;
		public FlingRunnable() {
			mScroller = new Scroller(getContext());
		}
		private void startCommon() {
			// Removing pending posts keeps a single animation loop running when a new scroll
			// starts before the last one ends.
			removeCallbacks(this);
		}
		@Override
		public void run() {
			final Scroller scroller = mScroller;
			boolean more = scroller.computeScrollOffset();
			final int y = scroller.getCurrY();
			// E.g. positions 12 and then 30 give a step of 18.
			int delta = y - mLastFlingY;
			if (more) {
				move(delta,true);
				mLastFlingY = y;
				post(this);
			} else {
				removeCallbacks(this);
				// A refresh that finished during the animation is marked as nothing pending once
				// the animation ends.
				if(mState == 2){
					mState = -1;
				}
			}
		}
 
		public void startUsingDistance(int distance, int duration) {
			// A zero distance becomes -1, so the scroller still runs one pixel downward.
			if (distance == 0) {
				distance--;
			}
			startCommon();
			// The Scroller starts at 0, so the last position is reset to match.
			mLastFlingY = 0;
			mScroller.startScroll(0, 0, 0, distance, duration);
			post(this);
		}
	}
	

    public void play(String sound) {
		// Each sound plays on a new thread; the key must be one loaded in initSound.
		new playSound(sound).start();
	}
	
	class playSound extends Thread {
		private String sound;
		public playSound(String key) {
			this.sound = key;
		}
		
		@Override
		public void run() {
			super.run();
			play(this.sound);
		}

		private void play(String sound) {
			AudioManager audioManager  = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
			
			float curVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
			float maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
			// Volume is the ring stream's current level over its maximum, e.g. 5 of 7 gives about
			// 0.71, and it is applied to both channels.
			float volume = curVolume / maxVolume;
			
			mSoundPool.play(soundData.get(sound), volume, volume, 0, 0, 1f);
		}
	}
	
	private void initSound() {
		// Only one stream plays at a time; loading is asynchronous, so a sound played before its
		// load finishes may stay silent.
		mSoundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
		soundData = new HashMap<String, Integer>();
		soundData.put("incompletion_seq1", mSoundPool.load(mContext,
				R.raw.incompletion_seq1, 1));
		soundData.put("insert_abort", mSoundPool.load(mContext,
				R.raw.insert_abort, 1));
		soundData.put("insert_abort_pull", mSoundPool.load(mContext,
				R.raw.insert_abort_pull, 1));
		soundData.put("insert_commit", mSoundPool.load(mContext,
				R.raw.insert_commit, 1));
		soundData.put("insert_commit_pull", mSoundPool.load(mContext,
				R.raw.insert_commit_pull, 1));
		soundData
				.put("slide_left", mSoundPool.load(mContext, R.raw.slide_left, 1));
		soundData.put("string_scale1", mSoundPool.load(mContext,
				R.raw.string_scale1, 1));
	}
	
	public void onDestroy() {
		// After this the pool is null, so play must not be called again.
		if (soundData.size() > 0) {
			soundData.clear();
		}
		// 释放SoundPool的资源
		if (mSoundPool != null) {
			mSoundPool.release();
			mSoundPool = null;
		}
	}

   
}
