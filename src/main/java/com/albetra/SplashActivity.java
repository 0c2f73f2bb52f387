/*
 * Launch screen: it shows a full-screen background picked by build version, then after 2000 ms
 * starts FmTmActivityGroup and hands itself to the application's exit. Meanwhile a worker thread
 * initialises JPush and, when a crash file exists and the network type is 0 or 1, reads it and
 * uploads it through this activity's own request queue. The result is kept in the "settings"
 * preferences: success resets the counters and deletes the file, while failure counts attempts and
 * records the file size so a file that keeps failing is not resent.
 */
package com.albetra;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import cn.jpush.android.api.InstrumentedActivity;
import cn.jpush.android.api.JPushInterface;

import com.android.Mobi.fmutils.FMutils;
import com.android.Mobi.fmutils.FMutilsError;
import com.android.Mobi.fmutils.Listener;
import com.android.Mobi.fmutils.RequestQueue;
import com.android.Mobi.fmutils.request.UploadFileRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.json.JSONObject;

public class SplashActivity extends InstrumentedActivity
{
	private RelativeLayout layout;
	/**
	 * Owned by this activity: created in onCreate and stopped in onDestroy.
	 */
	private RequestQueue mQueue;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 全屏显示窗口()
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// 设置显示传递进来的 xml 布局文件
		setContentView(R.layout.activity_splash);

		// Must exist before initData starts the thread, because that thread may call httpPost,
		// which adds to it.
		mQueue = FMutils.newRequestQueue(this);

		FmTmApplication.getInstance().addActivity(this);
		layout = (RelativeLayout) findViewById(R.id.start);
		int backgroundId = FmTmApplication.getInstance().getBuildVersion()
				.equals("app1") ? R.mipmap.start_app1 : R.mipmap.start_app2;
		layout.setBackgroundResource(backgroundId);
		initData();
        delayStartActivityGroup();
	}

	private void initData()
	{
		new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // JPush setup and all file I/O below run on this worker thread, off the UI thread.
                JPushInterface.init(SplashActivity.this);
                String filepath = FmTmApplication.getInstance()
                        .getCrashFilePath();
                if (!TextUtils.isEmpty(filepath))
                {
                    File file = new File(filepath);
                    if (file.exists())
                    {
                        int netType = FMutils
                                .getNetworkType(SplashActivity.this);
                        if (netType == 0 || netType == 1)
                        {
                            InputStream in = null;
                            try
                            {
                                in = new FileInputStream(file);
                                // available() is taken as the file length; the same value is
                                // compared with errorFileSize and passed on as the upload length.
                                int length = in.available();
                                SharedPreferences sp = getSharedPreferences(
                                        "settings", MODE_PRIVATE);
                                int errorCount = sp.getInt("errorCount", 0);
                                // Example: two failed uploads of a 512-byte file leave errorCount
                                // 2 and errorFileSize 512, so a 512-byte file is skipped next
                                // launch, but a file that has grown to 600 bytes is sent again.
                                int errorFileSize = sp
                                        .getInt("errorFileSize", 0);
                                // 同一个崩溃文件已上传失败两次以上则不再上传
                                if (errorCount > 1 && errorFileSize == length)
                                {

                                }
                                else
                                {
                                    byte[] content = new byte[length];
                                    int readLength = in.read(content);
                                    // Only a single read that filled the whole buffer is uploaded;
                                    // a short read sends nothing and leaves the counters
                                    // untouched.
                                    if (readLength == length)
                                    {
                                        httpPost(content, length);
                                    }
                                }
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                            finally
                            {
                                if (in != null)
                                {
                                    try
                                    {
                                        in.close();
                                    }
                                    catch (Exception e)
                                    {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }).start();
	}

    private void httpPost(byte[] content, final int length)
    {
    	UploadFileRequest uploadRequest = new UploadFileRequest(8,
                FMutils.PostUrlContent(SplashActivity.this,
                		"uploadDebug", FmTmApplication.getInstance()
                        .getFMUtil()),content,
                new Listener<JSONObject>()
                {

                    @Override
                    public void onSuccess(JSONObject response)
                    {
                        SharedPreferences sp = getSharedPreferences(
                                "settings", MODE_PRIVATE);
                        SharedPreferences.Editor editor = sp.edit();
                        // Zeroing both counters gives the next crash file a clean failure history.
                        editor.putInt("errorCount", 0);
                        editor.putInt("errorFileSize", 0);
                        editor.commit();
                        String filepath = FmTmApplication.getInstance()
                                .getCrashFilePath();
                        if (!TextUtils.isEmpty(filepath))
                        {
                            File file = new File(filepath);
                            if (file.exists())
                            {
                                // The file is deleted only after a successful upload, so a failure
                                // leaves it for the next launch.
                                file.delete();
                            }
                        }
                    }

    				@Override
    				public void onError(FMutilsError error) {
    					super.onError(error);
    					SharedPreferences sp = getSharedPreferences(
                                "settings", MODE_PRIVATE);
                        SharedPreferences.Editor editor = sp.edit();
                        // Each failure adds one and stores this upload's length; the pair drives
                        // the skip test in initData.
                        int count = sp.getInt("errorCount", 0)+1;
                        editor.putInt("errorCount", count);
                        editor.putInt("errorFileSize", length);
                        editor.commit();
    				}

                });
    	uploadRequest.setForceUpdate(true);
        mQueue.add(uploadRequest);
    }
	
	private void delayStartActivityGroup()
	{
		// Posted on the layout, so it runs on the UI thread after 2000 ms whether or not the
		// upload has finished.
		layout.postDelayed(new Runnable() {
			@Override
			public void run()
			{
				Intent intent = new Intent(SplashActivity.this, FmTmActivityGroup.class);
        		startActivity(intent);
        		FmTmApplication.getInstance().exit(SplashActivity.this);
			}
		}, 2000);
	}
	
	
	
	@Override
	protected void onResume()
	{
		super.onResume();
		JPushInterface.onResume(this);
	}

	@Override
	protected void onPause()
	{
		JPushInterface.onPause(this);
		super.onPause();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		mQueue.stop();
	}

	

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// Back is consumed, so the user cannot leave the splash before the delayed launch.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
