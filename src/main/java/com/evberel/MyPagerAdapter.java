/*
 * Serves a fixed list of prebuilt views to a ViewPager, each view acting as its own page key: it
 * is added to the pager when needed and removed when dropped, so the same view can be added again
 * later.
 */
package com.evberel;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Pages the task screen's fixed page views, in list order.
 */
class MyPagerAdapter extends PagerAdapter {
    private final ArrayList pages;

    MyPagerAdapter(ArrayList pages) {
        this.pages = pages;
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // This holds because instantiateItem returns the page view itself as its key.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View page = (View) pages.get(position);
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
