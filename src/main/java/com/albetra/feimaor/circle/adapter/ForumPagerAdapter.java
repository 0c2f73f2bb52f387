/*
 * Supplies one ForumFragment page per theme in the application's theme list and carries a pending
 * filter into the fragments it instantiates. updateFilter and updateFilterWithState store the type
 * filter, fragment index, reload flag, count overrides and saved state, then call
 * notifyDataSetChanged. Because getItemPosition reports every page as gone, the pager instantiates
 * its pages again, and instantiateItem binds the stored values. The overrides, saved state, index
 * and reload flag are consumed by the first page instantiated afterwards, and later pages get
 * index -1.
 */
package com.albetra.feimaor.circle.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import com.albetra.feimaor.FeimaorApplication;
import com.albetra.feimaor.circle.entity.ThemeEntity;
import com.albetra.feimaor.circle.view.ForumFragment;

import java.util.List;

public class ForumPagerAdapter extends FragmentStatePagerAdapter {
	private List themes;
	private int typeFilter = 0;
	private int fragmentIndex;
	private Bundle savedState = null;
	private boolean reloadOnCreate = false;
	private int[] countOverrides = null;

	public ForumPagerAdapter(FragmentManager fm) {
		super(fm);

		themes = FeimaorApplication.getInstance().getThemeList();
	}

	@Override
	public Fragment getItem(int position) {
		return new ForumFragment();
	}

	@Override
	public int getCount() {
		return themes.size();
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return ((ThemeEntity) themes.get(position)).getName();
	}

	/**
	 * Extras replace the stored overrides only when some are given, so a call without extras keeps
	 * earlier overrides that no page has consumed yet.
	 */
	public final void updateFilter(int type, int fragIndex, boolean reload, int... extras) {
		typeFilter = type;
		fragmentIndex = fragIndex;
		reloadOnCreate = reload;
		
		if (extras.length > 0) {
			countOverrides = extras;
		}

		notifyDataSetChanged();
	}

	/**
	 * Unlike updateFilter, this always replaces the overrides, even with an empty array, and
	 * clears the reload flag.
	 */
	public final void updateFilterWithState(Bundle state, int type, int fragIndex, int... extras) {
		typeFilter = type;
		fragmentIndex = fragIndex;
		reloadOnCreate = false;
		savedState = state;
		countOverrides = extras;

		notifyDataSetChanged();
	}

	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		ForumFragment fragment = (ForumFragment) super.instantiateItem(container, position);
		
		if (countOverrides != null) {
			fragment.bindFilter(((ThemeEntity) themes.get(position)).getId(),
					typeFilter, fragmentIndex, reloadOnCreate, countOverrides);

			countOverrides = null;
		} else {
			fragment.bindFilter(((ThemeEntity) themes.get(position)).getId(),
					typeFilter, fragmentIndex, reloadOnCreate);
		}

		if (fragmentIndex >= 0 && savedState != null) {
			fragment.restoreState(savedState);
			savedState = null;
		}

		fragmentIndex = -1;
		reloadOnCreate = false;

		return fragment;
	}
}
