/*
 * A ListView with a pull-down refresh header and a load-more callback. onScroll records the
 * visible window and whether the list end is showing. onScrollStateChanged fires the load-more
 * listener when scrolling stops at the end. onTouchEvent runs a small state machine over drag
 * distance and updateHeaderState redraws the header for each state. Touch handling stays inert
 * until setonRefreshListener is called. After onRefresh fires, the caller must call stopLoading or
 * resetHeader to hide the header again.
 */
package com.albetra.feimaor.circle.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.albetra.feimaor.R;
import com.albetra.feimaor.circle.util.DensityUtils;

public class HigherHeadPullListView extends ListView implements AbsListView.OnScrollListener {
    /**
     * Header states shared by onTouchEvent and updateHeaderState; headerState starts at DONE.
     * LOADING is only ever tested, never assigned, in this class.
     */
    private final static int RELEASE_To_REFRESH = 0;
    private final static int PULL_To_REFRESH = 1;
    private final static int REFRESHING = 2;
    private final static int DONE = 3;
    private final static int LOADING = 4;

    private int headerState;// 头部状态

    private LinearLayout headerLayout;
    private ProgressBar progressBar;

    private TextView stateText;
    private TextView timeText;
    private ImageView arrowImage;
    private LayoutInflater inflater;

    private RotateAnimation rotateUpAnimation;
    private RotateAnimation rotateDownAnimation;

    /**
     * Measured once in initView; a drag must travel three times this distance to reach
     * RELEASE_To_REFRESH.
     */
    private int headerHeight;// 头部的高度
    private int firstVisibleItem; // 第一个可见的item

    /**
     * Set when the header reaches RELEASE_To_REFRESH, so that dropping back to PULL_To_REFRESH
     * rotates the arrow down again.
     */
    private boolean isReadyToRefresh;// 记录是否够了刷新的条件
    private boolean isPulling;// 是否是拖拽

    private int downY;

    private OnRefreshListener refreshListener;

    private boolean refreshEnabled; // 下拉刷新是否可用
    /**
     * When false, onScroll snaps the list back to position 0 as soon as row 1 becomes the first
     * visible row.
     */
    private boolean keepTopSelection; // 是否保持在顶

    private int lastVisibleItem;
    private int visibleItemCount;
    private boolean isAtBottom;

    public HigherHeadPullListView(Context context) {
        super(context);
        initView(context);
    }

    public HigherHeadPullListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    /**
     * 初始化view
     */
    private void initView(Context context) {
        inflater = LayoutInflater.from(context);
		// Inflated with a null parent, so getLayoutParams below can return null and needs a
		// default.
		headerLayout =(LinearLayout) inflater.inflate(R.layout.common_header,null);
		arrowImage = (ImageView) headerLayout.findViewById(R.id.common_head_arrowImageView);
        progressBar = (ProgressBar) headerLayout.findViewById(R.id.common_head_progress);
        stateText = (TextView) headerLayout.findViewById(R.id.common_head_title);
        timeText = (TextView) headerLayout.findViewById(R.id.common_head_time);

        // 获取和测量headerview大小
        ViewGroup.LayoutParams layoutParams = headerLayout.getLayoutParams();
        if (layoutParams == null) {
            layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        int lpWidth = layoutParams.width;
        int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, lpWidth);
        int lpHeight = layoutParams.height;
        int childHeightSpec;
        if (lpHeight > 0) {
            childHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight, MeasureSpec.EXACTLY);
        } else {
            childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        }

        // The header is not attached yet, so it is measured by hand to get its height before any
        // layout pass.
        headerLayout.measure(childWidthSpec, childHeightSpec);

        headerHeight = headerLayout.getMeasuredHeight();
        // A negative top padding equal to the full height hides the header; dragging reduces this
        // padding to reveal it.
        headerLayout.setPadding(0, -1 * headerHeight, 0, 0);
        headerLayout.invalidate();

