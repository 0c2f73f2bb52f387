/*
 * Hosts a pull-down header above a ListView and runs pull-to-refresh, row swipes and sound cues
 * from one touch pipeline. dispatchTouchEvent feeds each event to a GestureDetector, whose
 * onScroll drags header and list through moveHead while tilting the header with
 * PivotRotateAnimation. On release or cancel, settleHead starts the HeadScroller for the return
 * trip, and moveHead's fromHandler branch handles those steps. Pulling the header past its full
 * height and letting go hides it, calls the RefreshListener2 and plays a commit sound, while
 * horizontal flings over a row are posted to FMShoppingPlanActivity.handler. headTop, kept current
 * by moveHead, is what onLayout uses to place both children.
 */
package com.albetra.feimaor.view;

import android.content.Context;
import android.media.SoundPool;
import android.os.Message;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.albetra.feimaor.FeimaorApplication;
import com.albetra.feimaor.R;
import com.albetra.feimaor.plan.FMShoppingPlanActivity;
import com.albetra.feimaor.plan.PlanManager;
import com.albetra.feimaor.plan.PivotRotateAnimation;

import java.util.HashMap;

public class ShoppingPlanListView extends FrameLayout implements
		GestureDetector.OnGestureListener {
	SoundPool soundPool;
	HashMap soundIds;
	private HeadScroller scrollHandler;
	private boolean touchDisabled = false;
	private boolean touchStarted = false;
	private boolean moved = false;
	private int screenWidth = FeimaorApplication.getInstance().getUtil()
			.getDisplayMetrics().widthPixels;
	private float density = FeimaorApplication.getInstance().getUtil()
			.getDisplayMetrics().density;
	/**
	 * Pixel height of the header, read from R.dimen.shopping_plan_head by each instance; it is
	 * static and public, so all instances share the last value read.
	 */
	public static int headHeight = 0;
	/**
	 * Set true by settleHead on every release or cancel; while it is true, onScroll ignores drags.
	 */
	private boolean scrollLocked = false;
	/**
	 * With pullAborted, this makes each pull sound play once per threshold crossing: commit when
	 * the header passes full height, abort when it drops back; pullAborted starting true means no
	 * abort sound before the first commit.
	 */
	private boolean pullCommitted = false;
	private boolean pullAborted = true;
	private boolean skipSettle = false;
	Context context;
	/**
	 * Visible header height after a drag, but onScroll overwrites it with the hidden gap
	 * (headHeight minus visible) whenever the header is not past full height, and settleHead
	 * converts it back.
	 */
	float pullDistance;
	private LinearLayout headLayout;
	public ListView listView;
	public TextView planNameView;
	View headView;
	/**
	 * Header phase: -1 collapsing after an incomplete pull, 1 after a committed refresh, 2 set by
	 * markRefreshing, 3 collapsing after a pull past full height, 0 before any release.
	 */
	int state;
	private RefreshListener2 refreshListener;
	private float lastY;

	public ShoppingPlanListView(Context context) {
		super(context);
		this.context = context;
		// The detector must exist before initSoundsAndSize, which turns off its long press.
		gestureDetector = new GestureDetector(context, this);
		scrollHandler = new HeadScroller(this);
		initSoundsAndSize();
		initHeadView();
	}

	final synchronized void setScrollLocked(boolean scrollLocked) {
		this.scrollLocked = scrollLocked;
	}

	/**
	 * Shows the current plan name in the header; moveHead rereads it after each committed pull.
	 */
	private void initHeadView() {
		headView = LayoutInflater.from(getContext()).inflate(
				R.layout.shopping_plan_head, null);
		planNameView = (TextView) headView.findViewById(R.id.planName);
		planNameView.setText(PlanManager.getInstance().getCurrentPlanName());
		addView(headView);
		headLayout = (LinearLayout) headView;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Child 0 is the header added in the constructor, so the first child declared in XML ends
		// up at index 1.
		listView = (ListView) getChildAt(1);
		LinearLayout footer = (LinearLayout) LayoutInflater.from(getContext())
				.inflate(R.layout.shopping_plan_footer, null);
		listView.addFooterView(footer);
	}

	public ShoppingPlanListView(Context context, AttributeSet attributeset) {
		super(context, attributeset);
		this.context = context;
		gestureDetector = new GestureDetector(this);
		scrollHandler = new HeadScroller(this);
		initSoundsAndSize();
		initHeadView();
	}

	private void initSoundsAndSize() {
		// One stream at a time on stream type 3 (AudioManager.STREAM_MUSIC); each clip is stored
		// under the name playSound is later called with.
		soundPool = new SoundPool(1, 3, 0);
		soundIds = new HashMap();
		soundIds.put("incompletion_seq1", Integer.valueOf(soundPool.load(
				context, R.raw.incompletion_seq1, 1)));
		soundIds.put("insert_abort", Integer.valueOf(soundPool.load(context,
				R.raw.insert_abort, 1)));
		soundIds.put("insert_abort_pull", Integer.valueOf(soundPool.load(
				context, R.raw.insert_abort_pull, 1)));
		soundIds.put("insert_commit", Integer.valueOf(soundPool.load(context,
				R.raw.insert_commit, 1)));
		soundIds.put("insert_commit_pull", Integer.valueOf(soundPool.load(
				context, R.raw.insert_commit_pull, 1)));
		soundIds.put("slide_left", Integer.valueOf(soundPool.load(context,
				R.raw.slide_left, 1)));
		soundIds.put("string_scale1", Integer.valueOf(soundPool.load(context,
				R.raw.string_scale1, 1)));
		headHeight = getResources().getDimensionPixelSize(
				R.dimen.shopping_plan_head);

		setDrawingCacheEnabled(false);
		setBackgroundDrawable(null);
		setClipChildren(false);
		gestureDetector.setIsLongpressEnabled(false);
		// Starts with the header laid out just above the top edge, fully hidden.
		headTop = -headHeight;
	}

	// Moves the head view (and the list) by the given distance; fromHandler
	// is true when driven by the scroller after the finger is released.
	final boolean moveHead(float distance, boolean fromHandler) {
		boolean handled = false;

		// An upward drag (positive distance, previous minus current Y) while the header is fully
		// hidden moves nothing and reports unhandled, so the list keeps the scroll.
		if (distance > 0.0F && headLayout.getTop() == -headHeight) {
			headTop = -headHeight;
		} else if (fromHandler) {
			// Keeps the header from rising past limitTop: top -80, distance 30 and limitTop -100
			// give a distance of 20, stopping at -100.
			if (headLayout.getTop() - distance < limitTop)
				distance = headLayout.getTop() - limitTop;

			headLayout.offsetTopAndBottom((int) -distance);

			// In state 3 the list is not moved in this branch, so once its top is at or below
			// headHeight the header is hidden, state becomes 1, the listener refreshes, the commit
			// sound plays and the plan name is reread.
			if (state == 3 && listView.getTop() >= headHeight) {
				headLayout.clearAnimation();
				headLayout.setVisibility(View.GONE);
				state = 1;
				if (refreshListener != null) {
					refreshListener.onRefresh();
				}
				playSound("insert_commit");
				planNameView.setText(PlanManager.getInstance().getCurrentPlanName());
			}

			headTop = headLayout.getTop();

			// Only an incomplete-pull collapse moves the list with the header; in state 2 the list
			// top is pinned at 0, or at headTop while that is positive.
			if (state == -1)
				listView.offsetTopAndBottom((int) -distance);
			else if (state == 2) {
				listView.offsetTopAndBottom(-listView.getTop());
				if (headTop > 0)
					listView.offsetTopAndBottom(headTop);
			}

			invalidate();
			handled = true;
		} else {
			// The test reduces to state 1 with a non-positive distance; then only a downward drag
			// with the header top at or below 0 moves, clamped so the header top stops at 0. Any
			// other state, or an upward drag, moves header and list together.
			if (state == 1 && (state != 1 || !(distance > 0.0F))) {
				if (state == 1 && distance < 0.0F && headLayout.getTop() <= 0) {
					if (headLayout.getTop() - distance > 0.0F)
						distance = headLayout.getTop();
					headLayout.offsetTopAndBottom((int) -distance);
					listView.offsetTopAndBottom((int) -distance);
					headTop = headLayout.getTop();
				}
			} else {
				headLayout.offsetTopAndBottom((int) -distance);
				listView.offsetTopAndBottom((int) -distance);
				headTop = headLayout.getTop();
			}

			// If an upward drag pushed the header past -headHeight, both views are shifted back:
			// top -90 with distance 30 reaches -120, and a correction of 20 restores -100; the
			// call then reports unhandled.
			if (distance <= 0.0F || headLayout.getTop() > -headHeight) {
				invalidate();
				handled = true;
			} else {
				headTop = -headHeight;

				float correction = -headHeight - headLayout.getTop();
				headLayout.offsetTopAndBottom((int) correction);
				listView.offsetTopAndBottom((int) correction);
				headTop = headLayout.getTop();

				invalidate();
			}
		}

		return handled;
	}

	/**
	 * Locks onScroll and picks the return path from where the header ended; returns true only when
	 * skipSettle consumes the call.
	 */
	private boolean settleHead() {
		pullAborted = true;
		pullCommitted = false;
		setScrollLocked(true);
		boolean result;

		if (skipSettle) {
			skipSettle = false;
			result = true;
		} else {
			// A header top above 0 means the pull went beyond full height, so state 3 scrolls it
			// up by top plus headHeight, back to hidden.
			if (headLayout.getTop() > 0) {
				state = 3;
				limitTop = -headHeight;

				scrollHandler.startScroll((int) (headLayout.getTop() + headHeight));
			} else {
				if (pullDistance > 0.0F) {
					if (pullDistance >= headHeight) {
						pullDistance = headHeight;
					} else {
						// This turns the stored gap back into the visible height. With headHeight
						// 100 and 40 px shown, onScroll stored 60, this gives 40, and the start
						// angle is 90 - 0.4*90 = 54, matching the last drag frame; the tilt to 90
						// then runs 120 ms.
						pullDistance = headHeight - pullDistance;

						float startDegrees = 90.0F - (float) (pullDistance / headHeight)
								* 90.0F;

						PivotRotateAnimation animation = new PivotRotateAnimation(
								startDegrees, 90.0F, screenWidth / 2, headHeight);

						animation
								.setDuration((long) (pullDistance * 3.0F));
						animation.setFillAfter(true);

						headLayout.clearAnimation();
						headLayout.startAnimation(animation);
					}
				}

				// An incomplete pull collapses with the list following; the scroller's full
				// headHeight distance is bounded by the limitTop clamp in moveHead.
				state = -1;

				limitTop = -headHeight;

				scrollHandler.startScroll(headHeight);
			}

			invalidate();
			result = false;
		}

		return result;
	}

	public final void markRefreshing() {
		// State 2 makes handler steps in moveHead pin the list instead of moving it with the
		// header.
		state = 2;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		boolean ret = true;
		if (touchDisabled)
			return false;

		float y = event.getY();

		int action = event.getAction();

		if (touchStarted && action != 0) {
			return false;
		}
		if (event.getAction() == 0)
			touchStarted = true;

		// Every event reaches the GestureDetector first; children receive it only on the paths
		// below, so a drag that moves the header never reaches the list.
		boolean isonTouchEvent = gestureDetector.onTouchEvent(event);

		switch (action) {
		default:
			break;

		case 0:
			// A new touch re-shows the header, which moveHead sets to GONE after a commit, and the
			// down always reaches the children so the list can begin its own press or scroll.
			headLayout.setVisibility(View.VISIBLE);
			touchStarted = false;
			moved = false;
			this.lastY = y;
			ret = true;
			super.dispatchTouchEvent(event);
			break;

		case 1:
			// With no items left, message 8 goes to the activity handler on each release and
			// cancel.
			if (PlanManager.getInstance().getItems().size() == 0
					&& FMShoppingPlanActivity.handler != null) {
				Message message = new Message();
				message.what = 8;
				FMShoppingPlanActivity.handler.sendMessage(message);

			}
			boolean inList = ((float) listView.getTop() <= event.getY() && event
					.getY() <= (float) (listView.getBottom())) ? true : false;
			// The release goes to the children only when the detector ignored it, the header is
			// hidden and the finger is over the list; otherwise, outside state 1, settleHead takes
			// over.
			if (isonTouchEvent || headLayout.getTop() != -headHeight || !inList) {
				if (this.state == 1)
					super.dispatchTouchEvent(event);
				else {
					inList = settleHead();
				}
			} else {
				super.dispatchTouchEvent(event);
			}

			ret = true;

			break;

		case 2:
			float deltaY = this.lastY - y;
			this.lastY = y;

			if (!moved)
				moved = true;

			// With the header hidden and the detector not consuming the move, the list scrolls
			// normally. A consumed downward move with the list below the top edge is rewritten as
			// a cancel (action 3), so the list drops its own press or scroll.
			if (isonTouchEvent || this.headLayout.getTop() != -headHeight) {
				if (isonTouchEvent && this.listView.getTop() > 0 && deltaY < 0) {
					event.setAction(3);
					super.dispatchTouchEvent(event);
				}
			} else {
				try {
					return super.dispatchTouchEvent(event);
				} catch (Exception e) {
					e.printStackTrace();
					return true;
				}
			}
			ret = true;
			break;

		case 3:
			if (PlanManager.getInstance().getItems().size() == 0
					&& FMShoppingPlanActivity.handler != null) {
				Message msg = new Message();
				msg.what = 8;
				FMShoppingPlanActivity.handler.sendMessage(msg);
			}
			this.settleHead();
			super.dispatchTouchEvent(event);
			ret = true;
			break;

		}

		return ret;
	}

	private GestureDetector gestureDetector;
	public boolean onDown(MotionEvent event) {
		return false;
	}

	public boolean onFling(MotionEvent e1, MotionEvent e2,
			float velocityX, float velocityY) {
		// Stops the parent from taking the gesture even when the fling is then rejected.
		getParent().requestDisallowInterceptTouchEvent(true);
		// FMShoppingPlanActivity.active is set below, so no swipe is accepted while it stays true.
		if (listView.getAdapter().getCount() <= 0
				|| FMShoppingPlanActivity.active)
			return false;
		// The first visible row's height stands in for every row, both for the thresholds and for
		// the hit test.
		int itemHeight = listView.getChildAt(0).getHeight();
		// A swipe counts when horizontal travel exceeds half a row and vertical travel stays under
		// half: for 120 px rows, more than 60 px across and under 60 px down.
		if (Math.abs(e1.getX() - e2.getX()) > (float) (itemHeight / 2)
				&& Math.abs(e2.getY() - e1.getY()) < (float) (itemHeight / 2)) {
			float downY = e1.getY();
			int firstVisible = listView.getFirstVisiblePosition();
			int lastVisible = listView.getLastVisiblePosition();
			int position = firstVisible;
			// Walks the visible rows to find the one under the starting point, mapping position to
			// child index by subtracting firstVisible; -1 if none matches.
			do {
				if (position > lastVisible) {
					position = -1;
					break;
				}
				int childTop = listView.getChildAt(position - firstVisible).getTop();
				if (downY > (float) childTop && downY < (float) (childTop + itemHeight))
					break;
				position++;
			} while (true);
			// The last adapter position is never swiped.
			if (position < 0 || position + 1 >= listView.getAdapter().getCount())
				return false;
			float offset = e1.getX() - e2.getX();
			// A left swipe gives -(screenWidth + 40dp), a right one the positive value: on a 1080
			// px screen at density 3 that is -1200 or 1200, sent as arg2 of message 1 with the row
			// position as arg1.
			if (offset > 0.0F)
				offset = -screenWidth - 40F * density;
			else
				offset = screenWidth + 40F * density;
			FMShoppingPlanActivity.active = true;
			if (FMShoppingPlanActivity.handler != null) {
				Message message = new Message();
				message.what = 1;
				message.arg1 = position;
				message.arg2 = (int) offset;
				FMShoppingPlanActivity.handler.sendMessage(message);
			}
			return true;
		} else {
			return false;
		}
	}

	private int headTop;
	private int limitTop;

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// Both children follow headTop rather than the given bounds: header at headTop, list
		// directly below and a full container height tall. With headHeight 100 and headTop -100,
		// the header spans -100 to 0 and the list 0 to the height.
		int headY = headTop;
		int width = getMeasuredWidth();
		headLayout.layout(0, headY, width, headY + headHeight);
		int currentTop = headTop;
		int listBottom = getMeasuredHeight() + currentTop + headHeight;
		listView.layout(0, headY + headHeight, width, listBottom);
	}

	public void onLongPress(MotionEvent event) {
	}

	public boolean onScroll(MotionEvent e1, MotionEvent e2,
			float distanceX, float distanceY) {
		if (scrollLocked)
			return false;

		// The list counts as at its top when it is empty or when position 0 shows with its top at
		// 0.
		boolean isTop = false;
		if (listView.getCount() == 0) {
			isTop = true;
		} else {
			View childAt = listView.getChildAt(0);
			isTop = listView.getFirstVisiblePosition() == 0
					&& childAt != null && childAt.getTop() == 0;
		}
		// While the header is hidden, only a downward drag from the list's top is taken; once the
		// header shows, every drag moves it.
		if ((distanceY >= 0 || !isTop) && getChildAt(0).getTop() <= -headHeight)
			return false;

		if (PlanManager.getInstance().getItems().size() == 0
				&& FMShoppingPlanActivity.handler != null) {

			Message message = new Message();
			message.what = 10;
			FMShoppingPlanActivity.handler.sendMessage(message);
		}
		boolean handled = moveHead(distanceY, false);

		// Visible part of the header: top -40 with headHeight 100 gives 60.
		pullDistance = headLayout.getTop() + headHeight;

		if (pullDistance > 0.0F) {
			// Past full height the header is held flat by a 0-to-0 rotation lasting 100 s.
			if (pullDistance > headHeight) {
				pullDistance = headHeight;
				headLayout.clearAnimation();
				PivotRotateAnimation fullAnimation = new PivotRotateAnimation(
						0.0F, 0.0F, screenWidth / 2, headHeight);
				fullAnimation.setDuration((long) 100000L);
				headLayout.startAnimation(fullAnimation);
				if (!pullCommitted) {
					pullCommitted = true;
					pullAborted = false;
					playSound("insert_commit_pull");
				}
			} else {
				// Stores the hidden gap and tilts the header by 90 times gap/headHeight around
				// (screenWidth/2, headHeight): 60 visible of 100 gives a gap of 40 and 36 degrees.
				// The 100 s duration keeps the angle nearly fixed until the next drag event.
				pullDistance = headHeight - pullDistance;
				float degrees = 90F * (float) ((float) pullDistance / (float) headHeight) - 0.0F;
				headLayout.clearAnimation();
				PivotRotateAnimation animation = new PivotRotateAnimation(
						degrees, 0.0F, screenWidth / 2, headHeight);

				animation.setDuration((long) 100000L);

				headLayout.startAnimation(animation);

				if (!pullAborted) {
					pullAborted = true;
					pullCommitted = false;
					playSound("insert_abort_pull");
				}

			}

		}

		return handled;
	}

	public void onShowPress(MotionEvent event) {
	}

	public boolean onSingleTapUp(MotionEvent event) {
		return false;
	}

	public void setRefreshListioner(RefreshListener2 refreshlistioner) {
		refreshListener = refreshlistioner;
	}

	public final void playSound(final String sound) {

		// Each call starts a new SoundThread with the clip's key.
		SoundThread soundThread = new SoundThread(this, sound);
		soundThread.start();
	}

	/**
	 * Clears the clip ids and releases the pool; soundPool is null afterwards.
	 */
	public final void release() {
		if (soundIds.size() > 0)
			soundIds.clear();
		if (soundPool != null) {
			soundPool.release();
			soundPool = null;
		}
	}

}
