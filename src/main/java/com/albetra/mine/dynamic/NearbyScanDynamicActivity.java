/*
 * Hosts a two-entry middle menu that swaps one fragment into R.id.flayout_frag: entry 0 shows the
 * nearby-barcode list and entry 1 the nearby comments. The barcode list is shown on creation. Each
 * fragment is created on first use and kept in a field, so the barcode fragment's loaded rows are
 * still there when the user switches back.
 */
package com.albetra.mine.dynamic;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;

import com.albetra.BaseActionBarActivity;
import com.albetra.FmTmApplication;
import com.albetra.R;
import com.albetra.view.MiddleMenu;

import java.util.ArrayList;
import java.util.List;

/**
 * 附近动态
 */
public class NearbyScanDynamicActivity extends BaseActionBarActivity{

	private NearbyBarcodeFragment barcodeFragment = null;
	private NearbyCommentFragment commentFragment = null;
	private MiddleMenu middleMenu;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_nearby_scan_dynamic);

		setMiddleView(FmTmApplication.getInstance().getMiddleTextInActionBar(getString(R.string.nearby_friend)));
		initView();
	}

	@Override
	public void changeSkin() {

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The action bar home button calls exit() and still passes the item on to the superclass.
		if (item.getItemId() == android.R.id.home) {
			exit();
		}
		return super.onOptionsItemSelected(item);
	}

	private void initView() {
		middleMenu = (MiddleMenu)findViewById(R.id.middle_menu);

		List<String> texts = new ArrayList<String>();
		texts.add(getString(R.string.everybody_scan));
		texts.add(getString(R.string.everybody_speak));
		middleMenu.setText(texts);

		middleMenu.setOnItemClick(new MiddleMenu.ItemClickListener() {

			@Override
			public void onItemClick(int position) {
				switch (position) {
				case 0:
					showScan();
					break;
				case 1:
					showComment();
					break;
				}
			}
		});

		showScan();
	}

	private void showScan(){
		if (barcodeFragment == null){
			barcodeFragment = new NearbyBarcodeFragment();
		}
		// Tapping the entry that is already showing does nothing, because the added fragment is
		// not replaced with itself.
		if (!barcodeFragment.isAdded()){
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.replace(R.id.flayout_frag, barcodeFragment);
			ft.commit();
		}
	}

	private void showComment(){
		if (commentFragment == null){
			commentFragment = new NearbyCommentFragment();
		}
		if (!commentFragment.isAdded()){
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.replace(R.id.flayout_frag, commentFragment);
			ft.commit();
		}
	}

}
