package com.evberel;

import android.view.SurfaceHolder;
import android.view.View;

/**
 * The ad video's surface: once it exists the video can play, so the spinner gives way to the play
 * button; when it goes, a playing video stops and can be played again.
 */
class SurfaceCallback implements SurfaceHolder.Callback {
    private final MkynjoNativeDetailActivity activity;

    SurfaceCallback(MkynjoNativeDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        activity.progressBar.setVisibility(View.GONE);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (activity.mediaPlayer != null && activity.mediaPlayer.isPlaying()) {
            activity.mediaPlayer.stop();
            activity.playButton.setVisibility(View.VISIBLE);
        }
    }
}
