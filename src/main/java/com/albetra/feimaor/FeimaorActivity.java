/*
 * Shows a full-screen splash background and then, after 2000 ms, opens FMMainActivity through
 * EnterMainRunnable. Before that it may upload a crash log through DebugUploadRequest, but only
 * when a log path is set, the channel code equals "0000", the file exists, getNetworkType returns
 * 7 or 8, and the stored error counters do not mark the file as skipped. When the upload is sent,
 * this class does not schedule the main screen; every other branch does.
 */
package com.albetra.feimaor;

import a_vcard.android.text.TextUtils;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.albetra.net.http.HttpTask;
import com.albetra.feimaor.util.BitmapUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class FeimaorActivity extends Activity {
    private RelativeLayout startLayout;
    private Bitmap backgroundBitmap;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.start);
        FeimaorApplication.getInstance().addActivity(this);
        startLayout = (RelativeLayout) findViewById(R.id.start);
        backgroundBitmap = BitmapUtil.decodeResource(R.drawable.start);
        startLayout.setBackgroundDrawable(new BitmapDrawable(backgroundBitmap));
        String logPath = FeimaorApplication.getInstance().getCrashLogPath();
        String chid = FeimaorApplication.getInstance().getChannelCode();
        // Without a log path or with any other channel code, control falls through to the delayed
        // start at the end.
        if (!TextUtils.isEmpty(logPath)
                && chid.equals("0000")) {
            InputStream in = null;
            File logFile = new File(logPath);
            if (!logFile.exists()) {
                enterMainDelayed();
                return;
            }
            byte[] logContent = null;
            int netWifi = HttpTask.getNetworkType(FeimaorActivity.this);
            // Any network type other than 7 or 8 skips the upload.
            if (netWifi != 7 && netWifi != 8) {
                enterMainDelayed();
                return;
            }
            try {
                in = new FileInputStream(logFile);
                // available() is treated as the file length, and the whole log is read into one
                // buffer of that size.
                int len = in.available();
                SharedPreferences settings = getSharedPreferences("settings", 0);
                int errorCount = settings.getInt("errorCount", 0);
                int errorFileSize = settings.getInt("errorFileSize", 0);
                // Skips the upload once errorCount is at least 2 and the stored size matches. With
                // errorCount 2 and errorFileSize 512, a 512-byte log is skipped while a 600-byte
                // log is uploaded. Neither counter is written here.
                if (errorCount >= 2 && errorFileSize == len) {
                    enterMainDelayed();
                } else {
                    logContent = new byte[len];
                    // A short read means the log isn't uploaded and the splash proceeds as normal.
                    if (in.read(logContent) != len) {
                        enterMainDelayed();
                    } else {
                        DebugUploadRequest request = new DebugUploadRequest(FeimaorActivity.this,
                                FeimaorActivity.this, FeimaorApplication.getInstance().getUtil(), len);
                        request.upload("uploadDebug", logContent);
                    }
                }
                in.close();
                // Returning here stops the fallback call below from scheduling a second start,
                // which the skip branches already scheduled.
                return;
            } catch (Exception e) {
                // ignore
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception ignored) {
                    }
                }
            }
        }
        // An exception while reading also ends up here, so the splash still moves on.
        enterMainDelayed();
    }

    private void enterMainDelayed() {
        // The delay is posted to the layout's view queue.
        startLayout.postDelayed(new EnterMainRunnable(this), 2000);
    }

    final void startMainActivity() {
        startActivity(new Intent(this, FMMainActivity.class));
        // Only removes this activity from the application's list; it does not call finish here.
        FeimaorApplication.getInstance().removeActivity(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (backgroundBitmap != null && !backgroundBitmap.isRecycled()) {
            backgroundBitmap.recycle();
            backgroundBitmap = null;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The back key is swallowed so the splash can't be left before the main screen opens.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
