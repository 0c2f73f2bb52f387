/*
 * Stacks an inflated header row above the ListView that is the layout's second child, and turns
 * vertical drags at the top of the list into a pull-down header that tilts with a 3D rotation and
 * plays sounds. Touches go through dispatchTouchEvent to a GestureDetector, whose onScroll moves
 * both views through move. Releasing a touch hands off to FlingRunnable, which replays a Scroller
 * frame by frame through move(delta, true). The touch and fling paths share mPadding (read by
 * onLayout), mState, depth and the scrolling flag. Horizontal swipes over a row, and touches while
 * the plan list is empty, are reported to FMShoppingPlanActivity.mHandler as messages.
 */
package com.albetra.view;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Message;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Scroller;
import android.widget.TextView;

import com.albetra.FmTmApplication;
import com.albetra.R;
import com.albetra.plan.FMShoppingPlanActivity;
import com.albetra.plan.FMShoppingPlanManager;
import com.albetra.plan.Rotate3dAnimation;

import java.util.HashMap;

public class ShoppingPlanListView extends FrameLayout implements GestureDetector.OnGestureListener{
	
	private boolean listviewDoScroll = false;
	public TextView planName;
	private GestureDetector mDetector = null;
	private FlingRunnable mFlinger = null;
	private int mState;
	/**
	 * While true, dispatchTouchEvent returns false without handling the event or passing it on.
	 */
	private boolean isFirstLoading=false;

	private boolean mPendingRemoved = false;
	/**
	 * Static, so the header height in pixels is shared by every instance and rewritten by each
	 * instance's init.
	 */
	public static int MAX_LENGTH = 0;
	private View mFirstChild = null;
	/**
	 * Current top of the header, which onLayout uses to place both children; -MAX_LENGTH means
	 * fully hidden above the top edge.
	 */
	private int mPadding = 0;
	/**
	 * Lowest header top a fling may reach in move.
	 */
	private int mDestPadding = 0;
	public ListView mListView = null;
	private Context mContext;
	private OnRefreshListioner mRefreshListioner;
	/**
	 * Visible header height computed in onScroll and reused by release to pick the closing
	 * animation.
	 */
	float depth;
	private int screenWidth = FmTmApplication.getInstance().getFMUtil()
								.getDisplayMetrics().widthPixels;
	private float lastY;
	private float density = FmTmApplication.getInstance().getFMUtil()
								.getDisplayMetrics().density;//手机密度
	View view;
	private boolean scrolling = false;
	/**
	 * Only ACTION_DOWN gets past the gate while this is true; the down case sets it false again
	 * before later events arrive.
	 */
	private boolean mLongPressing;
	private SoundPool mSoundPool;
	private HashMap< String , Integer > soundData;
	/**
	 * These two latches make each pull sound play once per crossing of the full-height threshold;
	 * release resets them to the abort side.
	 */
	private boolean insert_commit_pull = false;
	private boolean insert_abort_pull = true;
	private OnDispatchKeyEventPreImeListener onDispatchKeyEventPreImeListener;


	/**
	 * mContext and mDetector must be set before init, because initSound loads sounds through
	 * mContext and init turns off long press on mDetector.
	 */
	public ShoppingPlanListView(Context context) {
		super(context);
		mContext = context;
		mDetector = new GestureDetector(context, this);
		mFlinger = new FlingRunnable();
		init();
		addRefreshBar();
	}

