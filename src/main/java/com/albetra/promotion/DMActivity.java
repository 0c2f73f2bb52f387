/*
 * Shows a list of promotion entries for the user's city and opens a detail screen for the tapped
 * entry. onCreate restores or reads the caller tag, builds a request queue and an image loader,
 * makes a per-city key and a message handler, and then initLayout picks a data source. Network
 * results reach the handler as messages. A message with what 2 carries the JSON text, which
 * parseJsonStr turns into dmEntityList and a fresh adapter, and which is then cached under the
 * key. The same key tags requests, so onDestroy and dismissing the progress dialog can cancel
 * them.
 */
package com.albetra.promotion;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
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
import com.albetra.entity.BaseEntity;
import com.albetra.entity.DmEntity;
import com.albetra.entity.DmListEntity;
import com.albetra.entity.StartEntity;
import com.albetra.util.FMStatisticsManager;
import com.albetra.util.JsonCacheUtil;
import com.albetra.view.ProgressDialog;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class DMActivity extends BaseActionBarActivity {

    /**
     * Created in initHandler and set to null in onDestroy, after its pending messages and
     * callbacks are removed.
     */
    public static Handler handler;

    private ProgressDialog dialog;

    private ListView dmLv;

    /**
     * Set by parseJsonStr or taken from the application. The adapter and the item click listener
     * both read it by position, so both must see the same list.
     */
    private List<DmEntity> dmEntityList;

    private RequestQueue mQueue;

    private ImageLoader loader;

    /**
     * Size for list pictures, assigned in showMainLayout and applied in getView only to rows that
     * have a picture URL.
     */
    private LinearLayout.LayoutParams lp;

    /**
     * Serves as both the cache key and the request tag. onCreate appends the city id, so city 12
     * gives DMActivity_12, and DMActivity_-1 results when reading the city throws.
     */
    private String key = "DMActivity";

    /**
     * Caller tag from the intent or from saved state. initLayout compares it with
     * PromotionActivity.
     */
    private String from;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dm);
        setMiddleView(FmTmApplication.getInstance().getMiddleTextInActionBar(getString(R.string.dm_topic)));
        // On recreation the start entity is put back into the application before the city id is
        // read from it below.
        if (savedInstanceState != null) {
            from = savedInstanceState.getString("from");
            StartEntity startEntity = (StartEntity) savedInstanceState.getSerializable("startEntity");
            FmTmApplication.getInstance().setStartEntity(startEntity);
        } else {
            from = getIntent().getStringExtra("from");
        }

        mQueue = FMutils.newRequestQueue(this);
        loader = new SelfImageoader(mQueue, FmTmApplication.getInstance().getBitmapImageCache());

        // Stays -1 if any step of the getter chain throws, so the key still gets a suffix.
        int cityId = -1;
        try {
            cityId = FmTmApplication.getInstance().getStartEntity().getUserInfo().getCityId();
        } catch (Exception e) {
            e.printStackTrace();
        }

        dialog = new ProgressDialog(this);
        key = key + "_" + cityId;
        Log.e("OMG", "dm oncreate");
        // The handler must exist before initLayout, because the listener in httpPost posts to it.
        initHandler();

        dmLv = (ListView) findViewById(R.id.list_dm);

        initLayout();
}

    /**
     * Saves the caller tag and the application's start entity, so onCreate can restore both when
     * the activity is recreated.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("from", from);
        outState.putSerializable("startEntity", FmTmApplication.getInstance().getStartEntity());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void changeSkin() {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            exit();
        }
        return super.onOptionsItemSelected(item);
    }

    private void initHandler() {
        // Built with no looper argument in onCreate, so it uses the main thread's looper, and the
        // list and dialog are touched only there.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // Posted by httpPost's error callback. It closes the dialog before showing the
                    // toast.
                    case 1:
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        // Network state NETWORK_ON gets the fetch-failed toast; any other state gets the
                        // offline-mode toast.
                        if (FmTmApplication.getInstance().getNetworkState() == FmTmApplication.NETWORK_ON) {
                            Toast.makeText(DMActivity.this, getString(R.string.get_data_fail), Toast.LENGTH_SHORT)
                                    .show();
                        } else {
                            Toast.makeText(DMActivity.this, getString(R.string.home_offline_mode), Toast.LENGTH_SHORT)
                                    .show();
                        }
                        break;
                    // Posted by httpPost on success, with obj holding the response as a string.
                    case 2:
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        String jsonStr = (String) msg.obj;
                        // The reply is backed up only when it has resCode 0 and content, so a
                        // failed reply never replaces the cached copy.
                        if (parseJsonStr(jsonStr)) {
                            JsonCacheUtil.backupEntity(key, jsonStr);
                        } else {
                            showEmptyLayout();
                        }
                        break;
                    // No code in this class sends what 3. When it arrives, it opens the
                    // application's comment dialog.
                    case 3:
                        FmTmApplication.getInstance().softwareCommentDialog(DMActivity.this);
                        break;
                    default:
                        break;
                }
                super.handleMessage(msg);
            }
        };
    }

    @Override
    protected void onResume() {
        super.onResume();
        FMStatisticsManager.getInstance().setDmTimes();
    }

    @Override
    protected void onDestroy() {
        // Cancels requests tagged with key before stopping the queue. It then clears queued
        // messages and drops the static reference to this instance's handler.
        mQueue.cancelAll(key);
        mQueue.stop();
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        super.onDestroy();
    }

    // 界面初始化 控制状态
    private void initLayout() {
        // Sources in order: the list the application already holds when opened from
        // PromotionActivity, then a fresh request when the network state is NETWORK_ON, otherwise this
        // city's cached JSON.
        if ("PromotionActivity".equals(from)) {
            dmEntityList = FmTmApplication.getInstance().getDmEntityList();
            showMainLayout();
        } else if (FmTmApplication.getInstance().getNetworkState() == FmTmApplication.NETWORK_ON) {
            httpPost();
        } else {
            String json = JsonCacheUtil.getEntityJsonStr(key);
            if (!parseJsonStr(json)) {
                showEmptyLayout();
            }
        }
    }

    /**
     * Returns true only when json is non-empty, parses as BaseEntity<DmListEntity>, has resCode 0
     * and has non-null content. In that case it replaces dmEntityList and rebuilds the list view.
     * Null or empty input returns false without parsing. The list may still be null in the true
     * case, and the adapter then reports zero rows.
     */
    private boolean parseJsonStr(String json) {
        boolean hasContent = false;
        if (!TextUtils.isEmpty(json)) {
            BaseEntity<DmListEntity> baseEntity = JSON.parseObject(json,
                    new TypeReference<BaseEntity<DmListEntity>>() {
                    });
            if (baseEntity != null && baseEntity.getResCode() == 0) {
                if (baseEntity.getResContent() != null) {
                    DmListEntity dmListEntity = baseEntity.getResContent();
                    dmEntityList = dmListEntity.getDmlist();
                    showMainLayout();
                    hasContent = true;

                }
            }
        }
        return hasContent;
    }

    private void showEmptyLayout() {

    }

    /**
     * Sets a new adapter, then sizes pictures to fit the screen. For example, a 1080 px screen
     * with a big_margin of 20 gives a width of 1040 and a height of 1040*2/5 = 416.
     */
    private void showMainLayout() {
        dmLv.setAdapter(new DMAdapter());
        int width = FmTmApplication.getInstance().getScreenWidth() - getResources().getDimensionPixelOffset(R.dimen.big_margin) * 2;
        int height = (width) * 2 / 5;
        lp = new LinearLayout.LayoutParams(width, height);
        dmLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // DMDetailActivity reads these four extras under the same keys.
                Intent intent = new Intent(DMActivity.this, DMDetailActivity.class);
                intent.putExtra("downloadUrl", dmEntityList.get(position).getDownloadUrl());
                intent.putExtra("shopname", dmEntityList.get(position).getPromotionName());
                intent.putExtra("pdmid", dmEntityList.get(position).getPdmid());
                intent.putExtra("homePagePicUrl", dmEntityList.get(position).getHomePagePicUrl());
                startActivity(intent);
            }
        });
    }

    /**
     * Posts the promotiondmlist request tagged with key. Dismissing the progress dialog, by the
     * user or by the handler, cancels any request still carrying that tag.
     */
    private void httpPost() {
        String fid = "promotiondmlist";
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mQueue.cancelAll(key);
            }
        });
        JsonObjectRequest request = new JsonObjectRequest(FMutils.PostUrlContent(DMActivity.this, fid,
                FmTmApplication.getInstance().getFMUtil()), null, new Listener<JSONObject>() {

            @Override
            public void onPreExecute() {
                super.onPreExecute();
                if (!dialog.isShowing()) {
                    dialog.show();
                }
            }

            @Override
            public void onSuccess(JSONObject obj) {
                // Moves the reply to the main thread as what 2, carrying its string form.
                handler.obtainMessage(2, obj.toString()).sendToTarget();
            }

            @Override
            public void onError(FMutilsError error) {
                super.onError(error);
                handler.sendEmptyMessage(1);
            }
        });
        request.setTag(key);
        request.setCacheExpireTime(TimeUnit.DAYS, 2000);
        mQueue.add(request);
    }

    private static class ViewHolder {
        NetworkImageView dmPic;
        ImageView dmNew;
        TextView shopName;
        TextView descp;
        TextView date;
    }

    private class DMAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // Zero rows until a list has been loaded.
            return dmEntityList == null ? 0 : dmEntityList.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Reuses a recycled row through the ViewHolder in its tag. Every field is set on each
         * call, so a reused row keeps nothing from its previous entry except lp, which is only set
         * when a URL is present.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View v = convertView;
            if (v == null) {
                holder = new ViewHolder();
                v = View.inflate(DMActivity.this, R.layout.item_dm, null);
                holder.dmPic = (NetworkImageView) v.findViewById(R.id.image_dm_pic);
                holder.shopName = (TextView) v.findViewById(R.id.text_shop_name);
                holder.descp = (TextView) v.findViewById(R.id.text_promotion_descp);
                holder.dmNew = (ImageView) v.findViewById(R.id.image_new);
                holder.date = (TextView) v.findViewById(R.id.text_promotion_date);
                v.setTag(holder);
            } else {
                holder = (ViewHolder) v.getTag();
            }
            DmEntity entity = dmEntityList.get(position);
            if (!TextUtils.isEmpty(entity.getListPicUrl())) {
                holder.dmPic.setImageUrl(entity.getListPicUrl(), loader);
                holder.dmPic.setLayoutParams(lp);
            } else {
                // With no list picture URL, the default image is set to load_fail before the URL
                // is cleared on the view.
                holder.dmPic.setDefaultImageResId(R.mipmap.load_fail);
                holder.dmPic.setImageUrl(null, loader);
            }
            holder.shopName.setText(entity.getPromotionName());
            if (!TextUtils.isEmpty(entity.getHomePageDescp())) {
                holder.descp.setText(entity.getHomePageDescp());
                holder.descp.setVisibility(View.VISIBLE);
            } else {
                holder.descp.setVisibility(View.GONE);
            }
            // Only a newrelease value of 1 shows the new badge; any other value hides it.
            if (1 == entity.getNewrelease()) {
                holder.dmNew.setVisibility(View.VISIBLE);
            } else {
                holder.dmNew.setVisibility(View.GONE);
            }
            holder.date.setText(entity.getDate());
            return v;
        }
    }

}
