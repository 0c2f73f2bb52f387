/*
 * Base for circle screens without a title bar. Each instance registers with FmTmApplication when
 * created, and Back calls exit(), which hands it to FmTmApplication.exit and then finishes it.
 * Subclasses implement loadData, initViews and initData and decide when to call them.
 */
package com.albetra.feimaor.circle.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;

import com.albetra.FmTmApplication;

/**
 * 
 * @ClassName:BaseCircleActivity
 * @Description:抽象 Activity 
 *
 */
public abstract class BaseCircleActivity extends Activity implements
		View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before a subclass calls setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		FmTmApplication.getInstance().addActivity(this);
	}

	/**
	 * 加载数据
	 */
	protected abstract void loadData();

	/**
	 * 初始化 UI
	 */
	protected abstract void initViews();

	/**
	 * 初始化数据
	 */
	protected abstract void initData();

	protected void exit() {
		FmTmApplication.getInstance().exit(this);
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exit();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

}
