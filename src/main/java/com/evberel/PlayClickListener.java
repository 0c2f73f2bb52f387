package com.evberel;

import android.view.View;

/**
 * The ad video's play button: hides itself and shows the spinner while the video prepares.
 */
class PlayClickListener implements View.OnClickListener {
    private final MkynjoNativeDetailActivity activity;

    PlayClickListener(MkynjoNativeDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.playButton.setVisibility(View.GONE);
        activity.progressBar.setVisibility(View.VISIBLE);
        MkynjoNativeDetailActivity.playVideo(activity);
    }
}
