package com.evberel;

import android.media.MediaPlayer;
import android.view.View;

/**
 * The ad video has played to its end: the play button shows again.
 */
class VideoCompletionListener implements MediaPlayer.OnCompletionListener {
    private final MkynjoNativeDetailActivity activity;

    VideoCompletionListener(MkynjoNativeDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        activity.playButton.setVisibility(View.VISIBLE);
    }
}
