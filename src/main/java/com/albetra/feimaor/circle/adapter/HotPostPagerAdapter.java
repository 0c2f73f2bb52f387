/*
 * Shows feed items as MyPagerView pages in a pager that loops when there are two or more items.
 * Positions are mapped onto the item list by modulo, and one view per item is cached in views by
 * item index. setItems empties that cache so that new views are built for the new data.
 */
package com.albetra.feimaor.circle.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.albetra.feimaor.circle.entity.FeedItem;
import com.albetra.feimaor.circle.view.MyPagerView;

import java.util.ArrayList;
import java.util.List;

public class HotPostPagerAdapter extends PagerAdapter {
	private List views;
	private List items;

	private Context context;

	public HotPostPagerAdapter(Context ctx) {
		context = ctx;
		items = new ArrayList();
		views = new ArrayList();
	}

	@Override
	public int getCount() {
		// With two or more items the count is Integer.MAX_VALUE, so the user can keep swiping; one
		// item gives one page and an empty list gives none.
		return items.size() > 1 ? 0x7fffffff : items.size();
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// A cached view may already be re-added for another position, so only views dropped
		// from the cache by setItems are removed.
		if (!views.contains(object)) {
			container.removeView((View) object);
		}
	}
	
	@Override
	public boolean isViewFromObject(View view, Object obj) {
		return view == obj;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// With 3 items, position 7 maps to item 1.
		int realPos = position % items.size();
		MyPagerView view = null;
		
		try {
			view = (MyPagerView) views.get(realPos);
		} catch (Exception e) {
		}
		
		if (view == null) {
			view = new MyPagerView(context);
			view.setData((FeedItem) items.get(realPos));
			
			try {
				// Pads the cache with nulls so set can store at realPos.
				while (views.size() <= realPos) {
					views.add(null);
				}
				views.set(realPos, view);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// A cached view can still be attached for another position of the same item, so it is
		// detached first, because a view may have only one parent.
		ViewParent parent = view.getParent();
		if (parent != null) {
			ViewGroup group = (ViewGroup) parent;
			group.removeView(view);
		}
		
		container.addView(view);

		return view;
	}
	
	public final void setItems(List newItems) {
		views.clear();
		items.clear();
		items.addAll(newItems);
		
		notifyDataSetChanged();
	}

	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}
}
