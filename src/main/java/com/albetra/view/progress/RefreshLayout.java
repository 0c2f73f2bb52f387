/*
 * A pull-to-refresh container: it adds a CirclesRing indicator as its first child and uses the
 * child at index 1, the first inflated one, as the scrolling content. onInterceptTouchEvent
 * records the down point and takes over the gesture once the content is at its top and the pull
 * passes touch slop. onTouchEvent then moves and spins the indicator and shifts the content.
 * Releasing past restingDistance animates both to a resting position and notifies the listener.
 * Otherwise, or when stopRefreshing is called, finishing animations slide them back and clear
 * refreshing. All distances come from the layout height in onLayout.
 */
package com.albetra.view.progress;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.Transformation;
import android.widget.FrameLayout;

public final class RefreshLayout extends FrameLayout {

    /**
     * Shared by both resting animations, so the indicator and the content slow down together.
     */
    private final Interpolator RESTING_INTERPOLATOR = new DecelerateInterpolator(2f);

    private final CirclesRing indicatorView;
    private final int touchSlop;

    /**
     * The tracked pointer with its down Y and latest intercepted Y; onInterceptTouchEvent sets
     * them and onTouchEvent reads them.
     */
    private int pointerId;
    private float downY;
    private float moveY;
    private boolean refreshing;

    private OnRefreshListener onRefreshListener;
    private View contentView;
    private float indicatorStartingY;
    private float indicatorOffsetY;
    private float contentStartingY;
    private float restingDistance;
    private float foldingDistance;
    private float stoppingDistance;

