/*
 * Adds a collect toggle to the menu of a web page showing one store item. The goods id and the
 * starting collected flag come from the intent. Tapping the action asks the user to log in when no
 * user id is set. Otherwise it flips the local flag, calls the subclass's add or remove hook and
 * redraws the icon from that flag.
 */
package com.albetra.parity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.albetra.FmTmApplication;
import com.albetra.R;
import com.albetra.WebViewActivity;
import com.albetra.mine.account.LoginActivity;
import com.albetra.view.CustomDialog;

abstract class OnlineStoreItemActivity extends WebViewActivity {

	private String goodsId;
	/**
	 * 1 shows the collected icon and any other value the plain one. It changes right away, without
	 * waiting on the hook's result.
	 */
	private int isCollect;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		goodsId = intent.getStringExtra("GOODS_ID");
		isCollect = intent.getIntExtra("IS_COLLECT", 0);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// The item comes from the menu built by the superclass, and its icon follows isCollect
		// each time the menu is prepared.
		menu.findItem(R.id.action_web_collect).setIcon(isCollect == 1 ? R.mipmap.has_collected : R.mipmap.collect);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret;
		switch (item.getItemId()) {
			case R.id.action_web_collect:
				collect();
				ret = true;
				break;
			default:
				ret = super.onOptionsItemSelected(item);
				break;
		}
		return ret;
	}

	/**
	 * Any nonzero flag counts as collected, so that item is removed and the flag set to 0.
	 * invalidateOptionsMenu leads to onPrepareOptionsMenu, which swaps the icon.
	 */
	private void collect() {
		if (checkLogin()) {
			if (isCollect == 0) {
				addToCollection(goodsId);
				isCollect = 1;
			} else {
				removeFromCollection();
				isCollect = 0;
			}
			invalidateOptionsMenu();
		}
	}

	/**
	 * A user id of 0 means no login. The dialog offers LoginActivity and returns false without
	 * changing the flag, so the user must tap again after logging in.
	 */
	private boolean checkLogin() {
		boolean ret;
		if (FmTmApplication.getInstance().getUserFmuid() == 0) {
			CustomDialog alertDialog = new CustomDialog(OnlineStoreItemActivity.this);
			alertDialog.setMessage(getString(R.string.login_msg));
			alertDialog.setLeftButton(getString(R.string.yes), new CustomDialog.OnLeftClickListener() {
				@Override
				public void onClickListener() {
					Intent intent = new Intent(OnlineStoreItemActivity.this, LoginActivity.class);
					startActivity(intent);
					overridePendingTransition(R.anim.bottom_in, R.anim.top_out);
				}
			});
			alertDialog.setRightButton(getString(R.string.no), null);
			alertDialog.show();
			ret = false;
		} else {
			ret = true;
		}
		return ret;
	}

	protected abstract void addToCollection(String goodsId);

	protected abstract void removeFromCollection();

}
