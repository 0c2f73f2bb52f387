package com.evberel;

import java.util.TimerTask;

/**
 * The loading counter of one page (what: 0 tasks, 1 deep tasks). Each tick adds step to progress,
 * the step shrinking by one every ten ticks down to 1, and stops short of 100 while loading; once
 * complete() is called the next tick shows 100 and the counter ends.
 */
class ProgressTimerTask extends TimerTask {
    private final MkynjoNativeActivity activity;
    private final int what;
    int progress;
    int step;
    boolean finished;
    int count;

    ProgressTimerTask(MkynjoNativeActivity activity, int what) {
        this.activity = activity;
        this.what = what;
    }

    @Override
    public void run() {
        if (finished) {
            progress = 100;
            cancel();
        } else {
            count++;
            if (count % 10 == 0 && step > 1) {
                step--;
            }
            progress = Math.min(progress + step, 99);
        }
        activity.uiHandler.obtainMessage(what, progress, 0).sendToTarget();
    }

    void complete() {
        finished = true;
    }
}