    public RefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        indicatorView = new CirclesRing(context);
        // Centred horizontally at the top and kept invisible until a pull passes touch slop.
        indicatorView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL));
        indicatorView.setVisibility(INVISIBLE);
        addView(indicatorView);

        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    protected void onFinishInflate() {
        super.onFinishInflate();
        // The constructor added the indicator at index 0, so the first inflated child is at index
        // 1; both touch handlers rely on it being there.
        contentView = getChildAt(1);
    }

    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // A start offset of minus half its height hides the indicator's upper half above the
        // layout's top edge.
        indicatorOffsetY = -(indicatorView.getHeight() / 2f);
        indicatorStartingY = indicatorOffsetY;
        contentStartingY = 0;
        int height = getHeight();
        // For a 1000 px tall layout: 50 px to reach the rest position, 100 px where folding ends,
        // and 150 px as the pull limit.
        restingDistance = height * 0.05f;
        foldingDistance = height * 0.10f;
        stoppingDistance = height * 0.15f;
    }

    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerId(event.getActionIndex()) == pointerId) {
                    // Distance is measured from moveY, the Y at which the gesture was taken over,
                    // and halved. The content moves twice that, the full finger distance, while
                    // the indicator moves half as far.
                    float translationY = (event.getY(event.findPointerIndex(pointerId)) - moveY) * 0.5f;
                    // Outside 0..stoppingDistance both views stay where the last in-range move put
                    // them, but the event is still consumed.
                    if (translationY > 0 && translationY < stoppingDistance) {
                        ViewCompat.setTranslationY(indicatorView, indicatorStartingY + translationY);
                        // One full turn across the whole pull range; with stoppingDistance 150, a
                        // 75 px translation rotates 180 degrees.
                        ViewCompat.setRotation(indicatorView, 360f * translationY / stoppingDistance);

                        if (translationY > restingDistance && translationY < foldingDistance) {
                            // Between the resting and folding distances, the ring scale falls
                            // linearly from 1 to 0.3; with 50 and 100, a translation of 75 gives 1
                            // - 0.7*0.5 = 0.65.
                            indicatorView.setRingScale(1 - 0.7f * (translationY - restingDistance) / (foldingDistance - restingDistance));
                        }

                        ViewCompat.setTranslationY(contentView, translationY * 2f);
                    }
                    return true;
                }

                return false;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
                if (event.getPointerId(event.getActionIndex()) == pointerId) {
                    // A release beyond restingDistance starts a refresh; a shorter pull, e.g. 40
                    // px against a 50 px threshold, springs back.
                    float translationY = (event.getY(event.findPointerIndex(pointerId)) - moveY) * 0.5f;
                    if (translationY > restingDistance) {
                        startIndicatorRestingAnimation();
                        startContentRestingAnimation();
                    } else {
                        startIndicatorFinishingAnimation();
                        startContentFinishingAnimation();
                    }

                    return true;
                }
                return false;
        }

        // Other actions fall through to the FrameLayout's default handling.
        return super.onTouchEvent(event);
    }

    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The down position is always recorded; pulls are taken only when the content is scrolled
        // to its top and no refresh is running.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN
                || (!ViewCompat.canScrollVertically(contentView, -1) && !refreshing)) {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    int index = ev.getActionIndex();
                    pointerId = ev.getPointerId(index);
                    downY = ev.getY(index);
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Updated on each move seen here, so after takeover it holds the position of
                    // the move that triggered it, which becomes onTouchEvent's origin.
                    moveY = ev.getY(ev.findPointerIndex(pointerId));

                    // Only a downward drag beyond touch slop is taken over, and the indicator is
                    // shown at that moment.
                    if (moveY - downY > touchSlop) {
                        indicatorView.setVisibility(VISIBLE);
                        return true;
                    }
                    break;
            }
        }

        return super.onInterceptTouchEvent(ev);
    }

    /**
     * Moves the indicator from wherever the pull left it to restingDistance below its start and
     * unwinds its rotation to 0. The refresh begins only when this animation ends.
     */
    private void startIndicatorRestingAnimation() {
        Animation animation = new Animation() {

            private final float translationYFrom = ViewCompat.getTranslationY(indicatorView);
            private final float translationYTo = indicatorStartingY + restingDistance;

            private final float rotationFrom = ViewCompat.getRotation(indicatorView);
            private final float rotationTo = 0;

            private final float ringScaleFrom = indicatorView.getRingScale();
            private final float ringScaleTo = 1;

            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                float translationY = translationYFrom + (translationYTo - translationYFrom) * interpolatedTime;
                ViewCompat.setTranslationY(indicatorView, translationY);

                float rotation = rotationFrom + (rotationTo - rotationFrom) * interpolatedTime;
                ViewCompat.setRotation(indicatorView, rotation);

                // indicatorOffsetY equals indicatorStartingY, so this is the indicator's travel.
                // Once it is below foldingDistance, the scale runs linearly from ringScaleFrom at
                // foldingDistance to 1 at restingDistance.
                if (translationY - indicatorOffsetY < foldingDistance) {
                    float ringScale = ringScaleFrom + (ringScaleTo - ringScaleFrom)
                            * (translationY - indicatorOffsetY - foldingDistance) / (restingDistance - foldingDistance);
                    indicatorView.setRingScale(ringScale);
                }
            }
        };

        animation.setDuration(1000);
        animation.setInterpolator(RESTING_INTERPOLATOR);
        animation.setAnimationListener(new Animation.AnimationListener() {

            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                startRefreshing();
            }
        });

        indicatorView.startAnimation(animation);
    }

    /**
     * Turns one full circle counter-clockwise every 1332 ms and repeats until another animation
     * replaces it on the indicator.
     */
    private void startIndicatorRefreshingAnimation() {
        Animation animation = new Animation() {

            private final float rotationFrom = ViewCompat.getRotation(indicatorView);
            private final float rotationTo = rotationFrom - 360;

            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                ViewCompat.setRotation(indicatorView, rotationFrom + (rotationTo - rotationFrom) * interpolatedTime);
            }
        };

        animation.setDuration(1332);
        animation.setRepeatCount(Animation.INFINITE);

        indicatorView.startAnimation(animation);
    }

    /**
     * Slides the indicator back to its half-hidden start over 300 ms and turns it a further 90
     * degrees counter-clockwise; this replaces any running spin.
     */
    private void startIndicatorFinishingAnimation() {
        Animation animation = new Animation() {

            private final float translationYFrom = ViewCompat.getTranslationY(indicatorView);
            private final float translationYTo = indicatorStartingY;

            private final float rotationFrom = ViewCompat.getRotation(indicatorView);
            private final float rotationTo = rotationFrom - 90f;

            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                ViewCompat.setTranslationY(indicatorView, translationYFrom + (translationYTo - translationYFrom) * interpolatedTime);
                ViewCompat.setRotation(indicatorView, rotationFrom + (rotationTo - rotationFrom) * interpolatedTime);
            }
        };

        animation.setDuration(300);
        indicatorView.startAnimation(animation);
    }

    private void startContentRestingAnimation() {
        Animation animation = new Animation() {

            private final float translationYFrom = ViewCompat.getTranslationY(contentView);
            // The content rests at twice restingDistance, the same content-to-indicator ratio used
            // while dragging.
            private final float translationYTo = contentStartingY + restingDistance * 2;

            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                ViewCompat.setTranslationY(contentView, translationYFrom + (translationYTo - translationYFrom) * interpolatedTime);
            }
        };

        animation.setDuration(1000);
        animation.setInterpolator(RESTING_INTERPOLATOR);
        contentView.startAnimation(animation);
    }

    private void startContentFinishingAnimation() {
        Animation animation = new Animation() {

            private final float translationYFrom = ViewCompat.getTranslationY(contentView);
            private final float translationYTo = contentStartingY;

            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                ViewCompat.setTranslationY(contentView, translationYFrom + (translationYTo - translationYFrom) * interpolatedTime);
            }
        };

        animation.setDuration(300);
        animation.setAnimationListener(new Animation.AnimationListener() {

            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                // Hiding the indicator and clearing refreshing wait until the content has settled,
                // so after a refresh isRefreshing stays true during the 300 ms slide back.
                finishRefreshing();
            }
        });

        contentView.startAnimation(animation);
    }

    private void startRefreshing() {
        // Set before notifying, so the listener sees isRefreshing as true and
        // onInterceptTouchEvent stops taking new pulls.
        refreshing = true;
        startIndicatorRefreshingAnimation();

        if (onRefreshListener != null) {
            onRefreshListener.onRefresh();
        }
    }

    public void stopRefreshing() {
        // Has no effect unless a refresh is running.
        if (refreshing) {
            startIndicatorFinishingAnimation();
            startContentFinishingAnimation();
        }
    }

    private void finishRefreshing() {
        refreshing = false;
        indicatorView.setVisibility(INVISIBLE);
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
        this.onRefreshListener = onRefreshListener;
    }

    public interface OnRefreshListener {

        /**
         * Called when the resting animation ends; the refresh lasts until the caller calls
         * stopRefreshing.
         */
        public void onRefresh();
    }
}
