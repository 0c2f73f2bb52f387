/*
 * Shows a swipeable carousel of network images with a row of indicator dots, and can advance it on
 * a timer. setImages stores the URL list and interval, rebuilds the dots, installs a fresh adapter
 * and page listener, then starts auto-rolling. With two or more images the adapter reports a huge
 * page count and maps each page to an image by position % size, so swiping never reaches an end. A
 * single-thread scheduler posts ticks to a main-looper Handler, which moves the pager one page on.
 * onPageSelected then moves the highlighted dot from oldPagerPosition to the new position.
 */
package com.albetra.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.android.Mobi.fmutils.FMutils;
import com.android.Mobi.fmutils.cache.SelfImageoader;
import com.android.Mobi.fmutils.image.NetworkImageView;
import com.android.Mobi.fmutils.toolbox.ImageLoader;
import com.albetra.FmTmApplication;
import com.albetra.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * @description 图片轮播/切换的控件
 *
 */
public class ImageBanner extends RelativeLayout {

    /** 上下文引用 **/
    private Context context;

    /** 加载网络图片引用 **/
    private ViewPager viewPager;
    /** 加载默认图片/点容器引用 **/
    private LinearLayout dotsLayout;

    /**
     * Number of images and of dots; page indexes are reduced modulo this value to choose both the
     * image and the dot. With zero, no dots are added, the adapter reports no pages and auto-roll
     * does not start.
     */
    private int size; // 底部控制小点数
    private List<String> imagePaths;
    private List<Integer> defaultImageIds;
    /**
     * Interval in milliseconds, used both as the first delay and as the period of the timer tick;
     * the overloads without it pass 5000.
     */
    private int time;

    /**
     * Set while a scheduler is running, so a repeated startAutoRoll returns early instead of
     * creating a second executor; stopAutoRoll clears it.
     */
    private boolean isRoll;

    // 用来更新当前对应viewPager位置的小点
    private int currentPagerPosition = 0;
    // 记住之前viewPager的位置
    private int oldPagerPosition = 0;

    /**
     * Receives the image index (position % size) when a page is tapped; it is called with no null
     * check, so it must be set before pages can be tapped.
     */
    private ClickListener listener;

    // 定时轮播的调度器
    private ScheduledExecutorService scheduledExecutor = null;

    // Shared by all pages so that only one request queue is started.
    private ImageLoader imageLoader;

    /**
     * Every constructor ends in init, so the child views and the handler exist however the view is
     * created.
     */
    public ImageBanner(Context context) {
        super(context);
        init(context);
    }

    public ImageBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ImageBanner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ImageBanner(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    /**
     * 切换viewPager当前页的Handler引用
     * 
     */
    private Handler handler;

    /**
     * Inflates view_image_banner with this view as root, so the pager and dot container become its
     * children; both ids must exist in that layout.
     */
    private void init(Context context) {
        this.context = context;
        final View view = View.inflate(context, R.layout.view_image_banner, this);
        viewPager = (ViewPager) view.findViewById(R.id.view_pager);
        dotsLayout = (LinearLayout) view.findViewById(R.id.dots_layout);
        // Bound to the main looper because the scheduler thread must not touch the ViewPager. The
        // timer only posts a tick; currentPagerPosition is advanced and the page changed here, on the
        // main thread.
        handler = new Handler(context.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Example: at page 3 a tick calls setCurrentItem(4), which fires onPageSelected
                // and writes 4 back into currentPagerPosition.
                currentPagerPosition += 1;
                if (currentPagerPosition == Integer.MAX_VALUE) {
                    currentPagerPosition = 0;
                }
                viewPager.setCurrentItem(currentPagerPosition);
            }
        };
    }

    public void setImages(List<String> imagePaths) {
        setImages(imagePaths, 5000);
    }

    public void setImages(List<String> imagePaths, List<Integer> defaultImageIds) {
        setImages(imagePaths, defaultImageIds, 5000);
    }

    public void setImages(List<String> imagePaths, int time) {
        setImages(imagePaths, null, time);
    }

    /**
     * imagePaths must be non-null, since its size is read at once. Positions are reset to 0 before
     * initDots so dot 0 starts highlighted, and dots are built before the adapter so
     * onPageSelected finds them. If a timer is already running, startAutoRoll returns early and
     * the old interval stays in effect.
     */
    public void setImages(List<String> imagePaths, List<Integer> defaultImageIds, int time) {
        this.imagePaths = imagePaths;
        this.defaultImageIds = defaultImageIds;
        this.time = time;
        size = imagePaths.size();
        currentPagerPosition = 0;
        oldPagerPosition = 0;
        initDots();
        initImages();
        startAutoRoll();
    }

