/*
 * Shows a promotions screen with up to three DM flyer thumbnails and a list of shop promotion
 * rows, each row with up to four product pictures. On creation it either sends a request through a
 * per-activity FMutils queue when online, or parses JSON cached by JsonCacheUtil when offline.
 * Request callbacks post messages to a main-thread Handler: 1 on error, 2 with the JSON text on
 * success. parseJsonStr turns that text into an AuslesePromotionEntity, showMainLayout builds the
 * views from it, and showEmptyLayout swaps the scroll view for an online or offline empty page
 * whose reload links send the request again. The parsed entity is kept for onSaveInstanceState,
 * its DM list is stored in FmTmApplication, and taps open DMActivity or AusleseActivity.
 */
package com.albetra.promotion;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.android.Mobi.fmutils.FMutils;
import com.android.Mobi.fmutils.FMutilsError;
import com.android.Mobi.fmutils.Listener;
import com.android.Mobi.fmutils.RequestQueue;
import com.android.Mobi.fmutils.cache.SelfImageoader;
import com.android.Mobi.fmutils.image.NetworkImageView;
import com.android.Mobi.fmutils.request.JsonObjectRequest;
import com.android.Mobi.fmutils.toolbox.ImageLoader;
import com.albetra.BaseActionBarActivity;
import com.albetra.FmTmApplication;
import com.albetra.R;
import com.albetra.entity.AuslesePromotionEntity;
import com.albetra.entity.BaseEntity;
import com.albetra.entity.DmEntity;
import com.albetra.entity.PromotionStartEntity;
import com.albetra.entity.ShopTopEntity;
import com.albetra.skin.GlobalSkin;
import com.albetra.util.JsonCacheUtil;
import com.albetra.view.ProgressDialog;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * 促销信息的界面
 */
public class PromotionActivity extends BaseActionBarActivity implements View.OnClickListener {

    /**
     * A new task is created on each reload tap because an AsyncTask instance can be executed only
     * once; its only work is calling httpPost.
     */
    private GetDataTask task;
    /**
     * Built in initHandler during onCreate on the main thread, so the no-argument constructor
     * binds it to the main looper and request results are turned into UI updates there.
     */
    private Handler handler;
    /**
     * Per-activity queue created in onCreate and stopped in onDestroy; the request added to it is
     * tagged "PromotionActivity" so dismissing the progress dialog can cancel it.
     */
    private RequestQueue mQueue;
    /**
     * Shared by every NetworkImageView on this screen, including the product pictures in each
     * promotion row; it draws on the application's bitmap cache.
     */
    private ImageLoader loader;
    /**
     * Shown from the request's onPreExecute and dismissed by the handler; its dismiss listener is
     * set in httpPost.
     */
    private ProgressDialog dialog;
    // 当前用到的控件
    // 查看更多Dm的TextView
    private TextView moreDm;
    // Dm的图片
    private NetworkImageView dmPic1;
    private NetworkImageView dmPic2;
    private NetworkImageView dmPic3;
    // DM的名字
    private TextView dmName1;
    private TextView dmName2;
    private TextView dmName3;
    // DM的日期
    private TextView dmDate1;
    private TextView dmDate2;
    private TextView dmDate3;
    // 存放促销信息的LinearLayout
    private LinearLayout promotionLayout;
    // 查看更多促销信息的TextView
    private TextView morePromotion;
    // 出错页面
    private RelativeLayout emptyLayout;
    private LinearLayout onlineEmpty;
    private LinearLayout offlineEmpty;
    // 滚动控件
    private ScrollView scroll;