	public ShoppingPlanListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		mDetector = new GestureDetector(this);
		mFlinger = new FlingRunnable();
		init();
		addRefreshBar();
	}
	
	/**
	 * Set true by release and cleared when the fling ends; while set, onScroll ignores drags.
	 */
	synchronized void setScrollingFlag(boolean flag)
	{
		scrolling = flag;
	}
	
	
	/**
	 * The header is added here, before any XML children, so it is child 0 and the inflated list
	 * becomes child 1.
	 */
	private void addRefreshBar() {
		view =  LayoutInflater.from(getContext())
				.inflate(R.layout.shopping_plan_list_item,
						null);
		planName = (TextView)view.findViewById(R.id.planName);
		planName.setFocusable(false);
		addView(view);
		mFirstChild = view;
	}
	
	/**
	 * Throws if child 1 is not a ListView; an absent child gives null and fails at addFooterView.
	 */
	protected void onFinishInflate() {
		super.onFinishInflate();
		mListView = (ListView) getChildAt(1);

		LinearLayout footer=(LinearLayout)LayoutInflater.from(getContext())
				.inflate(R.layout.shopping_plan_footer, null);
		
		mListView.addFooterView(footer);

	}
	
	/**
	 * The listener sees key events before the IME; returning true consumes them.
	 */
	public boolean dispatchKeyEventPreIme(KeyEvent event) {
		if (onDispatchKeyEventPreImeListener != null && onDispatchKeyEventPreImeListener.onDispatchKeyEventPreIme(event)) {
			return true;
		}else{
			return super.dispatchKeyEventPreIme(event);
		}
		
	}
	
	private void init(){
		initSound();
		MAX_LENGTH = getResources().getDimensionPixelSize(R.dimen.shopping_plan_head);
		this.setDrawingCacheEnabled(false);
		this.setBackgroundDrawable(null);
		// Lets the rotated header draw outside this view's bounds.
		this.setClipChildren(false);
		// With long press off, a held finger keeps producing onScroll calls.
		mDetector.setIsLongpressEnabled(false);
		// The first layout places the header fully above the top edge.
		mPadding = -MAX_LENGTH;
	}
	
	/**
	 * dy is lastY minus current Y, so a positive dy is an upward finger move and pushes both views
	 * up. Returns false when the header is already fully hidden or gets clamped back to
	 * -MAX_LENGTH.
	 */
	private boolean move(float dy ,boolean flinger){
		boolean ok = false;
		
		// An upward move with the header already hidden moves nothing and returns false.
		if(dy > 0 && mFirstChild.getTop() == -MAX_LENGTH){
			mPadding = -MAX_LENGTH;
		}else{
			if(flinger){
				// During a fling the header never goes above mDestPadding.
				if(mFirstChild.getTop()-dy <  mDestPadding){
					dy = mFirstChild.getTop() - mDestPadding;
				}
				mFirstChild.offsetTopAndBottom((int)-dy);
				
				// Once the list top reaches MAX_LENGTH while waiting to refresh, the refresh fires
				// and mState becomes REFRESHING, so this runs once per pull.
				if(mState == STATE_RELEASE_TO_REFRESH && mListView.getTop() >= MAX_LENGTH){
					mFirstChild.clearAnimation();
					mFirstChild.setVisibility(View.GONE);
					onRefresh();
					play("insert_commit");
				}
				mPadding = mFirstChild.getTop();
				
				// When closing, the list follows the header; after a refresh completes, the list
				// top is pinned to the header top, but never above 0.
				if(mState == STATE_CLOSING){
					mListView.offsetTopAndBottom((int)-dy);
				}else if(mState == STATE_REFRESH_COMPLETE){
					mListView.offsetTopAndBottom(- mListView.getTop());
					if(mPadding > 0){
						mListView.offsetTopAndBottom(mPadding);
					}
				}
				invalidate();
				ok = true;
			}else{
				// An ordinary drag moves both views together; during a refresh a downward drag may
				// only bring the header back to top 0.
				if(mState != STATE_REFRESHING || dy > 0){
					mFirstChild.offsetTopAndBottom((int)-dy);
					mListView.offsetTopAndBottom((int)-dy);
					mPadding = mFirstChild.getTop();
				}else if(mState==STATE_REFRESHING && dy < 0 && mFirstChild.getTop()<= 0){
					
					// With the top at -30 and dy -50, dy becomes -30 and the header stops at
					// exactly 0.
					if(mFirstChild.getTop()-dy >0){
						dy = mFirstChild.getTop();
					}
					
					mFirstChild.offsetTopAndBottom((int)-dy);
					mListView.offsetTopAndBottom((int)-dy);
					
					mPadding = mFirstChild.getTop();
				}
				// Snap back to exactly -MAX_LENGTH if an upward drag overshot the hidden position.
				if(dy > 0 && mFirstChild.getTop() <= -MAX_LENGTH){
					mPadding = -MAX_LENGTH;
					dy = -MAX_LENGTH - mFirstChild.getTop();
					mFirstChild.offsetTopAndBottom((int)dy);
					mListView.offsetTopAndBottom((int)dy);
					mPadding = mFirstChild.getTop();
					invalidate();
				}else{
					invalidate();
					ok = true;
				}
			}
		}
		return ok;
	}
	
	/**
	 * Runs on ACTION_UP or ACTION_CANCEL. A header pulled past full height starts a refresh;
	 * otherwise the header tilts away and closes.
	 */
	private boolean release(){
		boolean flag = false;
		insert_abort_pull = true;
		insert_commit_pull = false;
		// Blocks onScroll until FlingRunnable finishes.
		setScrollingFlag(true);
		if(listviewDoScroll){
			flag = true;
			listviewDoScroll = false;
		}else{
			if(mFirstChild.getTop() > 0){
				scrollToUpdate(false);
			}else {
				
				if(depth > 0){
					// At full depth no tilt is started, and the flat hold animation set in
					// onScroll remains.
					if(depth >= MAX_LENGTH){
						depth = MAX_LENGTH;
					}else{
						// Rotation starts from how far the header is showing. With MAX_LENGTH 100
						// and depth 30: depth becomes 70, start is 90 - 63 = 27 degrees, over 210
						// ms.
						depth = MAX_LENGTH - depth;
						float startDegrees = depth / MAX_LENGTH * 90f;
						startDegrees = 90f - startDegrees ;
						float endDegrees = 90F ;
						
						Rotate3dAnimation animation = new Rotate3dAnimation(startDegrees,
								endDegrees, screenWidth / 2, MAX_LENGTH, 0f, false);
						// Each remaining pixel adds 3 ms.
						animation.setDuration((long) (depth * 3));
						animation.setFillAfter(true);
						mFirstChild.clearAnimation();
						mFirstChild.startAnimation(animation);
						
					}
				}
				scrollToClose();
			}
			invalidate();
		}
		return flag;
		
	}
	// reached by the fling runnable once a finished refresh has been scrolled away
	private static final int STATE_DONE = -2;
	private static final int STATE_CLOSING = -1;
	private static final int STATE_REFRESHING = 1;
	private static final int STATE_REFRESH_COMPLETE = 2;
	private static final int STATE_RELEASE_TO_REFRESH = 3;
	/**
	 * move clamps to mDestPadding, so the header stops at -MAX_LENGTH even if less than MAX_LENGTH
	 * remains to travel.
	 */
	private void scrollToClose() {
		mState = STATE_CLOSING;
		mDestPadding = -MAX_LENGTH;
		mFlinger.startUsingDistance(MAX_LENGTH, 800);

	}

	public void scrollToUpdate(boolean bloading){
		mState = STATE_RELEASE_TO_REFRESH;
		mDestPadding = -MAX_LENGTH;
		if(bloading){
			// Uses a fixed 50 pixel travel instead of the header's position.
			mFlinger.startUsingDistance(50, 800);
		}else{
			// Travels from the header's current top back to -MAX_LENGTH; a top of 40 with
			// MAX_LENGTH 100 gives 140.
			mFlinger.startUsingDistance(mFirstChild.getTop() + MAX_LENGTH, 800);
		}
	}
	private void onRefresh(){
		mState = STATE_REFRESHING;
		if(mRefreshListioner != null){
			mRefreshListioner.onRefresh();
		}
		
	}
	public void onRefreshComplete(){
		onRefreshComplete(null);
	}
	/**
	 * lastUpdated is ignored; the new state makes later fling frames in move pin the list top.
	 */
	public void onRefreshComplete(String lastUpdated){
		mState = STATE_REFRESH_COMPLETE;
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Apart from the early return in ACTION_MOVE, every handled event returns true.
		boolean ret = false ;
		
		if (!isFirstLoading) {
		
			float y = ev.getY();
			int action = ev.getAction();
			if(!mLongPressing || action == MotionEvent.ACTION_DOWN){
				
				if ( ev.getAction() == MotionEvent.ACTION_DOWN)
				{
					mLongPressing = true;
				}
				
				ret = mDetector.onTouchEvent(ev);
				switch(action){
				case MotionEvent.ACTION_DOWN:
					mFirstChild.setVisibility(View.VISIBLE);
					mLongPressing = false;
					mPendingRemoved = false;
					lastY = y;
					super.dispatchTouchEvent(ev);
					break;
				case MotionEvent.ACTION_MOVE:
					float dy = lastY - y;
					lastY = y;
					
					if(!mPendingRemoved){
						mPendingRemoved = true;
					}
					
					// The detector passed on the event and the header is hidden, so the list
					// scrolls normally; an exception from the list is printed and the event counts
					// as consumed.
					if(!ret && mFirstChild.getTop() == -MAX_LENGTH){
						try {
							return super.dispatchTouchEvent(ev);
						} catch (Exception e) {
							e.printStackTrace();
							return true;
						}
					}else if(ret && mListView.getTop() > 0 && dy < 0){
						ev.setAction(MotionEvent.ACTION_CANCEL);
						super.dispatchTouchEvent(ev);
					}
					break;
				case MotionEvent.ACTION_CANCEL:
					if(FMShoppingPlanManager.getInstance().getPlanList().size()==0 && FMShoppingPlanActivity.mHandler != null){
						Message msg = new Message();
						msg.what = 8;
						FMShoppingPlanActivity.mHandler.sendMessage(msg);
					}
					release();
					super.dispatchTouchEvent(ev);
					break;
					
				case MotionEvent.ACTION_UP:
					if(FMShoppingPlanManager.getInstance().getPlanList().size()==0 && FMShoppingPlanActivity.mHandler != null){
						Message msg = new Message();
						msg.what = 8;
						FMShoppingPlanActivity.mHandler.sendMessage(msg);
					}
					// Both the event y and the list bounds are in this view's coordinates.
					boolean insideList = mListView.getTop() <= ev.getY() && ev.getY() <= mListView.getBottom()? true : false;
					// Plain taps inside the list, and every lift during a refresh, go to the list;
					// any other lift resets the header.
					if((!ret && mFirstChild.getTop() == -MAX_LENGTH && insideList == true)|| mState == STATE_REFRESHING){
						super.dispatchTouchEvent(ev);
					}else{
						release();
					}
					break;
				}
				ret = true;
			}
		}
		
		return ret;
	}
	
	public boolean onDown(MotionEvent e) {
		return false;
	}
	
	/**
	 * Reports a horizontal swipe over a row so the activity can slide it away.
	 */
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		boolean flag = false;
			getParent().requestDisallowInterceptTouchEvent(true);
			// The static scrolling flag blocks new swipes until the activity clears it.
			if(mListView.getAdapter().getCount()>0&&!FMShoppingPlanActivity.scrolling ){
				int pos = -1;
				int childHeight = mListView.getChildAt(0).getHeight();
				
				// The swipe is horizontal only if it moves more than half a row height in x and
				// less than half in y; with 120 pixel rows that is over 60 across and under 60
				// down.
				if (Math.abs(e1.getX() - e2.getX()) > childHeight/2
						&& Math.abs(e2.getY() - e1.getY()) < childHeight/2) {
					
					float downY = e1.getY();
					int firstPosition = mListView.getFirstVisiblePosition();
					int lastPosition = mListView.getLastVisiblePosition();
					// Finds the row under the press, assuming every row is as tall as the first
					// visible one.
					for (int i = firstPosition; i <= lastPosition; i++) {
						int childTop = mListView.getChildAt(i - firstPosition).getTop();
						if (downY > childTop
								&& downY < childTop + childHeight) {
							pos = i;
							break;
						}
					}
					
					// The last adapter position holds the footer added in onFinishInflate, so it
					// never matches.
					if(pos >= 0 && pos + 1 < mListView.getAdapter().getCount()){
						float offsetX = 0;
						if (e1.getX() - e2.getX() > 0) {
							// The offset carries the direction past the screen edge; with a width
							// of 1080 and density 3, a left swipe gives -1200.
							offsetX = -screenWidth-40*density;
						} else {
							offsetX = screenWidth+40*density;
						}
						FMShoppingPlanActivity.scrolling = true;
						if (FMShoppingPlanActivity.mHandler != null) {
							Message msg = new Message();
							msg.what = 1;
							msg.arg1 = pos;
							msg.arg2 = (int)offsetX;
							FMShoppingPlanActivity.mHandler.sendMessage(msg);
						}
						flag = true;
					}
					
					return flag;
					
				}else{
					return false ;
				}
				
			}else{
				return false;
			}
	}

	/**
	 * The header sits at mPadding and is MAX_LENGTH tall, with the list right below it; the list's
	 * bottom moves down by the same amount. With MAX_LENGTH 100 and mPadding -100 the header spans
	 * -100..0 and the list starts at 0; with mPadding 40 the list starts at 140.
	 */
	protected void onLayout(boolean changed, int l, int t, int r, int b) {

		int top = mPadding;
		int w = getMeasuredWidth();
		mFirstChild.layout(0, top, w, top + MAX_LENGTH);
		int h = getMeasuredHeight() + mPadding + MAX_LENGTH;
		mListView.layout(0, top + MAX_LENGTH, w, h);
	}

	public void onLongPress(MotionEvent e) {
	}

	/**
	 * distanceY is the previous y minus the current y, so a negative value is a downward pull.
	 */
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		if(scrolling){
			return false;
		}
		
		boolean topFlag = false;
		if (mListView.getCount() == 0) {
			topFlag = true;
		} else {
			View firstChild = mListView.getChildAt(0);
			if (mListView.getFirstVisiblePosition() == 0 && firstChild != null
					&& firstChild.getTop() == 0) {
				topFlag = true;
			}
		}
		// The header moves when pulling down at the top of the list, or when the list is empty, or
		// whenever the header is already partly showing.
		if (distanceY < 0 && topFlag || getChildAt(0).getTop() > -MAX_LENGTH) {
			
			// Message 10 is sent on each such move while the plan list is empty.
			if(FMShoppingPlanManager.getInstance().getPlanList().size()==0 && FMShoppingPlanActivity.mHandler != null){
				Message msg = new Message();
				msg.what = 10;
				FMShoppingPlanActivity.mHandler.sendMessage(msg);
			}
			
			boolean ok = move(distanceY, false);
			// depth is how much of the header is visible. Past MAX_LENGTH the header is held flat
			// and the commit sound plays once; below it the header tilts, e.g. depth 25 gives
			// (75/100)*90 = 67.5 degrees.
			depth = mFirstChild.getTop() + MAX_LENGTH;
			if(depth > 0){
				if(depth > MAX_LENGTH){
					depth = MAX_LENGTH;
					mFirstChild.clearAnimation();
					// A 0 to 0 rotation over 100000 ms holds the header flat while the drag
					// continues.
					Rotate3dAnimation animation = new Rotate3dAnimation(0.0f,
							0.0f, screenWidth / 2, MAX_LENGTH, 0.0f, false);
					animation.setDuration(100000);
					mFirstChild.startAnimation(animation);
					
						if (!insert_commit_pull) {
						insert_commit_pull = true;
						insert_abort_pull = false;
						play("insert_commit_pull");
					}
				}
				else{
					depth = MAX_LENGTH - depth;
					float startDegrees = depth / MAX_LENGTH * 90f;
					mFirstChild.clearAnimation();
					Rotate3dAnimation animation = new Rotate3dAnimation(startDegrees, 0.0f, screenWidth / 2,
							MAX_LENGTH, 0.0f, false);
					animation.setDuration(100000);
					mFirstChild.startAnimation(animation);

					if (!insert_abort_pull) {
						insert_abort_pull = true;
						insert_commit_pull = false;
						play("insert_abort_pull");
					}
				}
			}
			
			return ok;
		}
		return false;
	}

	public void onShowPress(MotionEvent e) {
	}

	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	/**
	 * Runs on the UI thread by posting itself once per frame; each frame passes the Scroller's
	 * change since the last frame to move.
	 */
	class FlingRunnable implements Runnable {
		private Scroller mScroller;
		private int mLastFlingY;

		public FlingRunnable() {
			mScroller = new Scroller(getContext());
		}

		private void startCommon() {
			// Drops any pending frame so two fling chains never run at once.
			removeCallbacks(this);
		}

		public void run() {
			boolean more = mScroller.computeScrollOffset();
			int y = mScroller.getCurrY();
			int delta = y - mLastFlingY;
			if (more) {
				move(delta, true);
				mLastFlingY = y;
				post(this);
			} else {
				setScrollingFlag(false);
				removeCallbacks(this);
				// A fling that ends after onRefreshComplete moves the state to STATE_DONE.
				if(mState == STATE_REFRESH_COMPLETE){
					mState = STATE_DONE;
				}
			}
		}

		public void startUsingDistance(int distance, int duration) {
			// A zero distance becomes -1 so the Scroller still produces frames.
			if (distance == 0) {
				distance--;
			}

			startCommon();
			mLastFlingY = 0;
			mScroller.startScroll(0, 0, 0, distance, duration);
			post(this);
		}
	}

	public interface OnRefreshListioner{
		void onRefresh();
	}
	public void setRefreshListener(OnRefreshListioner refreshListioner){
		this.mRefreshListioner = refreshListioner;
	}

	public interface OnDispatchKeyEventPreImeListener {
		boolean onDispatchKeyEventPreIme(KeyEvent event);
	}
	
	
	/**
	 * Each call starts a new thread.
	 */
	public void play(String sound) {
		new playSound(sound).start();
	}

	private void initSound() {
		// With at most one stream, a new sound can cut off the one playing.
		mSoundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
		soundData = new HashMap<String, Integer>();
		
		soundData
				.put("incompletion_seq1",
						mSoundPool
								.load(mContext, R.raw.incompletion_seq1, 1));
		soundData.put("insert_abort",
				mSoundPool.load(mContext, R.raw.insert_abort, 1));
		soundData.put("insert_abort_pull",
				mSoundPool.load(mContext, R.raw.insert_abort_pull, 1));
		soundData.put("insert_commit",
				mSoundPool.load(mContext, R.raw.insert_commit, 1));
		soundData.put("insert_commit_pull",
				mSoundPool.load(mContext, R.raw.insert_commit_pull, 1));
		soundData.put("slide_left",
				mSoundPool.load(mContext, R.raw.slide_left, 1));
		soundData.put("string_scale1",mSoundPool.load(mContext, R.raw.string_scale1,1));
	}

	class playSound extends Thread {
		private String sound;

		public playSound(String sound) {
			this.sound = sound;
		}

		public void run() {
			super.run();
			play(this.sound);
		}

		private void play(String sound) {
			AudioManager audioManager = (AudioManager) mContext
					.getSystemService(Context.AUDIO_SERVICE);
			float streamVolumeCurrent = audioManager
					.getStreamVolume(AudioManager.STREAM_RING);
			float streamVolumeMax = audioManager
					.getStreamMaxVolume(AudioManager.STREAM_RING);
			// Playback uses the ring stream's fraction of its maximum; 5 of 7 gives about 0.71 on
			// both channels.
			float volume = streamVolumeCurrent / streamVolumeMax;
			
			// The name must be a key loaded in initSound; any other key gives null, which fails on
			// unboxing inside the sound thread.
			mSoundPool.play(soundData.get(sound), volume, volume, 0, 0,1.0f);
		}
	}

	public void setOnDispatchKeyEventPreImeListener(OnDispatchKeyEventPreImeListener onDispatchKeyEventPreImeListener) {
		this.onDispatchKeyEventPreImeListener = onDispatchKeyEventPreImeListener;
	}
	
	/**
	 * The sound ids only belong to this pool, so they are cleared along with it.
	 */
	public void onDestroy() {
		if (soundData.size() > 0) {
			soundData.clear();
		}
		if (mSoundPool != null) {
			mSoundPool.release();
			mSoundPool = null;
		}
	}

}
