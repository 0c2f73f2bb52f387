/*
 * Shows the goods list fetched for one goods id and opens a tapped item's link in
 * FMWebviewActivity. onCreate sizes the root layout to the screen, paints a cached background,
 * installs the static handler and calls loadList, which shows a loading dialog and starts the
 * "taobaoList" request. The static helpers take the activity as an argument, so the separate
 * loader, handler and listener classes built with this activity can reach its fields. initListView
 * needs goodsList to be set first. onDestroy releases the background bitmap and the adapter.
 */
package com.albetra.feimaor.parity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.albetra.common.net.HttpTask;
import com.albetra.feimaor.FeimaorApplication;
import com.albetra.feimaor.R;
import com.albetra.feimaor.compare.FMWebviewActivity;
import com.albetra.feimaor.model.GoodsItem2;
import com.albetra.feimaor.model.GoodsList;
import com.albetra.feimaor.util.BitmapLoader;
import com.albetra.feimaor.view.LoadingDialog;
import com.albetra.feimaor.view.TipDialog;

public class FMTaobaoActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {

    LoadingDialog loadingDialog;
    /**
     * The running request; clearListLoader sets it back to null.
     */
    HttpTask listLoader;
    /**
     * Static, so it points to the handler of the most recently created instance; each onCreate
     * replaces it.
     */
    public static Handler handler;
    int state;

    String goodsId;
    /**
     * Must be filled before initListView runs, because the adapter is built from its items.
     */
    GoodsList goodsList;
    GoodsListAdapter listAdapter;

    static void clearListLoader(FMTaobaoActivity activity) {
        activity.listLoader = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, as Android requires for window features.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.taobao_list);
        FeimaorApplication.getInstance().addActivity(this);

        RelativeLayout main = (RelativeLayout) findViewById(R.id.main);
        // Forces the root layout to the full screen size reported by the application.
        int width = FeimaorApplication.getInstance().getScreenWidth();
        int height = FeimaorApplication.getInstance().getScreenHeight();
        android.widget.RelativeLayout.LayoutParams layoutParams = new android.widget.RelativeLayout.LayoutParams(width, height);
        main.setLayoutParams(layoutParams);

        BitmapLoader cacheManager = FeimaorApplication.getInstance().getCacheManager();
        int bitmapWidth = FeimaorApplication.getInstance().getScreenWidth();
        int bitmapHeight = FeimaorApplication.getInstance().getScreenHeight();
        // Taken from the shared cache at screen width; onDestroy releases the same resource id, so
        // the two calls stay paired.
        Bitmap bitmap = cacheManager.getBitmap(R.drawable.home_bg, bitmapWidth);
        BitmapDrawable drawable = new BitmapDrawable(bitmap);
        main.setBackgroundDrawable(drawable);

        handler = new TaobaoHandler(this);
        Intent intent = getIntent();
        goodsId = intent.getStringExtra("goodsId");
        loadList();
    }

    final void loadList() {
        loadingDialog = new LoadingDialog(FMTaobaoActivity.this);
        loadingDialog.show();
        loadingDialog.setOnDismissListener(new TaobaoDismissListener(this));
        // One-field JSON body, e.g. goodsId 123 gives {"goodsId":"123"}; the same text goes as
        // both local and server content.
        String localContent = "{\"goodsId\":\"" + goodsId + "\"}";
        String serverContent = localContent;
        listLoader = new TaobaoListLoader(this, this, FeimaorApplication.getInstance().getOpCodeA(), FeimaorApplication.getInstance().getUtil());
        listLoader.startRequest("taobaoList", localContent, serverContent, true);
    }

    /**
     * The header is added before setAdapter, the order older ListView versions require. It shifts
     * every row down by one, which onItemClick undoes.
     */
    static void initListView(FMTaobaoActivity activity) {
        ((Button) activity.findViewById(R.id.back)).setOnClickListener(activity);
        ListView listView = (ListView) activity.findViewById(R.id.list);
        activity.listAdapter = new GoodsListAdapter(activity, activity.goodsList.getItems(), activity.goodsId);
        listView.addHeaderView((RelativeLayout) LayoutInflater.from(activity).inflate(R.layout.taobao_list_head, null));
        listView.setAdapter(activity.listAdapter);
        listView.setOnItemClickListener(activity);
    }

    static void showErrorDialog(FMTaobaoActivity activity, String message) {
        // Skipped while the activity is finishing, so no dialog is attached to a closing window;
        // the dialog is not cancelable, so only OK dismisses it.
        if (!activity.isFinishing()) {
            TipDialog dialog = new TipDialog(activity);
            dialog.setCancelable(false);
            dialog.setMessage(message);
            dialog.setPositiveButton(activity.getString(R.string.ok), new TaobaoErrorClickListener(activity));
            dialog.show();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                // Closes through the application's activity registry, matching the addActivity
                // call in onCreate.
                FeimaorApplication.getInstance().removeActivity(this);
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position 0 is the list header
        if (position == 0) {
            return;
        }
        // Maps the row back to the item index; e.g. row 3 is item 2.
        GoodsItem2 goodsItem = (GoodsItem2) goodsList.getItems().get(position - 1);
        String ossUrl = goodsItem.getUrl();
        if (TextUtils.isEmpty(ossUrl)) {
            return;
        }
        String url = ossUrl;
        // prepend "http://" when the url has no known scheme
        if (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("ftp") || url.startsWith("rtsp") || url.startsWith("mms")) {
        } else {
            url = "http://" + url;
        }
        Intent intent = new Intent(this, FMWebviewActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("from", 39);
        startActivity(intent);
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    static void closeActivity(FMTaobaoActivity activity) {
        FeimaorApplication.getInstance().removeActivity(activity);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        FeimaorApplication.getInstance().getCacheManager().releaseBitmap(R.drawable.home_bg);
        // Null when the list never loaded, so release is only called on a built adapter.
        if (listAdapter != null) {
            listAdapter.release();
            listAdapter = null;
        }
    }

}
