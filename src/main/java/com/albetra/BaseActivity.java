/*
 * Base for title-less screens that follow the global skin without an action bar: onCreate
 * registers with FmTmApplication and GlobalSkin, and every skin notification is forwarded to
 * changeSkin. On each resume the subclass supplies topView through setTopView, and on API 19+ that
 * view is padded down by the status bar height under a translucent status bar.
 */
package com.albetra;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import cn.jpush.android.api.JPushInterface;

import com.albetra.skin.GlobalSkin;

import java.util.Observable;
import java.util.Observer;

public abstract class BaseActivity extends Activity implements Observer
{
	public View topView;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// requestWindowFeature must come before setContentView, so subclasses have to call
		// setContentView after super.onCreate.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		FmTmApplication.getInstance().addActivity(this);
		GlobalSkin.getInstance().addObserver(this);
	}
	
	@Override
	public void update(Observable observable, Object data)
	{
		changeSkin();
	}

	public abstract void changeSkin();
	/**
	 * Called on every onResume before the padding step; implementations assign topView, and
	 * leaving it null skips the padding.
	 */
	public abstract void setTopView();
	@Override
	protected void onDestroy()
	{
		GlobalSkin.getInstance().deleteObserver(this);
		super.onDestroy();
		exit();
	}

	protected void exit()
	{
		FmTmApplication.getInstance().exit(this);
	}
	

	@Override
	protected void onResume()
	{
		super.onResume();
		JPushInterface.onResume(this);
		setTopView();
		if (Build.VERSION.SDK_INT >= 19)
		{
			this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			if (topView != null)
			{
				// setPadding replaces all four values, so repeated resumes do not accumulate, but
				// any left, right or bottom padding is reset to 0.
				topView.setPadding(0, FmTmApplication.getInstance().getStatusHeight(this), 0, 0);
			}
		}

	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		JPushInterface.onPause(this);
	}


}
