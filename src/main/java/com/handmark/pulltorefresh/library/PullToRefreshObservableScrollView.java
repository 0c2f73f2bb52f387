package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * PullToRefreshScrollView's counterpart around an ObservableScrollView, so that the caller can
 * hear the scrolls of the refreshable view.
 */
public class PullToRefreshObservableScrollView extends PullToRefreshBase<ObservableScrollView> {

	public PullToRefreshObservableScrollView(Context context) {
		super(context);
	}

	public PullToRefreshObservableScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PullToRefreshObservableScrollView(Context context, Mode mode) {
		super(context, mode);
	}

	public PullToRefreshObservableScrollView(Context context, Mode mode, AnimationStyle style) {
		super(context, mode, style);
	}

	public void setScrollViewListener(ScrollViewListener listener) {
		getRefreshableView().setScrollViewListener(listener);
	}

	@Override
	public final Orientation getPullToRefreshScrollDirection() {
		return Orientation.VERTICAL;
	}

	@Override
	protected ObservableScrollView createRefreshableView(Context context, AttributeSet attrs) {
		ObservableScrollView scrollView = new InternalObservableScrollView(context, attrs);
		scrollView.setId(R.id.scrollview);
		return scrollView;
	}

	@Override
	protected boolean isReadyForPullStart() {
		return mRefreshableView.getScrollY() == 0;
	}

	@Override
	protected boolean isReadyForPullEnd() {
		View scrollViewChild = mRefreshableView.getChildAt(0);
		if (null != scrollViewChild) {
			return mRefreshableView.getScrollY() >= (scrollViewChild.getHeight() - getHeight());
		}
		return false;
	}

	/** Hands over-scrolls to the library's OverscrollHelper, as PullToRefreshScrollView does. */
	final class InternalObservableScrollView extends ObservableScrollView {

		public InternalObservableScrollView(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		@Override
		protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX,
				int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
			final boolean returnValue = super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX,
					scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent);
			OverscrollHelper.overScrollBy(PullToRefreshObservableScrollView.this, deltaX, scrollX, deltaY, scrollY,
					getScrollRange(), isTouchEvent);
			return returnValue;
		}

		private int getScrollRange() {
			int scrollRange = 0;
			if (getChildCount() > 0) {
				View child = getChildAt(0);
				scrollRange = Math.max(0, child.getHeight() - (getHeight() - getPaddingBottom() - getPaddingTop()));
			}
			return scrollRange;
		}
	}
}
