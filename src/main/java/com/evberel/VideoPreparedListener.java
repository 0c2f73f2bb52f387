package com.evberel;

import android.media.MediaPlayer;
import android.view.View;

/**
 * The ad video is ready: the spinner goes and it plays.
 */
class VideoPreparedListener implements MediaPlayer.OnPreparedListener {
    private final MkynjoNativeDetailActivity activity;

    VideoPreparedListener(MkynjoNativeDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        activity.progressBar.setVisibility(View.GONE);
        mp.start();
    }
}
