/*
 * Base for the composer screens; it adds the compose menu resource after the parent activity's own
 * options menu has been built.
 */
package com.albetra.code;

import android.view.Menu;

import com.albetra.BaseActionBarActivity;
import com.albetra.R;

abstract class ComposeActivity extends BaseActionBarActivity {
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.compose, menu);
		return true;
	}
	
}
