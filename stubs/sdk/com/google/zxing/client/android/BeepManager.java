// A stand-in for the Barcode Scanner's BeepManager, for running here: after a decode it beeps and
// vibrates as the app's scan sound and scan vibration settings say.
package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;

public final class BeepManager {
    private static final int BEEP_MS = 150;
    private static final long VIBRATE_MS = 200L;

    private final Activity activity;
    private boolean playBeep;
    private boolean vibrate;

    BeepManager(Activity activity) {
        this.activity = activity;
        updatePrefs();
    }

    /** Reads the settings again, after the user has switched them. */
    public synchronized void updatePrefs() {
        SharedPreferences prefs = activity.getSharedPreferences("settings", Context.MODE_PRIVATE);
        playBeep = prefs.getBoolean("scanSoundState", true);
        vibrate = prefs.getBoolean("scanShakeState", true);
    }

    synchronized void playBeepSoundAndVibrate() {
        if (playBeep) {
            try {
                final ToneGenerator tone = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
                tone.startTone(ToneGenerator.TONE_PROP_BEEP, BEEP_MS);
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        tone.release();
                    }
                }, BEEP_MS * 2);
            } catch (RuntimeException e) {
                // no audio output on this machine
            }
        }
        if (vibrate) {
            Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null) {
                vibrator.vibrate(VIBRATE_MS);
            }
        }
    }
}