    /**
     * 初始化小点(底部控制)
     *
     */
    private void initDots() {
        // Clearing first keeps repeated setImages calls from piling up dots.
        dotsLayout.removeAllViews();
        for (int i = 0; i < size; i++) {
            ImageView dot = new ImageView(context);
            if (i == (currentPagerPosition % size)) {
                dot.setBackgroundResource(R.mipmap.dot_sel);
            } else {
                dot.setBackgroundResource(R.mipmap.dot);
            }
            // Each dot is 8dp square with 2dp side margins; at density 2.0 that is 16px with 4px
            // margins.
            float density = FmTmApplication.getInstance().getDensity();
            LinearLayout.LayoutParams dotParams = new LinearLayout.LayoutParams((int) (8 * density), (int) (8 * density));
            dotParams.setMargins((int) (2 * density), 0, (int) (2 * density), 0);
            dot.setLayoutParams(dotParams);
            dotsLayout.addView(dot, i);
        }
    }

    /**
     * 初始化图片
     *
     */
    private void initImages() {
        // A new adapter is installed on each call, replacing the page-change listener as well.
        viewPager.setAdapter(new BannerPagerAdapter());
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                currentPagerPosition = position;
                // Example with size 3: moving from page 4 to page 5 highlights dot 2 and resets
                // dot 1.
                dotsLayout.getChildAt(currentPagerPosition % size).setBackgroundResource(R.mipmap.dot_sel);
                dotsLayout.getChildAt(oldPagerPosition % size).setBackgroundResource(R.mipmap.dot);
                oldPagerPosition = position;
            }
        });
    }

    /**
     * 开始自动轮播
     *
     */
    public void startAutoRoll() {
        // Rolling needs at least two images; a single image gives the adapter a count of 1 and
        // nothing to move to.
        if (size > 1) {
            if (isRoll) {
                return;
            }
            // A new executor is made on each start, because one that has been shut down cannot
            // take new tasks.
            scheduledExecutor = Executors.newSingleThreadScheduledExecutor();
            isRoll = true;
            scheduledExecutor.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    // Runs on the scheduler thread and only posts a message; the page change
                    // happens in the handler.
                    handler.sendEmptyMessage(0);
                }
            }, time, time, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * 结束自动轮播
     *
     */
    public void stopAutoRoll() {
        if (scheduledExecutor != null && isRoll) {
            isRoll = false;
            // shutdown stops further ticks, but a message already posted to the handler is still
            // handled.
            scheduledExecutor.shutdown();
            scheduledExecutor = null;
        }
    }

    /**
     * ViewPager适配器
     * 
     */
    class BannerPagerAdapter extends PagerAdapter {

        // 保存自定义ImageView对象引用(也就是viewPager中每规定的一页中对应的ImageView对象引用)
        private List<NetworkImageView> imageViews;

        public BannerPagerAdapter() {
            imageViews = new ArrayList<NetworkImageView>();
        }

        @Override
        public int getCount() {
            // Integer.MAX_VALUE - 1 pages for two or more images, otherwise the real count of 0 or
            // 1.
            return size > 1 ? Integer.MAX_VALUE - 1 : size;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Page views are their own keys, so instantiateItem returns the view it added.
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            try {
                container.removeView((View) object);
                // Keeps imageViews in step with the pages currently attached to the pager.
                imageViews.remove(object);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            // Each page gets a new view; all pages share one ImageLoader and its request queue.
            // Bitmaps share the application-wide cache.
            NetworkImageView imageView = new NetworkImageView(context);
            // Created on the first page and kept in the outer field, so adapters made by later
            // setImages calls reuse the same loader.
            if (imageLoader == null) {
                imageLoader = new SelfImageoader(FMutils.newRequestQueue(context), FmTmApplication
                        .getInstance().getBitmapImageCache());
            }
            imageView.setDefaultImageResId(R.mipmap.banner_bitmap);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            // Example: page 7 with three images loads imagePaths[1].
            imageView.setImageUrl(imagePaths.get(position % size), imageLoader);
            imageView.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    listener.onClick(position % size);
                }

            });
            if (imageView.getParent() != null) {
                ((ViewGroup) imageView.getParent()).removeView(imageView);
            }
            container.addView(imageView);
            imageViews.add(imageView);
            return imageView;
        }
    }

    /**
     * 控制viewPager视图滑动时间的Scroller引用
     * 
     */
    private FixedSpeedScroller scroller = null;

    /**
     * 修改viewPager滑动时的速率
     *
     * @param scrollerTime
     *            设置的滑动时间
     */
    private void setScrollerTime(int scrollerTime) {
        // On the first call, replaces ViewPager's private mScroller field by reflection with a
        // FixedSpeedScroller using an AccelerateInterpolator. Later calls only update the time on
        // that scroller. Any exception, such as the field not being found, is swallowed and the
        // pager keeps its own scroller.
        try {
            if (scroller != null) {
                scroller.setTime(scrollerTime);
            } else {
                Field scrollerField = ViewPager.class.getDeclaredField("mScroller");
                scrollerField.setAccessible(true);
                scroller = new FixedSpeedScroller(viewPager.getContext(), new AccelerateInterpolator());
                scroller.setTime(scrollerTime);
                scrollerField.set(viewPager, scroller);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Callback for taps on an image, given the image's index in the list passed to setImages.
     */
    public interface ClickListener {
        public void onClick(int position);
    }

    public void setOnClick(ClickListener listener) {
        this.listener = listener;
    }
}
