package com.albetra.feimaor.circle.view;

import android.support.v4.view.ViewPager;

/**
 * 页面指示器
 */
public interface PageIndicator extends ViewPager.OnPageChangeListener
{

}
