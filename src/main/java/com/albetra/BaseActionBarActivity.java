/*
 * Base for action-bar screens that follow the global skin. onCreate registers the activity with
 * FmTmApplication and as an observer of GlobalSkin, sets up the action bar and applies the skin
 * background. When GlobalSkin notifies, update reapplies the background and then calls the
 * subclass's changeSkin, which can read it through getActionBarBackground. On first resume it lays
 * a skin-coloured strip under a translucent status bar, and onDestroy unregisters the observer
 * before handing the activity to the application's exit.
 */
package com.albetra;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import cn.jpush.android.api.JPushInterface;

import com.albetra.skin.GlobalSkin;
import com.albetra.skin.Skin;

import java.util.Observable;
import java.util.Observer;

public abstract class BaseActionBarActivity extends ActionBarActivity
		implements
			Observer
{
	private Skin skin;
	/**
	 * Set by setSkin and kept so subclasses can match their own views to it through
	 * getActionBarBackground.
	 */
	private Drawable actionBarBackground;
	/**
	 * Set on the first onResume so the status-bar strip is added once per instance; a subclass
	 * that sets it true beforehand skips the strip entirely.
	 */
	protected boolean hasChenjin = false;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		FmTmApplication.getInstance().addActivity(this);
		GlobalSkin.getInstance().addObserver(this);
		// The title is hidden because screens place their own centered view through setMiddleView.
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// 设置皮肤
		setSkin();
	}
	/**
	 * When getBuildVersion() is "app1" the skin's baseColor becomes the background; any other
	 * build gets the background_section drawable. Color.parseColor throws IllegalArgumentException
	 * if baseColor is not a colour string, and it is parsed even when the drawable branch wins.
	 */
	private void setSkin()
	{
		skin = GlobalSkin.getInstance().getSkin();
		Drawable colorDrawable = new ColorDrawable(Color.parseColor(GlobalSkin
				.getInstance().getSkin().baseColor));
		if (!FmTmApplication.getInstance().getBuildVersion().equals("app1"))
		{
			actionBarBackground = ContextCompat.getDrawable(this,
					R.drawable.background_section);
		}
		else
		{
			actionBarBackground = colorDrawable;
		}
		getSupportActionBar().setBackgroundDrawable(actionBarBackground);
	}

	public void setMiddleView(View view)
	{
		// Wrap-content size with Gravity.CENTER keeps the view centered; without
		// setDisplayShowCustomEnabled the custom view would stay hidden.
		ActionBar.LayoutParams params = new ActionBar.LayoutParams(
				ActionBar.LayoutParams.WRAP_CONTENT,
				ActionBar.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
		getSupportActionBar().setCustomView(view, params);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
	}

	@Override
	protected void onDestroy()
	{
		// Unregistering stops GlobalSkin from calling update on a destroyed activity and from
		// holding a reference to it.
		GlobalSkin.getInstance().deleteObserver(this);
		super.onDestroy();
		exit();
	}

	public void exit()
	{
		FmTmApplication.getInstance().exit(this);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		JPushInterface.onResume(this);
		if (!hasChenjin)
		{
			hasChenjin = true;
			// 沉浸式状态栏：在状态栏位置加一条皮肤颜色的视图
			if (Build.VERSION.SDK_INT >= 19)
			{
				Window window = this.getWindow();
				window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
				ViewGroup contentParent = (ViewGroup) window.getDecorView()
						.findViewById(android.R.id.content);
				// The strip takes the status bar's height and the skin baseColor at this moment;
				// update does not recolor it on a later skin change.
				View statusBarView = new View(this);
				ViewGroup.LayoutParams statusBarParams = new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						FmTmApplication.getInstance().getStatusHeight(this));
				statusBarView.setBackgroundColor(Color.parseColor(GlobalSkin.getInstance()
						.getSkin().baseColor));
				statusBarView.setLayoutParams(statusBarParams);
				((ViewGroup) window.getDecorView()).addView(statusBarView);
				View contentView = contentParent.getChildAt(0);
				// With the status bar translucent the content would draw beneath it;
				// fitsSystemWindows on the first content child makes it pad itself below the
				// strip.
				contentView.setFitsSystemWindows(true);
			}
		}

	}

	@Override
	protected void onPause()
	{
		super.onPause();
		JPushInterface.onPause(this);
	}

	@Override
	public void update(Observable observable, Object data)
	{
		// setSkin must refresh actionBarBackground before changeSkin runs, or the subclass would
		// read the old skin.
		setSkin();
		changeSkin();
	}

	protected final Drawable getActionBarBackground()
	{
		return actionBarBackground;
	}

	public abstract void changeSkin();

}
