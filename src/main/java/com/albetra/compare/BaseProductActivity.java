/*
 * Abstract NetworkActivity subclass whose onCreate and onOptionsItemSelected only delegate to the
 * superclass, adding no behaviour of their own.
 */
package com.albetra.compare;

import android.os.Bundle;
import android.view.MenuItem;

import com.albetra.NetworkActivity;

public abstract class BaseProductActivity extends NetworkActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		item.getItemId();
		return super.onOptionsItemSelected(item);
	}

}