        // 添加头部的view
        LinearLayout layout2 =  new LinearLayout(context);
        layout2.setOrientation(LinearLayout.VERTICAL);
        // A 50dp blank view sits above the pull header inside the same wrapper.
        LinearLayout.LayoutParams linerFix = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,DensityUtils.dpToPx(context, 50));

        View view = new View(context);
        view.setLayoutParams(linerFix);
        layout2.addView(view);
        layout2.addView(headerLayout);

        // The wrapper becomes adapter position 0 and is not selectable, so firstVisibleItem == 0
        // means the top of the list is showing.
        this.addHeaderView(layout2, null, false);


        this.setOnScrollListener(this);

        // 箭头属性
        rotateUpAnimation = new RotateAnimation(0.0f, -180.0f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        rotateUpAnimation.setInterpolator(new LinearInterpolator());
        rotateUpAnimation.setDuration(250);
        rotateUpAnimation.setFillAfter(true);

        rotateDownAnimation = new RotateAnimation(-180.0f, 0.0f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        rotateDownAnimation.setInterpolator(new LinearInterpolator());
        rotateDownAnimation.setDuration(200);
        rotateDownAnimation.setFillAfter(true);
        headerState = DONE;

        refreshEnabled = false;
        keepTopSelection = true;
    }

    public void onScroll(AbsListView arg0, int firstVisiableItem, int visibleItemCount,
                         int totalItemCount) {
        this.firstVisibleItem = firstVisiableItem;
        // For example, first 4 and visible 6 give last 9.
        lastVisibleItem = firstVisiableItem + visibleItemCount - 1;
        this.visibleItemCount = visibleItemCount;
        if (this.firstVisibleItem == 1 && keepTopSelection == false) {
            this.setSelection(0);
        }
        // The end is showing when the visible window reaches totalItemCount, which also counts the
        // header wrapper.
        if (firstVisiableItem + visibleItemCount == totalItemCount) {
            isAtBottom = true;
        } else {
            isAtBottom = false;
        }
    }

    public void setSelectionfoot() {
        // Since lastVisibleItem is first + visible - 1, this selects the firstVisibleItem recorded
        // by the last onScroll.
        this.setSelection(lastVisibleItem - visibleItemCount + 1);
    }

    public void onScrollStateChanged(AbsListView arg0, int arg1) {
        if (arg1 == OnScrollListener.SCROLL_STATE_IDLE) {
            // Fires on every idle stop at the end, so repeated scrolls there can request more than
            // once.
            if (isAtBottom && loadMoreListener != null) {
                loadMoreListener.onLoadMore();
            }
        }
    }
private OnLoadMoreListener loadMoreListener;
/**
 * 设置监听
 */
public void setListener(OnLoadMoreListener list) {
    loadMoreListener = list;
}
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (refreshEnabled) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // A press starts a pull only when the list is at its top; downY is the
                    // reference point for all later drag distances.
                    if (firstVisibleItem == 0 && !isPulling) {
                        isPulling = true;
                        keepTopSelection = true;
                        downY = (int) event.getY();
                    }
                    break;

                case MotionEvent.ACTION_UP:
                    // Touches during a refresh do not change the state; only stopLoading or
                    // resetHeader end it.
                    if (headerState != REFRESHING && headerState != LOADING) {
                        if (headerState == PULL_To_REFRESH) {
                            headerState = DONE;
                            updateHeaderState();
                        }
                        if (headerState == RELEASE_To_REFRESH) {
                            // Releasing past the threshold keeps the header fully open (padding 0)
                            // and notifies the listener once.
                            headerState = REFRESHING;
                            updateHeaderState();
                            if (refreshListener != null) {
                                refreshListener.onRefresh();
                            }
                        }
                    }

                    isPulling = false;
                    isReadyToRefresh = false;
                    break;

                case MotionEvent.ACTION_CANCEL:
                    // A cancelled gesture closes the header without refreshing.
                    if (headerState == PULL_To_REFRESH || headerState == RELEASE_To_REFRESH) {
                        headerState = DONE;
                        updateHeaderState();
                    }
                    isPulling = false;
                    isReadyToRefresh = false;
                    break;

                case MotionEvent.ACTION_MOVE:
                    int tempY = (int) event.getY();
                    // Starts the pull on the first move at the top when the press itself began
                    // while scrolled away.
                    if (!isPulling && firstVisibleItem == 0) {
                        isPulling = true;
                        downY = tempY;
                    }

                    // The three state checks below run in sequence, so a single move can change
                    // state once and then set the padding for the new state.
                    if (headerState != REFRESHING && isPulling
                            && headerState != LOADING) {
                        if (headerState == RELEASE_To_REFRESH) {
                            // Holds the list at its top while the header is being dragged.
                            setSelection(0);

                            if (((tempY - downY) / 3 < headerHeight)
                                    && (tempY - downY > 0)) {
                                headerState = PULL_To_REFRESH;
                                updateHeaderState();
                            } else if (tempY - downY <= 0) {
                                headerState = DONE;
                                updateHeaderState();
                            }
                        }

                        if (headerState == PULL_To_REFRESH) {
                            setSelection(0);

                            // Drag is damped by 3. With headerHeight 150 px, a 300 px drag gives
                            // 100 and stays here with padding -50; a 450 px drag gives 150 and
                            // switches to release.
                            if ((tempY - downY) / 3 >= headerHeight) {
                                headerState = RELEASE_To_REFRESH;
                                isReadyToRefresh = true;
                                updateHeaderState();
                            } else if (tempY - downY <= 0) {
                                headerState = DONE;
                                updateHeaderState();
                                // Pushing back above the start point ends the pull and lets
                                // onScroll snap back to the top.
                                keepTopSelection = false;
                            }
                        }

                        if (headerState == DONE) {
                            if (tempY - downY > 0) {
                                headerState = PULL_To_REFRESH;
                                updateHeaderState();
                            }
                        }

                        if (headerState == PULL_To_REFRESH) {
                            headerLayout.setPadding(0, -1 * headerHeight
                                    + (tempY - downY) / 3, 0, 0);
                        }

                        if (headerState == RELEASE_To_REFRESH) {
                            // Padding grows past zero, so the header is stretched further below
                            // its natural position.
                            headerLayout.setPadding(0, (tempY - downY) / 3
                                    - headerHeight, 0, 0);
                        }
                    }
                    break;
            }
        }

        return super.onTouchEvent(event);
    }

    /**
     * 判断头部当前的状态
     */
    private void updateHeaderState() {
        // Padding is changed only for REFRESHING (fully shown) and DONE (hidden); the drag states
        // leave it to onTouchEvent.
        switch (headerState) {
            case RELEASE_To_REFRESH:
                arrowImage.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                stateText.setVisibility(View.VISIBLE);
                timeText.setVisibility(View.VISIBLE);

                arrowImage.clearAnimation();
                // fillAfter keeps the arrow at -180 degrees after the animation until it is
                // cleared.
                arrowImage.startAnimation(rotateUpAnimation);

                stateText.setText(getResources().getString(
                        R.string.refresh_release_txt));
                break;
            case PULL_To_REFRESH:
                progressBar.setVisibility(View.GONE);
                stateText.setVisibility(View.VISIBLE);
                timeText.setVisibility(View.VISIBLE);
                arrowImage.clearAnimation();
                arrowImage.setVisibility(View.VISIBLE);

                // Only a return from RELEASE_To_REFRESH plays the reverse rotation; a fresh pull
                // just shows the arrow.
                if (isReadyToRefresh) {
                    isReadyToRefresh = false;

                    arrowImage.clearAnimation();
                    arrowImage.startAnimation(rotateDownAnimation);
                    stateText.setText(getResources().getString(
                            R.string.refresh_pull_to_txt));
                } else {

                    stateText.setText(getResources().getString(
                            R.string.refresh_pull_to_txt));
                }
                break;
            case REFRESHING:
                headerLayout.setPadding(0, 0, 0, 0);
                progressBar.setVisibility(View.VISIBLE);
                arrowImage.clearAnimation();
                arrowImage.setVisibility(View.GONE);
                stateText.setText(getResources().getString(
                        R.string.refreshing_txt));
                timeText.setVisibility(View.VISIBLE);
                break;
            case DONE:
                headerLayout.setPadding(0, -1 * headerHeight, 0, 0);

                progressBar.setVisibility(View.GONE);
                arrowImage.clearAnimation();
                // Resets the arrow drawable so the next pull starts from the same image.
                arrowImage.setImageResource(R.drawable.ic_pulltorefresh_arrow_up);
                stateText.setText(getResources().getString(
                        R.string.refresh_pull_to_txt));
                timeText.setVisibility(View.VISIBLE);
                break;
        }
    }

    public void setonRefreshListener(OnRefreshListener refreshListener) {
        this.refreshListener = refreshListener;
        // Setting a listener is the only way the pull gesture is switched on.
        refreshEnabled = true;
    }

    public void setUpdateTime(String time) {
        // The string resource prefix is joined directly with the caller's time text.
        timeText.setText(getResources().getString(R.string.refresh_update_time)
                + time);
    }

    public final void stopLoading() {
        // Has no effect unless a refresh is in progress.
        if (headerState == REFRESHING) {
            headerState = DONE;
            updateHeaderState();
        }
    }

    public final void resetHeader() {
        // Unlike stopLoading, this hides the header from any state and scrolls back to the first
        // row.
        headerState = DONE;
        updateHeaderState();
        invalidateViews();

        this.setSelection(0);
    }

    public void setAdapter(BaseAdapter adapter) {
            super.setAdapter(adapter);

    }
}
