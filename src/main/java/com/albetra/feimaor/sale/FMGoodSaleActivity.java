/*
 * Shows a screen-sized list of sale categories taken from the shared page state held by
 * FeimaorApplication. onCreate sets the scaled background, creates the static handler and loads
 * the placeholder bitmaps, then populateTypes inflates one clickable row per SaleItem. Each row's
 * icon view is stored in iconViews at the item's index, and that index is what gets passed to
 * IconLoader, so the per-row arrays line up with the item list. onDestroy releases every cached
 * drawable this screen loaded and recycles per-row bitmaps, while onStart and onStop keep a
 * broadcast receiver registered only while the screen is started.
 */
package com.albetra.feimaor.sale;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.albetra.feimaor.FeimaorApplication;
import com.albetra.feimaor.R;
import com.albetra.feimaor.entity.DmCollection;
import com.albetra.feimaor.entity.SaleItem;
import com.albetra.feimaor.util.BitmapLoader;

import java.util.List;

public class FMGoodSaleActivity extends Activity implements View.OnClickListener {
    
    private DisplayMetrics dm = FeimaorApplication.getInstance().getUtil().getDisplayMetrics();
    /**
     * Screen density used to turn 6 dp paddings into pixels; at density 2.0 the padding becomes 12
     * px.
     */
    private float densit = FeimaorApplication.getInstance().getUtil().getDisplayMetrics().density;
    
    private DmCollection saleData;
    
    /** 
     * handler
     */
    public static Handler handler;
    
    /**
     * One slot per sale item, allocated and filled in populateTypes; stays null when there is no
     * page state or no item list.
     */
    ImageView[] iconViews;
    
    /**
     * Same length as iconViews; onDestroy recycles any non-null, unrecycled entry and clears the
     * slot.
     */
    Bitmap[] typeBitmaps;
    Bitmap cachedBitmap;
    Bitmap loadFailBitmap;
    private Bitmap loadingBitmap;
    /**
     * Loaded only when the no-image state is on at creation, and onDestroy releases small_noimage
     * only when this is non-null, so every load is paired with exactly one release.
     */
    private Bitmap noImageBitmap;
    
    /**
     * Created anew in each onStart and unregistered in onStop.
     */
    private BroadcastReceiver receiver;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        /* 去掉Activity标题栏 */
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        /* 设置bg */
        setContentView(R.layout.fm_sale_good);
        // Paired with removeActivity in the back key and back button handlers.
        FeimaorApplication.getInstance().addActivity(this);
        RelativeLayout rl = (RelativeLayout) findViewById(R.id.main);
        rl.setLayoutParams(new RelativeLayout.LayoutParams(
        		FeimaorApplication.getInstance().getScreenWidth(),
        		FeimaorApplication.getInstance().getScreenHeight()));
        BitmapLoader bitmapLoader = FeimaorApplication.getInstance().getCacheManager();
        int screenWidth = FeimaorApplication.getInstance().getScreenWidth();
        FeimaorApplication.getInstance().getScreenHeight();
        // Scaled to screen width and released by the same resource id in onDestroy.
        Bitmap tmpBmp =  bitmapLoader.loadScaled(R.drawable.sale_bg, screenWidth);
        rl.setBackgroundDrawable(new BitmapDrawable(tmpBmp));
     
        
        // The static handler is reassigned on every onCreate, so it refers to the most recently
        // created instance.
        handler = new SaleHandler(this);
        loadingBitmap = FeimaorApplication.getInstance().getCacheManager().load(R.drawable.small_loading);
        loadFailBitmap = FeimaorApplication.getInstance().getCacheManager().load(R.drawable.small_load_fail);
        if (FeimaorApplication.getInstance().isNoImageState()) {  
            noImageBitmap = FeimaorApplication.getInstance().getCacheManager(
                    ).load(R.drawable.small_noimage);
        }
        
