/*
 * Shows the promotions found for one goods id as a paged, pull-to-refresh expandable list, with 25
 * items expected per page. httpPost sends the goods id and the current pageIndex as a tagged
 * "promotionProducts" request. Its callbacks post to a Handler: code 1 reports failure, code 2
 * carries the JSON text, and code 3 reports that no further page exists. Pull gestures run
 * GetDataTask, which checks pageIndex against maxPage before requesting, and the adapter draws
 * straight from the shared auleses list. Each promotion is a group whose single child row offers
 * add-to-plan and share actions.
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
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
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
import com.android.Mobi.fmutils.request.ByteJsonRequest;
import com.android.Mobi.fmutils.toolbox.ImageLoader;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;
import com.albetra.BaseActionBarActivity;
import com.albetra.FmTmApplication;
import com.albetra.R;
import com.albetra.entity.BaseEntity;
import com.albetra.entity.PromotionEntity;
import com.albetra.entity.PromotionListEntity;
import com.albetra.plan.FMPlanListDialog;
import com.albetra.util.Share;
import com.albetra.view.ProgressDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class AusleseFromCompareActivity extends BaseActionBarActivity {

    private View endView;
    private PullToRefreshExpandableListView pullToRefreshExpandableListView;
    private ExpandableListView expandableListView;
    private AusleseAdapter adapter;

    private ProgressDialog dialog;
    private RequestQueue mQueue;
    private ImageLoader loader;
    private Handler handler;
    private GetDataTask task;

    /**
     * Backing data for the adapter, in page order; it is cleared only when a page 0 response is
     * parsed, so later pages append.
     */
    private List<PromotionEntity> auleses = new ArrayList<PromotionEntity>();
    /**
     * Stays -1 until the first page is parsed, which means the total is still unknown and any page
     * may be requested.
     */
    private int maxPage = -1;
    /**
     * Page currently shown. GetDataTask sets it before requesting, and the handler steps it back
     * by one when that request fails.
     */
    private int pageIndex = 0;
    /**
     * Taken from the first page only and passed to the plan dialog as "promotionContent".
     */
    private int pmainid;
    private RelativeLayout emptyLayout;
    private LinearLayout onlineEmptyLayout, offlineEmptyLayout;
    private String goodsid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auslese_from_compare);
        setMiddleView(FmTmApplication.getInstance().getMiddleTextInActionBar(getString(R.string.auslese_compare)));

        // A recreated activity keeps the goods id it was first opened with, so it re-queries the
        // same goods.
        if(savedInstanceState != null){
            goodsid = savedInstanceState.getString("goodsid");
        }else {
            goodsid = getIntent().getStringExtra("goodsid");
        }

        adapter = new AusleseAdapter();

        mQueue = FMutils.newRequestQueue(this);
        // Images go through the app-wide bitmap cache, shared with other screens, on this
        // activity's own queue.
        loader = new SelfImageoader(mQueue, FmTmApplication.getInstance().getBitmapImageCache());
        dialog = new ProgressDialog(this);

        // Order matters: the handler and the views must exist before initLayout fires the first
        // request, whose callbacks use both.
        initHandler();
        initView();
        initLayout();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("goodsid", goodsid);
    }

    @Override
    protected void onDestroy() {
        // Tagged requests are cancelled before the queue stops, so no response reaches the handler
        // or views after destroy.
        mQueue.cancelAll("promotionProducts");
        mQueue.stop();
        super.onDestroy();
    }

    @Override
    public void changeSkin() {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            exit();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void initHandler(){
        handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                // Codes 1 and 2 come from the request listener in httpPost; code 3 comes from
                // GetDataTask when no page is left.
                switch (msg.what){
                    case 1:
                        if(dialog.isShowing()){
                            dialog.dismiss();
                        }
                        if(pullToRefreshExpandableListView.isRefreshing()){
                            pullToRefreshExpandableListView.onRefreshComplete();
                        }
                        if(FmTmApplication.getInstance().getNetworkState() == FmTmApplication.NETWORK_ON) {
                            Toast.makeText(AusleseFromCompareActivity.this, getString(R.string.get_data_fail), Toast.LENGTH_SHORT).show();
                        }else {
                            Toast.makeText(AusleseFromCompareActivity.this, getString(R.string.home_offline_mode), Toast.LENGTH_SHORT).show();
                        }
                        // Undoes the advance made for a load-more. For example, pulling up from
                        // page 1 sets pageIndex to 2; if that fails it returns to 1, so the next
                        // pull-up asks for page 2 again.
                        if(pageIndex > 0){
                            pageIndex--;
                        }
                        break;
                    case 2:
                        if(dialog.isShowing()){
                            dialog.dismiss();
                        }
                        if(pullToRefreshExpandableListView.isRefreshing()){
                            pullToRefreshExpandableListView.onRefreshComplete();
                        }
                        String jsonStr = (String) msg.obj;
                        // A response that cannot be parsed, has a nonzero resCode or has no
                        // content shows the online empty view only for the first page. On later
                        // pages the list already on screen stays as it is.
                        if(!parseJsonStr(jsonStr)){
                            if(pageIndex==0){
                                showEmptyLayout(true);
                            }
                            if(pageIndex > 0){
                                pageIndex--;
                            }
                        }
                        break;
                    case 3:
                        // 122: pull-down refresh, 121: pull-up load more
                        int type = (Integer)msg.obj;
                        if(type == 122){
                            Toast.makeText(AusleseFromCompareActivity.this, getString(R.string.refresh_complete), Toast.LENGTH_SHORT).show();
                        }else if(type == 121){
                            Toast.makeText(AusleseFromCompareActivity.this, getString(R.string.load_to_last_page), Toast.LENGTH_SHORT).show();
                            // At the last page pulling up is turned off; showMainLayout turns it
                            // back on after the next successful response.
                            pullToRefreshExpandableListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                        }
                        if (pullToRefreshExpandableListView.isRefreshing()) {
                            pullToRefreshExpandableListView.onRefreshComplete();
                        }
                        // The count check keeps the end footer from being added twice when several
                        // paths reach the last page.
                        if(expandableListView.getFooterViewsCount()<1){
                            expandableListView.addFooterView(endView,null,false);
                        }
                        break;
                    default:
                        break;
                }
                super.handleMessage(msg);
            }
        };
    }

    private void initView(){
        emptyLayout = (RelativeLayout) findViewById(R.id.rlayout_empty);
        onlineEmptyLayout = (LinearLayout) findViewById(R.id.llayout_online_empty);
        offlineEmptyLayout = (LinearLayout) findViewById(R.id.llayout_offline_empty);
        endView = LayoutInflater.from(this).inflate(R.layout.view_end, null);

        emptyLayout.setVisibility(View.GONE);
        onlineEmptyLayout.setVisibility(View.GONE);
        offlineEmptyLayout.setVisibility(View.GONE);

        pullToRefreshExpandableListView = (PullToRefreshExpandableListView) findViewById(R.id.expandable_list);
        expandableListView = pullToRefreshExpandableListView.getRefreshableView();
        expandableListView.setGroupIndicator(null);

        // Collapses every other group, so at most one promotion shows its action row at a time.
        expandableListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                for (int i = 0; i < adapter.getGroupCount(); i++) {
                    if (groupPosition != i) {
                        expandableListView.collapseGroup(i);
                    }
                }
            }
        });

        expandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // Consuming the click stops a tap on the row from expanding it; only the "more"
                // icon in getGroupView toggles it.
                return true;
            }
        });

        pullToRefreshExpandableListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ExpandableListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ExpandableListView> refreshView) {
                // A refresh may bring back more pages, so the end marker is removed first.
                if(expandableListView.getFooterViewsCount()>0){
                    expandableListView.removeFooterView(endView);
                }
                task = new GetDataTask();
                task.execute(0, 122);
            }
            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ExpandableListView> refreshView) {
                task = new GetDataTask();
                // Asks for the next page; GetDataTask decides whether it exists and only then
                // advances pageIndex.
                task.execute(pageIndex+1, 121);
            }
        });

        expandableListView.setAdapter(adapter);
    }

    private void initLayout(){
        httpPost();
    }

    private void httpPost(){
        // pageIndex is read when the body is built, so it must already hold the wanted page before
        // this call.
        String content = "{\"goodsid\":\""+goodsid+"\",\"pageIndex\":"+pageIndex+"}";
        // Dismissing the progress dialog, by the user or by the handler, cancels every pending
        // request with this tag.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                mQueue.cancelAll("promotionProducts");
            }
        });
        ByteJsonRequest request = new ByteJsonRequest(this,
                "promotionProducts", content, FmTmApplication.getInstance().getFMUtil(), 100, new Listener<JSONObject>() {
            @Override
            public void onPreExecute() {
                super.onPreExecute();
                if(!dialog.isShowing()){
                    dialog.show();
                }
            }

            @Override
            public void onSuccess(JSONObject obj) {
                // The JSON is handed over as a string, and parsing and all view changes happen in
                // handleMessage under code 2.
                handler.obtainMessage(2, obj.toString()).sendToTarget();
            }

            @Override
            public void onError(FMutilsError error) {
                super.onError(error);
                handler.sendEmptyMessage(1);
            }
        });
        request.setTag("promotionProducts");
        request.setForceUpdate(true);
        mQueue.add(request);
    }

    /**
     * Returns true only for non-empty text that parses with resCode 0 and a non-null resContent.
     * An empty promotion list still counts as success, and showMainLayout handles it.
     */
    private boolean parseJsonStr(String json){
        if(!TextUtils.isEmpty(json)){
            BaseEntity<PromotionListEntity> baseEntity = JSON.parseObject(json,
                    new TypeReference<BaseEntity<PromotionListEntity>>(){});
            if(baseEntity!=null && baseEntity.getResCode()==0){
                PromotionListEntity promotionListEntity = baseEntity.getResContent();
                if(promotionListEntity != null) {
                    showMainLayout(promotionListEntity);
                    return true;
                }
            }
        }
        return false;
    }

    private void showEmptyLayout(boolean isOnline){
        expandableListView.setVisibility(View.GONE);
        emptyLayout.setVisibility(View.VISIBLE);
        if(isOnline){
            onlineEmptyLayout.setVisibility(View.VISIBLE);
            offlineEmptyLayout.setVisibility(View.GONE);
        }else {
            onlineEmptyLayout.setVisibility(View.GONE);
            offlineEmptyLayout.setVisibility(View.VISIBLE);
        }
    }

    private void showMainLayout(PromotionListEntity promotionListEntity){
        // Totals and pmainid are taken from page 0 only. For example, a total of 60 gives
        // ceil(60/25.0) = 3, so pages 0 to 2 may be requested; a total of 0 gives maxPage 0.
        if(pageIndex == 0){
            auleses.clear();
            int total = promotionListEntity.getTotal();
            maxPage = (int) Math.ceil(total/25.0);
            pmainid = promotionListEntity.getPmainid();
        }
        // A page that loaded normally lifts any earlier "last page" limit on pulling up.
        pullToRefreshExpandableListView.setMode(PullToRefreshBase.Mode.BOTH);
        List<PromotionEntity> promotionEntities = promotionListEntity.getPromotionList();
        if(promotionEntities != null && promotionEntities.size() > 0) {
            auleses.addAll(promotionEntities);
            showMainLayout();
            // A page with fewer than 25 items is treated as the last one even before maxPage is
            // reached, so pulling up is disabled and the end footer is shown.
            if(promotionEntities.size()<25){
                pullToRefreshExpandableListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                if(expandableListView.getFooterViewsCount() < 1){
                    expandableListView.addFooterView(endView,null,false);
                }
            }
        } else {
            // An empty first page shows the empty view, online or offline according to the network
            // state. An empty later page leaves the list unchanged.
            if(pageIndex==0){
                showEmptyLayout(FmTmApplication.getInstance().getNetworkState()==FmTmApplication.NETWORK_ON);
            }
        }
    }

    /**
     * Hides the empty view, shows the list and refreshes the adapter from auleses.
     */
    private void showMainLayout(){
        emptyLayout.setVisibility(View.GONE);
        expandableListView.setVisibility(View.VISIBLE);
        adapter.notifyDataSetChanged();
    }

    /**
     * Holds one group row's subviews; it is stored as the row's tag so recycled rows skip the
     * findViewById lookups.
     */
    private static class ViewHolder {
        NetworkImageView goodPic;
        TextView name;
        TextView descp;
        TextView expired;
        TextView shopname;
        TextView price;
        ImageView more;
        ImageView compare;
        ImageView save;
    }

    /**
     * Each promotion is one group with exactly one child action row. getGroup and getChild return
     * null and all ids are 0, and the views index auleses directly by position.
     */
    private class AusleseAdapter extends BaseExpandableListAdapter {

        @Override
        public int getGroupCount() {
            return auleses.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return 1;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return null;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return null;
        }

        @Override
        public long getGroupId(int groupPosition) {
            return 0;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return 0;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = View.inflate(AusleseFromCompareActivity.this, R.layout.item_auslese, null);
                holder.goodPic = (NetworkImageView) convertView.findViewById(R.id.image_auslese_url);
                holder.name = (TextView) convertView.findViewById(R.id.text_auslese_name);
                holder.descp = (TextView) convertView.findViewById(R.id.text_auslese_descp);
                holder.price = (TextView) convertView.findViewById(R.id.text_auslese_price);
                holder.expired = (TextView) convertView.findViewById(R.id.text_auslese_expired);
                holder.shopname = (TextView) convertView.findViewById(R.id.text_auslese_shopname);
                holder.more = (ImageView) convertView.findViewById(R.id.image_auslese_more);
                holder.compare = (ImageView) convertView.findViewById(R.id.image_auslese_compare);
                holder.save = (ImageView) convertView.findViewById(R.id.image_auslese_save);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            PromotionEntity entity = auleses.get(groupPosition);
            // Rows are recycled, so both branches set the URL and the default image. A missing URL
            // clears any earlier image and shows the load-fail picture.
            if (TextUtils.isEmpty(entity.getImageUrl())) {
                holder.goodPic.setImageUrl(null, loader);
                holder.goodPic.setDefaultImageResId(0);
                holder.goodPic.setDefaultImageResId(R.mipmap.load_fail);
            } else {
                holder.goodPic.setDefaultImageResId(0);
                holder.goodPic.setDefaultImageResId(R.mipmap.image_loading);
                holder.goodPic.setImageUrl(entity.getImageUrl(), loader);
            }
            holder.name.setText(entity.getPromotionName());
            holder.descp.setText(entity.getPromotionDescp());
            // An expired value of 1 hides the save icon, shows the expired label and greys the
            // description. The other branch restores all three for recycled rows.
            if(entity.getExpired() == 1){
                holder.save.setVisibility(View.GONE);
                holder.expired.setVisibility(View.VISIBLE);
                holder.descp.setTextColor(Color.parseColor("#cccccc"));
            }else {
                holder.save.setVisibility(View.VISIBLE);
                holder.expired.setVisibility(View.GONE);
                holder.descp.setTextColor(Color.parseColor("#666666"));
            }
            holder.shopname.setVisibility(View.VISIBLE);
            holder.shopname.setText(entity.getShopNameAndDistance());
            holder.price.setText(entity.getPrice());
            // The compare icon is always hidden on this screen.
            holder.compare.setVisibility(View.GONE);
            // The position is captured as a final copy for the listener; the icon toggles
            // expansion, which is the only way to open a row because group clicks are consumed.
            final int position = groupPosition;
            holder.more.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean isExpanded = expandableListView.isGroupExpanded(position);
                    if (isExpanded) {
                        expandableListView.collapseGroup(position);
                    } else {
                        expandableListView.expandGroup(position);
                    }
                }
            });
            return convertView;
        }

        @Override
        public View getChildView(final int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            // A new child view is inflated on every call, with no reuse of convertView; the
            // listeners read auleses when clicked.
            convertView = View.inflate(AusleseFromCompareActivity.this, R.layout.item_auslese_child, null);
            LinearLayout addPlan = (LinearLayout) convertView.findViewById(R.id.llayout_auslese_add_plan);
            LinearLayout share = (LinearLayout) convertView.findViewById(R.id.llayout_auslese_share);
            addPlan.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(AusleseFromCompareActivity.this, FMPlanListDialog.class);
                    intent.putExtra("goodsId", auleses.get(groupPosition).getGoodsid());
                    intent.putExtra("goodsName", auleses.get(groupPosition).getPromotionName());
                    // The remark extra is added only when a price exists, as the price label
                    // string followed by the price.
                    if (auleses.get(groupPosition).getPrice() != null) {
                        intent.putExtra("remark", getString(R.string.FMCaptureActivity_price) + auleses.get(groupPosition).getPrice());
                    }
                    intent.putExtra("promotionContent",pmainid);
                    startActivity(intent);
                }
            });
            share.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The share link joins the promotion's pdetailid with the current user's jiaid
                    // from the app's start entity.
                    String shareUrl = "http://www.sharesite.example/nsharefm.action?name=p_"+auleses.get(groupPosition).getPdetailid()+"&jiaid="+ FmTmApplication.getInstance().getStartEntity().getUserInfo().getJiaid();
                    new Share(AusleseFromCompareActivity.this,shareUrl,auleses.get(groupPosition).getImageUrl(),auleses.get(groupPosition).getPromotionName(),auleses.get(groupPosition).getPdetailid()+"",16);

                }
            });
            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return false;
        }

    }

    /**
     * params[0] is the wanted page and params[1] is the gesture code, 122 for refresh or 121 for
     * load-more. It returns null, and results arrive only through the handler.
     */
    private class GetDataTask extends AsyncTask<Integer, Void, String[]> {
        @Override
        protected String[] doInBackground(Integer... params) {
            // It requests when the total is still unknown (-1) or the page is below maxPage;
            // otherwise it posts code 3 with the gesture code. For example, with maxPage 3 and
            // pageIndex 2, a pull-up asks for page 3, which is not below 3, so the "last page"
            // toast is shown. With maxPage 0 every call takes the else branch.
            if ((maxPage > 0 && params[0] < maxPage) || maxPage == -1) {
                pageIndex = params[0];
                httpPost();
            } else {
                handler.obtainMessage(3, params[1]).sendToTarget();
            }
            return null;
        }
    }
}
