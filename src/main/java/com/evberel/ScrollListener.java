package com.evberel;

import android.view.View;
import android.widget.AbsListView;

/**
 * Shows the usage tip in the list's footer once the last task row comes into view, until the user
 * has opened the usage (tipDismissed).
 */
class ScrollListener implements AbsListView.OnScrollListener {
    private final MkynjoNativeActivity activity;

    ScrollListener(MkynjoNativeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // The footer counts as an item, so a list with tasks has more than one.
        if (!activity.tipDismissed && totalItemCount > 1 && firstVisibleItem + visibleItemCount >= totalItemCount - 1) {
            activity.footerLayout.setVisibility(View.VISIBLE);
            activity.usageTipLayout.setVisibility(View.VISIBLE);
        }
    }
}
