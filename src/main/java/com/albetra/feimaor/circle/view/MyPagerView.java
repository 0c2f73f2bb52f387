/*
 * A card view showing one FeedItem. initView inflates the card layout into itself, looks up its
 * child views and builds an image loader for this instance. setData fills the avatar, up to two
 * extra images, title, source, time, count and content, and keeps the item and its type for the
 * click listener. The number of extra images decides whether the image row shows and how many
 * content lines fit.
 */
package com.albetra.feimaor.circle.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.Mobi.fmutils.cache.CacheManager;
import com.android.Mobi.fmutils.RequestUrlBuilder;
import com.android.Mobi.fmutils.callback.ResponseCallback;
import com.android.Mobi.fmutils.image.NetworkImageView;
import com.albetra.feimaor.FeimaorApplication;
import com.albetra.feimaor.R;
import com.albetra.feimaor.circle.entity.FeedItem;

public class MyPagerView extends RelativeLayout {

    /**
     * Set by each setData call; null until the first call.
     */
    private FeedItem item;
    private float density = FeimaorApplication.getInstance().getAppResources().getDisplayMetrics().density;
    // 来源
    private TextView sourceText;
    // 时间
    private TextView timeText;
    private TextView countText;
    // 标题
    private TextView titleText;
    private EllipsizeText contentText;

    private NetworkImageView avatarImage;

    private RelativeLayout container;
    private LinearLayout tagsLayout;
    private NetworkImageView image2;
    private NetworkImageView image3;

    Context context;
    /**
     * Copied from the item in setData; package-visible.
     */
    int itemType;
    private ResponseCallback imageLoader;

    public MyPagerView(Context context) {
        super(context);
        this.context = context;
        initView();
    }

    public MyPagerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initView();
    }

    public MyPagerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        initView();
    }

    private void initView() {
        CacheManager cacheManager = new CacheManager(RequestUrlBuilder.build(context),
                FeimaorApplication.getInstance().imageCache);
        // Each card creates its own CacheManager, sharing only the application image cache.
        imageLoader = cacheManager;
        View view = View.inflate(context, R.layout.main_pager_item, this);
        container = (RelativeLayout) view.findViewById(R.id.list_item_container);
        avatarImage = (NetworkImageView) view.findViewById(R.id.list_item_image);
        tagsLayout = (LinearLayout) view.findViewById(R.id.main_pager_item_tags);
        image2 = (NetworkImageView) view.findViewById(R.id.main_pager_item_2);
        image3 = (NetworkImageView) view.findViewById(R.id.main_pager_item_3);
        titleText = (TextView) view.findViewById(R.id.list_item_title);
        sourceText = (TextView) view.findViewById(R.id.list_item_source);
        timeText = (TextView) view.findViewById(R.id.list_item_time);
        countText = (TextView) view.findViewById(R.id.list_item_count);
        contentText = (EllipsizeText) view.findViewById(R.id.list_item_content);
        // The listener receives this card, so it can read item and itemType.
        view.setOnClickListener(new PagerClickListener(this));
    }

    /**
     * 显示数据
     */
    public void setData(FeedItem item) {
        int tagCount = 0;
        this.item = item;
        // An exception in image setup is only logged, and the text fields below are still filled.
        try {
            if (!TextUtils.isEmpty(item.avatarUrl)) {
                // The default resource is cleared while a remote avatar is set; with no URL the
                // loader is cleared and the default drawable shown.
                avatarImage.setDefaultImageResId(0);
                avatarImage.setmyTag(R.id.list_item_image);
                avatarImage.setcornerImageUrl(item.avatarUrl, imageLoader,density);
            } else { // 显示本地图片
                avatarImage.setcornerImageUrl(null, imageLoader,density);
                avatarImage.setDefaultImageResId(R.drawable.default_bg_image);
            }
            if (!TextUtils.isEmpty(item.image2Url)) {
                // tagCount counts the non-empty extra image URLs, from 0 to 2.
                tagCount++;
                image2.setVisibility(View.VISIBLE);
                image2.setImageUrl(item.image2Url, imageLoader);
            } else {
                image2.setVisibility(View.GONE);
            }
            if (!TextUtils.isEmpty(item.image3Url)) {
                tagCount++;
                image3.setVisibility(View.VISIBLE);
                image3.setImageUrl(item.image3Url, imageLoader);
            } else {
                image3.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        titleText.setText(item.title);
        // The author line is the author, the literal " 来自" and the source.
        String author = item.author + " 来自" + item.getSource();
        sourceText.setText(author);

        timeText.setText(item.getTime() + "");

        countText.setText(item.getCount() + "");

        //没有图片的情况下，最大显示6行，有图片的情况下，最大显示3行
        if (tagCount == 0) {
            tagsLayout.setVisibility(View.GONE);
            contentText.setMaxLines(6);
        } else {
            tagsLayout.setVisibility(View.VISIBLE);
            contentText.setMaxLines(3);
        }
        // content must not be null, since trim is called on it directly.
        contentText.setText(item.content.trim());
        itemType = item.itemType;
    }

}
