/*
 * Shows a two-tab score screen. onCreate sets the layout and action-bar title, then initView fills
 * the MiddleMenu with two labels. A tap on a tab swaps the matching fragment into
 * R.id.flayout_frag. Each tab's fragment is created once on first use and kept in its field.
 * Switching back to a tab reuses that same instance instead of building a new one.
 */
package com.albetra.mine.score;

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
 * 我的积分
 * 
 */
public class MyScoreActivity extends BaseActionBarActivity {

	private MiddleMenu middleMenu;

	private MyScoreLogFragment scoreLogFragment = null;
	private MyScoreExchangeHistoryFragment exchangeHistoryFragment = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my);
		setMiddleView(FmTmApplication.getInstance().getMiddleTextInActionBar(getString(R.string.my_score)));
		initView();
	}

	@Override
	public void changeSkin() {

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// The home item runs exit() and then still falls through to the superclass handler
			// below.
			exit();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	private void initView() {
		middleMenu = (MiddleMenu) findViewById(R.id.middle_menu);
		List<String> texts = new ArrayList<String>();
		texts.add(getString(R.string.score_log));
		texts.add(getString(R.string.exchange_history));
		middleMenu.setText(texts);

		middleMenu.setOnItemClick(new MiddleMenu.ItemClickListener() {

			@Override
			public void onItemClick(int position) {
				// Positions 0 and 1 follow the order the labels were added above; any other
				// position is ignored.
				switch (position) {
				case 0:
					// 积分记录
					showScoreLog();
					break;
				case 1:
					// 兑换记录
					showExchangeHistory();
					break;
				}
			}
		});

		// The score log is the default tab. Its field is still null here, so a new fragment is
		// created and put in the container.
		showScoreLog();
	}

	/**
	 * 跳转到积分记录fragment
	 */
	private void showScoreLog() {
		if (scoreLogFragment == null) {
			scoreLogFragment = new MyScoreLogFragment();
		}

		// Skipping the replace when the fragment is already added means tapping the current tab
		// commits no transaction.
		if (!scoreLogFragment.isAdded()) {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.replace(R.id.flayout_frag, scoreLogFragment);
			ft.commit();
		}

	}

	/**
	 * 跳转到兑换记录fragment
	 */
	private void showExchangeHistory() {
		if (exchangeHistoryFragment == null) {
			exchangeHistoryFragment = new MyScoreExchangeHistoryFragment();
		}

		if (!exchangeHistoryFragment.isAdded()) {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.replace(R.id.flayout_frag, exchangeHistoryFragment);
			ft.commit();
		}

	}

}
