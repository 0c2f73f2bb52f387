/*
 * FragmentActivity counterpart of the circle base screen: it hides the title bar and registers
 * each instance with FmTmApplication on create. It then passes the instance to
 * FmTmApplication.exit either through exit(), which also finishes it, or in onDestroy once it is
 * really finishing.
 */
package com.albetra.feimaor.circle.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;

import com.albetra.FmTmApplication;

public abstract class BaseFragmentCircleActivity extends FragmentActivity implements
		View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		FmTmApplication.getInstance().addActivity(this);
	}

	@Override
	protected void onDestroy() {
		// Only when finishing: on a relaunch (e.g. rotation) exit's finish() would close the
		// recreated screen.
		if (isFinishing()) {
			FmTmApplication.getInstance().exit(this);
		}
		super.onDestroy();
	}

	protected void exit() {
		FmTmApplication.getInstance().exit(this);
		finish();
	}

}
