/*
 * Clicking calls finish() on the detail activity, so the user returns to the screen beneath it in
 * the back stack.
 */
package com.evberel;

import android.view.View;

/**
 * The detail screen's back button.
 */
class BackClickListener implements View.OnClickListener {
    private final MkynjoNativeDetailActivity activity;

    BackClickListener(MkynjoNativeDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.finish();
    }
}
