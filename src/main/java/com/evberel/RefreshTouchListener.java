package com.evberel;

import android.view.MotionEvent;
import android.view.View;

/**
 * The pressed look of a retry icon: faded while the finger is down. The touch is not consumed, so
 * the click still comes.
 */
class RefreshTouchListener implements View.OnTouchListener {
    RefreshTouchListener(MkynjoNativeActivity activity) {
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            v.setAlpha(0.5f);
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            v.setAlpha(1f);
        }
        return false;
    }
}