        // When no page state exists, no rows are built and only the back button is wired.
        saleData = FeimaorApplication.getInstance().getPageState();
        // Wired here as well so that back still works when saleData is null; populateTypes sets
        // the same listener again.
        findViewById(R.id.back).setOnClickListener(this);
        if (saleData != null) {
            populateTypes();
        }
    }
    
    private void populateTypes() {
        Button back;
        LinearLayout typeLayout;

        back = (Button) findViewById(R.id.back);
        back.setOnClickListener(this);
        typeLayout = (LinearLayout) findViewById(R.id.typeLayout);
        LayoutInflater flater = LayoutInflater.from(this);
        // Raw list; every element is cast to SaleItem when read.
        final List saleItems = saleData.getSaleItems();
        if (saleItems != null) {
            iconViews = new ImageView[saleItems.size()];
            typeBitmaps = new Bitmap[saleItems.size()];
            for (int i = 0; i < saleItems.size(); i++) {
                /* 显示各个类别 */
                RelativeLayout rl = (RelativeLayout) flater.inflate(
                        R.layout.sale_type_list_info, null);
                ImageView iconView = (ImageView) rl.findViewById(R.id.icon);
                TextView name = (TextView) rl.findViewById(R.id.name);
                TextView detail = (TextView) rl.findViewById(R.id.detail);
                ImageView line = (ImageView) rl.findViewById(R.id.line);
       
                iconView.setVisibility(View.VISIBLE);
                iconViews[i] = iconView;
                // In no-image state, no icon is requested and the row shows the no-image bitmap.
                if (FeimaorApplication.getInstance().isNoImageState()) {
                    iconView.setImageBitmap(noImageBitmap);
                } else {
                    // The loading placeholder is set first; when the URL is empty, no loader is
                    // created and nothing here replaces it.
                    iconView.setImageBitmap(loadingBitmap);                    
                    String imgUrl = ((SaleItem) saleItems.get(i)).getPicUrl();
                    if (!TextUtils.isEmpty(imgUrl)) {
                        IconLoader iconLoader = new IconLoader(
                                this,
                                this, 
                                FeimaorApplication.getInstance().getOpCodeB(), 
                                FeimaorApplication.getInstance().getUtil());
                        iconLoader.load(imgUrl, i);
                    }
                }
                /* 显示类别的名字，状态为1时显示成红色 */
                if (((SaleItem) saleItems.get(i)).getState() == 1) {
                    name.setTextColor(0xffff0000);
                }
                name.setText(((SaleItem) saleItems.get(i)).getName());
                detail.setText(((SaleItem) saleItems.get(i)).getDetail());
                /* 显示不同的背景，最底下的一个不显示分隔线 */
                if (i == 0) {
                    rl.setBackgroundResource(R.drawable.list_top_info_bg);
                } else if (i == (saleItems.size() - 1)) {
                    line.setVisibility(View.GONE);
                    rl.setBackgroundResource(R.drawable.list_bottom_info_bg);
                    detail.setPadding(0, 0, 0, (int) (densit * 6));
                } else {
                    rl.setBackgroundResource(R.drawable.list_center_info_bg);
                }
                // At density 1.5 this top padding is 9 px.
                rl.setPadding(0, (int) (densit * 6), 0, 0);
                /* 设置监听 */
                rl.setOnClickListener(new TypeClickListener(
                        this, ((SaleItem) saleItems.get(i)).getId()));
                /* 添加到Layout里面 */
                typeLayout.addView(rl);
            }
        }
    }
    
    @Override  
    public boolean onKeyDown(int keyCode, KeyEvent event)  
    {  
        // Back is consumed by returning true, and the screen is removed through the application
        // instead of the default key handling.
        if (keyCode == KeyEvent.KEYCODE_BACK){ 
            FeimaorApplication.getInstance().removeActivity(this);
            return true;
        }
        
        return super.onKeyDown(keyCode, event);  
    } 
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.back: {
        	FeimaorApplication.getInstance().removeActivity(this);
            break;
        }
        }
    }
    
    @Override  
    public void onResume() {
        super.onResume();
    } 
    
    @Override  
    public void onDestroy() {
        super.onDestroy();
        
        FeimaorApplication.getInstance().getCacheManager().release(R.drawable.sale_bg);
    
        /* 释放图片资源 */
        FeimaorApplication.getInstance().getCacheManager().release(R.drawable.small_loading);
        FeimaorApplication.getInstance().getCacheManager().release(R.drawable.small_load_fail);
        if (noImageBitmap != null) {
            FeimaorApplication.getInstance().getCacheManager().release(R.drawable.small_noimage);
        }
        // Slots are nulled after recycling, and the isRecycled check skips any bitmap that was
        // already recycled.
        if (typeBitmaps != null) {
            for (int i = 0; i < typeBitmaps.length; i++) {
                if (typeBitmaps[i] != null && !typeBitmaps[i].isRecycled()) {
                    typeBitmaps[i].recycle();
                    typeBitmaps[i] = null;
                }
            }
        }
        if (cachedBitmap != null && !cachedBitmap.isRecycled()) {
            cachedBitmap.recycle();
            cachedBitmap = null;
        }
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        // Listens for the single action string; the matching unregisterReceiver is in onStop.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.albetra.feimaor");  
        receiver=new ActionReceiver(this);  
        registerReceiver(receiver, filter);    
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(receiver);
    }
 
}