    // 当前页面上用的到数据实体类
    private AuslesePromotionEntity auslesePromotionEntity;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_promotion);
        // 为空时说明是第一次进入当前页面，不为空是从后台返回到当前页面时重新生成了当前Activity
        if (savedInstanceState != null) {
            // The key must match the one written in onSaveInstanceState, and the cast needs the
            // entity to have been saved as a Serializable.
            auslesePromotionEntity = (AuslesePromotionEntity) savedInstanceState.getSerializable("AuslesePromotionEntity");
            // A restored entity refills the DM list in FmTmApplication; initLayout below still
            // runs, so the data is fetched or read from cache again either way.
            if (auslesePromotionEntity != null) {
                // 将数据放入FmTmApplication中
                FmTmApplication.getInstance().setDmEntityList(auslesePromotionEntity.getDmlist());
            }
        }

        setMiddleView(FmTmApplication.getInstance().getMiddleTextInActionBar(getString(R.string.market_promotion)));

        // The order matters: the loader wraps this queue, and initLayout, called last, needs the
        // queue, dialog, handler and views to exist already.
        mQueue = FMutils.newRequestQueue(this);
        loader = new SelfImageoader(mQueue, FmTmApplication.getInstance().getBitmapImageCache());
        // 初始化Progressdialog
        dialog = new ProgressDialog(this);
        // 初始化Handler
        initHandler();
        // 初始化自身的View和Listener
        initView();
        // 初始化界面上展示的数据
        initLayout();
    }

    /**
     * Only the more-promotion link is recolored here; row type titles take the skin color when
     * their rows are built in showMainLayout.
     */
    @Override
    public void changeSkin() {
        // 查看更多促销信息的TextView
        morePromotion.setTextColor(Color.parseColor(GlobalSkin.getInstance().getSkin().baseColor));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stores the last entity handed to showMainLayout under the key onCreate reads back; it is
        // null if nothing has been parsed yet.
        outState.putSerializable("AuslesePromotionEntity", auslesePromotionEntity);
    }

    // 点击关闭当前Activity
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow calls exit from the base class, and the item is still passed on to the
        // superclass afterwards.
        if (item.getItemId() == android.R.id.home) {
            exit();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * 初始化Handler,用于处理请求结果以及UI更新操作
     */
    private void initHandler() {
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Code 1 comes from the request's onError; code 2 comes from onSuccess, with the
                // response JSON as a String in obj.
                switch (msg.what) {
                    case 1:
                        // Dismissing here also fires the dismiss listener set in httpPost, which
                        // cancels any request still tagged for this screen.
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        // NETWORK_ON is the network state treated as online here and in initLayout. The
                        // error path shows the offline empty layout in both cases; only the toast
                        // text differs.
                        if (FmTmApplication.getInstance().getNetworkState() == FmTmApplication.NETWORK_ON) {
                            Toast.makeText(PromotionActivity.this, getString(R.string.get_data_fail), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(PromotionActivity.this, getString(R.string.home_offline_mode), Toast.LENGTH_SHORT).show();
                        }
                        showEmptyLayout(false);
                        break;
                    case 2:
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        String jsonStr = (String) msg.obj;
                        boolean hasContent = parseJsonStr(jsonStr);
                        // The response is backed up only when it parsed with resCode 0 and a
                        // non-null body, under the same key initLayout reads when offline; any
                        // other response shows the online empty page with its reload link.
                        if (hasContent) {
                            // 更新成功后执行备份操作
                            JsonCacheUtil.backupEntity("PromotionActivity", jsonStr);
                        } else {
                            showEmptyLayout(true);
                        }
                        break;
                }
                super.handleMessage(msg);
            }
        };
    }

    /**
     * 初始化View和Listener
     */
    private void initView() {
        emptyLayout = (RelativeLayout) findViewById(R.id.rlayout_empty);
        onlineEmpty = (LinearLayout) emptyLayout.findViewById(R.id.llayout_online_empty);
        TextView onlineReload = (TextView) onlineEmpty.findViewById(R.id.text_online_reload);
        offlineEmpty = (LinearLayout) emptyLayout.findViewById(R.id.llayout_offline_empty);
        TextView offlineReload = (TextView) offlineEmpty.findViewById(R.id.text_offline_reload);
        // Both empty pages start hidden, and showEmptyLayout later shows exactly one of them; both
        // reload links go to this activity's onClick.
        onlineEmpty.setVisibility(View.GONE);
        offlineEmpty.setVisibility(View.GONE);
        onlineReload.setOnClickListener(this);
        offlineReload.setOnClickListener(this);

        // 滚动控件
        scroll = (ScrollView) findViewById(R.id.promotion_scroll);

        // 查看更多Dm
        moreDm = (TextView) findViewById(R.id.text_more_dm);
        moreDm.setOnClickListener(this);

        // 第一个DM图片
        dmPic1 = (NetworkImageView) findViewById(R.id.image_dm1);
        dmPic1.setOnClickListener(this);
        // 第一个DM名称
        dmName1 = (TextView) findViewById(R.id.text_dm_name1);
        // 第一个DM日期
        dmDate1 = (TextView) findViewById(R.id.text_dm_date1);
        // 第二个DM图片
        dmPic2 = (NetworkImageView) findViewById(R.id.image_dm2);
        dmPic2.setOnClickListener(this);
        // 第二个DM名称
        dmName2 = (TextView) findViewById(R.id.text_dm_name2);
        // 第二个DM日期
        dmDate2 = (TextView) findViewById(R.id.text_dm_date2);
        // 第三个DM图片
        dmPic3 = (NetworkImageView) findViewById(R.id.image_dm3);
        dmPic3.setOnClickListener(this);
        // 第三个DM名称
        dmName3 = (TextView) findViewById(R.id.text_dm_name3);
        // 第三个DM日期
        dmDate3 = (TextView) findViewById(R.id.text_dm_date3);

        // 存放促销信息的LinearLayout
        promotionLayout = (LinearLayout) findViewById(R.id.llayout_promotion);
        // 查看更多促销信息的TextView
        morePromotion = (TextView) findViewById(R.id.text_more_promotion);
        // The skin color is applied here when the view is first built and again in changeSkin.
        morePromotion.setTextColor(Color.parseColor(GlobalSkin.getInstance().getSkin().baseColor));
        morePromotion.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.text_offline_reload:
            // Both reload links start a fresh GetDataTask; the empty page stays visible until a
            // response with content reaches showMainLayout, which hides it.
            case R.id.text_online_reload:
                // 重新连网请求数据
                task = new GetDataTask();
                // 启动异步任务
                task.execute();
                break;
            case R.id.text_more_dm:
            case R.id.image_dm1:
            case R.id.image_dm2:
            case R.id.image_dm3:
                // Any of the three DM pictures or the more link opens the same DM screen; the
                // intent carries only the "from" marker, while the DM list was put in
                // FmTmApplication by showMainLayout or onCreate.
                Intent dmIntent = new Intent(this, DMActivity.class);
                dmIntent.putExtra("from", "PromotionActivity");
                startActivity(dmIntent);
                break;
            case R.id.text_more_promotion:
                // 查看更多促销信息，进入促销分类页面
                startAusleseActivity(0, 0);
                break;
        }
    }

    /**
     * 各种条件下不同的界面初始化
     */
    private void initLayout() {
        // 判断在线与否
        if (FmTmApplication.getInstance().getNetworkState() == FmTmApplication.NETWORK_ON) {
            // Online, the result arrives later through the handler; offline, the JSON saved by the
            // handler under "PromotionActivity" is parsed instead.
            httpPost();
        } else {
            // 不在线
            String json = JsonCacheUtil.getEntityJsonStr("PromotionActivity");
            boolean hasContent = parseJsonStr(json);
            // A missing cache, or one that fails the checks in parseJsonStr, gives the offline
            // empty page.
            if (!hasContent) {
                showEmptyLayout(false);
            }
        }
    }

    /**
     * 解析json
     *
     * @param json
     * @return 该json中是否包含数据 有数据则为true;反之
     */
    private boolean parseJsonStr(String json) {
        boolean hasContent = false;
        if (!TextUtils.isEmpty(json)) {
            // The anonymous TypeReference subclass keeps the generic type at runtime, so fastjson
            // builds the body as an AuslesePromotionEntity, not as a plain map.
            BaseEntity<AuslesePromotionEntity> baseEntity = JSON.parseObject(json,
                    new TypeReference<BaseEntity<AuslesePromotionEntity>>() {
                    });
            if (baseEntity != null) {
                // True is returned only for a non-empty string that parses to resCode 0 with a
                // non-null body; true does not mean the lists have items, because showMainLayout
                // may still switch to the empty page itself.
                if (baseEntity.getResCode() == 0) {
                    if (baseEntity.getResContent() != null) {
                        AuslesePromotionEntity auslesePromotionEntity = baseEntity.getResContent();
                        showMainLayout(auslesePromotionEntity);
                        hasContent = true;
                    }
                }
            }
        }
        return hasContent;
    }

    /**
     * 显示空白页面
     *
     * @param online 是否在线
     */
    private void showEmptyLayout(boolean online) {
        // The scroll view is hidden and exactly one empty page is shown: online true shows the
        // online page, false the offline page.
        emptyLayout.setVisibility(View.VISIBLE);
        scroll.setVisibility(View.GONE);
        if (online) {
            onlineEmpty.setVisibility(View.VISIBLE);
            offlineEmpty.setVisibility(View.GONE);
        } else {
            onlineEmpty.setVisibility(View.GONE);
            offlineEmpty.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 显示正常显示的数据
     *
     * @param auslesePromotionEntity
     */
    private void showMainLayout(AuslesePromotionEntity auslesePromotionEntity) {
        // The content is shown first; the early return below switches back to the empty page when
        // both lists are empty.
        emptyLayout.setVisibility(View.GONE);
        scroll.setVisibility(View.VISIBLE);

        // 设置数据
        // 一定要将DM总界面要展示的数据放到FmTmApplication中一份
        this.auslesePromotionEntity = auslesePromotionEntity;
        List<DmEntity> dmEntityList = auslesePromotionEntity.getDmlist();
        List<PromotionStartEntity> promotionEntityList = auslesePromotionEntity.getPromotionList();
        // The empty page is chosen only when both lists are null or empty; for example, no DMs but
        // two promotion rows still shows the page, with the DM slots left as laid out in XML.
        if (dmEntityList == null || dmEntityList.size() == 0) {
            if (promotionEntityList == null || promotionEntityList.size() == 0) {
                // 当前页面可以展示的数据为空
                showEmptyLayout(FmTmApplication.getInstance().getNetworkState() == FmTmApplication.NETWORK_ON);
                return;
            }
        }

        // 将数据放入FmTmApplication中
        FmTmApplication.getInstance().setDmEntityList(dmEntityList);
        int dmPicSize = dmEntityList == null ? 0 : dmEntityList.size();
        // 获得图片的大小
        if (dmPicSize > 0) {
            FmTmApplication.getInstance().getImageSize(dmEntityList.get(0).getHomePagePicUrl());
        }
        // 一共3个图
        // 需要的图片宽
        int width = (FmTmApplication.getInstance().getScreenWidth() - getResources().getDimensionPixelOffset(R.dimen.big_margin) * 2
                - getResources().getDimensionPixelOffset(R.dimen.bigger_margin) * 2) / 3;
        // 需要的图片高
        int height = width * 115 / 86;
        // 需要的LayoutParams
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, height);
        // The right margin separates the pictures; the first two DM pictures share this same
        // params object.
        lp.setMargins(0, 0, getResources().getDimensionPixelOffset(R.dimen.bigger_margin), 0);
        // Slots are filled only up to the list size, so with two DMs the third slot keeps its
        // layout defaults.
        if (dmPicSize > 0) {
            // 有数据使用
            dmPic1.setDefaultImageResId(R.mipmap.load_fail);
            setImage(dmPic1, dmEntityList.get(0).getHomePagePicUrl());
            dmPic1.setLayoutParams(lp);
            dmName1.setText(dmEntityList.get(0).getPromotionName());
            dmDate1.setText(dmEntityList.get(0).getDate());
        }
        if (dmPicSize > 1) {
            dmPic2.setDefaultImageResId(R.mipmap.load_fail);
            setImage(dmPic2, dmEntityList.get(1).getHomePagePicUrl());
            dmPic2.setLayoutParams(lp);
            dmName2.setText(dmEntityList.get(1).getPromotionName());
            dmDate2.setText(dmEntityList.get(1).getDate());
        }
        if (dmPicSize > 2) {
            dmPic3.setDefaultImageResId(R.mipmap.load_fail);
            setImage(dmPic3, dmEntityList.get(2).getHomePagePicUrl());
            // The third picture gets fresh params without the right margin, so no gap follows the
            // last picture.
            lp = new LinearLayout.LayoutParams(width, height);
            dmPic3.setLayoutParams(lp);
            dmName3.setText(dmEntityList.get(2).getPromotionName());
            dmDate3.setText(dmEntityList.get(2).getDate());
        }

        // 促销信息
        int promotionSize = promotionEntityList == null ? 0 : promotionEntityList.size();
        // One row view is inflated per promotion and appended to promotionLayout in list order.
        for (int i = 0; i < promotionSize; i++) {
            View view = View.inflate(this, R.layout.item_auslese_promotion, null);
            TextView shopName = (TextView) view.findViewById(R.id.text_shop_name);
            TextView typeTitle = (TextView) view.findViewById(R.id.text_type_title);
            TextView date = (TextView) view.findViewById(R.id.text_promotion_date);
            NetworkImageView goodPic1 = (NetworkImageView) view.findViewById(R.id.image_shop_good_pic1);
            NetworkImageView goodPic2 = (NetworkImageView) view.findViewById(R.id.image_shop_good_pic2);
            NetworkImageView goodPic3 = (NetworkImageView) view.findViewById(R.id.image_shop_good_pic3);
            NetworkImageView goodPic4 = (NetworkImageView) view.findViewById(R.id.image_shop_good_pic4);
            TextView goodPrice1 = (TextView) view.findViewById(R.id.text_shop_good_price1);
            TextView goodPrice2 = (TextView) view.findViewById(R.id.text_shop_good_price2);
            TextView goodPrice3 = (TextView) view.findViewById(R.id.text_shop_good_price3);
            TextView goodPrice4 = (TextView) view.findViewById(R.id.text_shop_good_price4);
            View line = view.findViewById(R.id.line);

            // 设置数据
            final PromotionStartEntity promotionEntity = promotionEntityList.get(i);
            shopName.setText(promotionEntity.getShopName());
            date.setText(promotionEntity.getPromtDate());
            typeTitle.setText(String.format(getString(R.string.promotion_type_title), promotionEntity.getTypeTitle()));
            typeTitle.setTextColor(Color.parseColor(GlobalSkin.getInstance().getSkin().baseColor));
            typeTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 进入对应的促销分类界面
                    startAusleseActivity(promotionEntity.getPmainid(), 0);
                }
            });

            List<ShopTopEntity> shopTopList = promotionEntity.getShopTopList();
            // 比较适配的大小
            int size = (FmTmApplication.getInstance().getScreenWidth() - getResources().getDimensionPixelOffset(R.dimen.big_margin) * 5) / 4;
            // 需要的图片的LayoutParams
            LinearLayout.LayoutParams goodPicLp = new LinearLayout.LayoutParams(size, size);
            int shopTopSize = shopTopList == null ? 0 : shopTopList.size();
            // 判断有多少张图片
            if (shopTopSize > 0) {
                goodPic1.setDefaultImageResId(R.mipmap.load_fail);
                setImage(goodPic1, shopTopList.get(0).getImageUrl());
                goodPic1.setOnClickListener(new GoodPicClickListener(shopTopList.get(0)));
                goodPic1.setLayoutParams(goodPicLp);
                goodPrice1.setText(shopTopList.get(0).getPromotionPrice());
            }
            if (shopTopSize > 1) {
                goodPic2.setDefaultImageResId(R.mipmap.load_fail);
                setImage(goodPic2, shopTopList.get(1).getImageUrl());
                goodPic2.setOnClickListener(new GoodPicClickListener(shopTopList.get(1)));
                goodPic2.setLayoutParams(goodPicLp);
                goodPrice2.setText(shopTopList.get(1).getPromotionPrice());
            }
            if (shopTopSize > 2) {
                goodPic3.setDefaultImageResId(R.mipmap.load_fail);
                setImage(goodPic3, shopTopList.get(2).getImageUrl());
                goodPic3.setOnClickListener(new GoodPicClickListener(shopTopList.get(2)));
                goodPic3.setLayoutParams(goodPicLp);
                goodPrice3.setText(shopTopList.get(2).getPromotionPrice());
            }
            if (shopTopSize > 3) {
                goodPic4.setDefaultImageResId(R.mipmap.load_fail);
                setImage(goodPic4, shopTopList.get(3).getImageUrl());
                goodPic4.setOnClickListener(new GoodPicClickListener(shopTopList.get(3)));
                goodPic4.setLayoutParams(goodPicLp);
                goodPrice4.setText(shopTopList.get(3).getPromotionPrice());
            }

            // 最后一条促销信息不需要分隔线 设置不可见
            if (i == promotionSize - 1) {
                line.setVisibility(View.INVISIBLE);
            }

            // 将View添加到promotionLayout中
            promotionLayout.addView(view);
        }
    }

    /**
     * 设置图片，没有Url时显示加载失败的图片
     */
    private void setImage(NetworkImageView goodPic, String imageUrl) {
        // With no URL, the loader gets a null URL and the failure picture becomes the default;
        // otherwise the loading picture is set as the default before the URL is passed to the
        // loader.
        if (TextUtils.isEmpty(imageUrl)) {
            goodPic.setImageUrl(null, loader);
            goodPic.setDefaultImageResId(0);
            goodPic.setDefaultImageResId(R.mipmap.load_fail);
        } else {
            goodPic.setDefaultImageResId(0);
            goodPic.setDefaultImageResId(R.mipmap.image_loading);
            goodPic.setImageUrl(imageUrl, loader);
        }
    }

    /**
     * 跳转到促销分类页面
     */
    private void startAusleseActivity(int pmainid, int ptypeid) {
        // Both ids travel as int extras under the keys ptypeid and pmainid.
        Intent promIntent = new Intent(this, AusleseActivity.class);
        promIntent.putExtra("ptypeid", ptypeid);
        promIntent.putExtra("pmainid", pmainid);
        startActivity(promIntent);
    }


    /**
     * 发送http请求
     */
    private void httpPost() {
        String fid = "promotionstart";
        // The listener is set again on each call and cancels every queued request tagged
        // "PromotionActivity", whether the handler or the user dismisses the dialog.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mQueue.cancelAll("PromotionActivity");
            }
        });
        JsonObjectRequest request = new JsonObjectRequest(FMutils.PostUrlContent(this,
                fid, FmTmApplication.getInstance().getFMUtil()), null, new Listener<JSONObject>() {
            @Override
            public void onPreExecute() {
                super.onPreExecute();
                if (!dialog.isShowing()) {
                    dialog.show();
                }
            }

            @Override
            public void onSuccess(JSONObject obj) {
                // Only the JSON text crosses to the handler; parsing and all view updates happen
                // in handleMessage.
                handler.obtainMessage(2, obj.toString()).sendToTarget();
            }

            @Override
            public void onError(FMutilsError error) {
                super.onError(error);
                // The error details are passed only to the superclass; the handler receives just
                // code 1.
                handler.sendEmptyMessage(1);
            }
        });
        // This tag must match the string given to cancelAll in the dismiss listener.
        request.setTag("PromotionActivity");
        // Passes a cache expiry of 2000 in units of days to the request.
        request.setCacheExpireTime(TimeUnit.DAYS, 2000);
        mQueue.add(request);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the queue this activity created in onCreate; each new instance of the activity
        // builds its own queue.
        mQueue.stop();
    }

    /**
     * Holds one product entry so a tap opens the category screen with that product's pmainid and
     * ptypeid.
     */
    private class GoodPicClickListener implements View.OnClickListener {
        ShopTopEntity entity;

        GoodPicClickListener(ShopTopEntity entity) {
            this.entity = entity;
        }

        @Override
        public void onClick(View v) {
            // 跳转到对应的促销分类页面
            startAusleseActivity(entity.getPmainid(), entity.getPtypeid());
        }
    }

    /**
     * doInBackground only calls httpPost and returns null, and onPostExecute adds nothing, so
     * results reach the screen only through the request listener and the handler.
     */
    private class GetDataTask extends AsyncTask<Integer, Void, String[]> {

        @Override
        protected String[] doInBackground(Integer... params) {
            // 重新连网获取数据
            httpPost();
            return null;
        }

        @Override
        protected void onPostExecute(String[] result) {
            super.onPostExecute(result);
        }
    }
}
