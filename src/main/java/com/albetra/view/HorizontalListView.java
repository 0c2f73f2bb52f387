/*
 * Every scroll becomes a layout pass: gestures move the target offset nextX and request layout,
 * and onLayout clamps it, takes the step dx from currentX, drops children pushed off either edge,
 * adds adapter views into the gaps, then lays the row out from displayOffset. While a fling runs,
 * each pass posts another, so the scroller drives the animation. A data change keeps the scroll
 * offset; an invalidation starts over.
 */
package com.albetra.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

/**
 * A list that lays its items out in a row and scrolls and flings sideways. Only the items in view
 * are kept as children. After each layout the scroll listener hears the indexes just outside the
 * shown items: the one left of the first (-1 at the start) and the one right of the last (the item
 * count at the end).
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

	private ListAdapter adapter;
	/**
	 * Adapter index just left of the first child and just right of the last; child i shows item
	 * leftViewIndex + 1 + i.
	 */
	private int leftViewIndex = -1;
	private int rightViewIndex = 0;
	/**
	 * currentX is the offset the children are laid out at; nextX is where the next pass should
	 * bring them.
	 */
	private int currentX;
	private int nextX;
	/**
	 * Stays Integer.MAX_VALUE until the last item has been added, so the right end is not clamped
	 * before that.
	 */
	private int maxX = Integer.MAX_VALUE;
	/**
	 * Left edge of the first child: it moves right as children leave on the left and left as
	 * children are added there.
	 */
	private int displayOffset = 0;
	private boolean dataChanged = false;
	private Scroller scroller;
	private GestureDetector gesture;
	private OnScrollListener scrollListener;

	private DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			// Only flags the change; onLayout then rebuilds the children at the same offset.
			dataChanged = true;
			requestLayout();
		}

		@Override
		public void onInvalidated() {
			reset();
			removeAllViewsInLayout();
			requestLayout();
		}
	};

	private Runnable relayout = new Runnable() {
		@Override
		public void run() {
			requestLayout();
		}
	};

	public HorizontalListView(Context context) {
		this(context, null);
	}

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		scroller = new Scroller(context);
		gesture = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// A touch stops a running fling, so a tap can catch the moving list.
				scroller.forceFinished(true);
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// distanceX is positive when the finger moves left, which should show later items,
				// so the offset grows by it.
				nextX += (int) distanceX;
				requestLayout();
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// Velocity is negated because a leftward fling has negative velocityX yet must
				// raise the offset; the fling stays within 0..maxX.
				scroller.fling(nextX, 0, (int) -velocityX, 0, 0, maxX, 0, 0);
				requestLayout();
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				for (int i = 0; i < getChildCount(); i++) {
					View child = getChildAt(i);
					if (e.getX() >= child.getLeft() && e.getX() < child.getRight()
							&& e.getY() >= child.getTop() && e.getY() < child.getBottom()) {
						int position = leftViewIndex + 1 + i;
						performItemClick(child, position, adapter.getItemId(position));
						break;
					}
				}
				return true;
			}
		});
	}

	public void setOnScrollListener(OnScrollListener listener) {
		scrollListener = listener;
	}

	@Override
	public ListAdapter getAdapter() {
		return adapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (this.adapter != null) {
			this.adapter.unregisterDataSetObserver(observer);
		}
		this.adapter = adapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(observer);
		}
		reset();
		removeAllViewsInLayout();
		requestLayout();
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	@Override
	public void setSelection(int position) {
	}

	private void reset() {
		leftViewIndex = -1;
		rightViewIndex = 0;
		displayOffset = 0;
		currentX = 0;
		nextX = 0;
		maxX = Integer.MAX_VALUE;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (adapter == null) {
			return;
		}
		// After reset currentX is 0, so dx becomes -oldX and fill re-adds items from index 0 until
		// the shifted right edge passes the view; with oldX 500, item 0 lands at -500.
		if (dataChanged) {
			int oldX = currentX;
			reset();
			removeAllViewsInLayout();
			nextX = oldX;
			dataChanged = false;
		}
		// A running fling sets the offset in place of the gesture value.
		if (scroller.computeScrollOffset()) {
			nextX = scroller.getCurrX();
		}
		if (nextX <= 0) {
			nextX = 0;
			scroller.forceFinished(true);
		}
		if (nextX >= maxX) {
			nextX = maxX;
			scroller.forceFinished(true);
		}
		// dx is how far the children move, positive to the right: currentX 100 and nextX 130 give
		// dx = -30, a shift of 30 px left.
		int dx = currentX - nextX;
		// Removal and fill test child edges shifted by dx before place applies the shift, so they
		// must run first.
		removeHidden(dx);
		fill(dx);
		place(dx);
		currentX = nextX;
		if (scrollListener != null) {
			scrollListener.onScroll(leftViewIndex, rightViewIndex);
		}
		// Each posted pass reads the scroller again.
		if (!scroller.isFinished()) {
			post(relayout);
		}
	}

	private void removeHidden(int dx) {
		View child = getChildAt(0);
		// A child whose shifted right edge is at or left of 0 is gone; adding its width to
		// displayOffset keeps the new first child in place.
		while (child != null && child.getRight() + dx <= 0) {
			displayOffset += child.getMeasuredWidth();
			removeViewInLayout(child);
			leftViewIndex++;
			child = getChildAt(0);
		}
		child = getChildAt(getChildCount() - 1);
		while (child != null && child.getLeft() + dx >= getWidth()) {
			removeViewInLayout(child);
			rightViewIndex--;
			child = getChildAt(getChildCount() - 1);
		}
	}

	private void fill(int dx) {
		int rightEdge = getChildCount() > 0 ? getChildAt(getChildCount() - 1).getRight() : 0;
		while (rightEdge + dx < getWidth() && rightViewIndex < adapter.getCount()) {
			View child = addAndMeasure(adapter.getView(rightViewIndex, null, this), -1);
			rightEdge += child.getMeasuredWidth();
			// With the last item added the content width is known: maxX = currentX + right edge -
			// view width, not below 0; currentX 0, right edge 800 and width 480 give 320.
			if (rightViewIndex == adapter.getCount() - 1) {
				maxX = Math.max(0, currentX + rightEdge - getWidth());
			}
			rightViewIndex++;
		}
		int leftEdge = getChildCount() > 0 ? getChildAt(0).getLeft() : 0;
		// Items go in at child index 0 while a gap shows at the left edge, and displayOffset moves
		// left by each width.
		while (leftEdge + dx > 0 && leftViewIndex >= 0) {
			View child = addAndMeasure(adapter.getView(leftViewIndex, null, this), 0);
			leftEdge -= child.getMeasuredWidth();
			displayOffset -= child.getMeasuredWidth();
			leftViewIndex--;
		}
	}

	private View addAndMeasure(View child, int index) {
		ViewGroup.LayoutParams params = child.getLayoutParams();
		if (params == null) {
			// Without params a child is as wide as its content and as tall as the list.
			params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
		}
		addViewInLayout(child, index, params, true);
		// WRAP_CONTENT and MATCH_PARENT resolve against this view's current width and height.
		child.measure(getChildMeasureSpec(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.AT_MOST), 0, params.width),
				getChildMeasureSpec(MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.AT_MOST), 0, params.height));
		return child;
	}

	private void place(int dx) {
		if (getChildCount() == 0) {
			return;
		}
		// displayOffset becomes the first child's new left edge; children follow edge to edge, top
		// aligned at 0.
		displayOffset += dx;
		int left = displayOffset;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int width = child.getMeasuredWidth();
			child.layout(left, 0, left + width, child.getMeasuredHeight());
			left += width;
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Children get the event first, the gesture detector sees every event, and the event
		// counts as handled if either used it.
		boolean handled = super.dispatchTouchEvent(ev);
		return gesture.onTouchEvent(ev) || handled;
	}

	public interface OnScrollListener {
		void onScroll(int firstVisiblePosition, int lastVisiblePosition);
	}
}
