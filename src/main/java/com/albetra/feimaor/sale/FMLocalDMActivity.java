/*
 * Shows the promotion items whose downloaded files already exist on local storage, laid out in a
 * paged gallery with four items per page. onCreate takes the collection from the shared page
 * state; if it is missing, it either builds the collection from JSON stored by DataManager (device
 * type 213) or shows a loading dialog and starts a PromotionTask. setupGallery matches each item's
 * zip file name against a directory under the user's data folder, collects the matches into
 * localItems, and builds the page indicator and GalleryAdapter. onTouch records the touch point,
 * and onItemClick uses that point to pick one of four items on the tapped page and open a
 * DetailDialog for it. Static helpers take the activity as a parameter to clear the task, show a
 * notice or close the page.
 */
package com.albetra.feimaor.sale;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.albetra.net.task.RequestTask;
import com.albetra.feimaor.FeimaorApplication;
import com.albetra.feimaor.R;
import com.albetra.feimaor.entity.DmCollection;
import com.albetra.feimaor.entity.DmItem;
import com.albetra.feimaor.util.BitmapLoader;
import com.albetra.feimaor.util.DataManager;
import com.albetra.feimaor.util.FMUtil;
import com.albetra.feimaor.view.CustomGallery;
import com.albetra.feimaor.view.LoadingDialog;
import com.albetra.feimaor.view.MessageDialog;
import com.albetra.feimaor.view.PageControl;
import com.albetra.feimaor.view.DialogClickListener2;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class FMLocalDMActivity extends Activity implements
        View.OnClickListener, View.OnTouchListener, AdapterView.OnItemClickListener,
        AdapterView.OnItemSelectedListener {
    
    /* handler */
    public static Handler handler;

    DmCollection saleData;
    
    /* 本地存在的促销信息 */
    List localItems;
    
    /**
     * Written by onTouch before the gallery reports a click, then read in onItemClick to find the
     * tapped quadrant.
     */
    private float touchX;
    private float touchY;
    private CustomGallery gallery;
    /* 页码控制类 */
    PageControl pageControl;

    /**
     * Set when the request is started in onCreate; clearPromotionTask resets it to null.
     */
    RequestTask promotionTask;
    
    LoadingDialog loadingDialog;
    
    GalleryAdapter adapter;
    
    /**
     * Pixel size from the display metrics; onItemClick uses half of each value as the quadrant
     * boundary.
     */
    private int screenWidth = FeimaorApplication.getInstance().getUtil().getDisplayMetrics().widthPixels;
    private int screenHeight = FeimaorApplication.getInstance().getUtil().getDisplayMetrics().heightPixels;
    
    private float screenDensity =
        FeimaorApplication.getInstance().getUtil(
        ).getDisplayMetrics().density;

    /* 清除请求任务 */
    static void clearPromotionTask(FMLocalDMActivity activity) {
        activity.promotionTask = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        /* 去掉Activity标题栏 */
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        /* 设置bg */
        setContentView(R.layout.local_dm);
        FeimaorApplication.getInstance().addActivity(this);
        RelativeLayout rl = (RelativeLayout) findViewById(R.id.main);
        rl.setLayoutParams(new RelativeLayout.LayoutParams(
        		FeimaorApplication.getInstance().getScreenWidth(),
        		FeimaorApplication.getInstance().getScreenHeight()));
        BitmapLoader bitmapLoader = FeimaorApplication.getInstance().getCacheManager();
        int width = FeimaorApplication.getInstance().getScreenWidth();
        FeimaorApplication.getInstance().getScreenHeight();
        Bitmap tmpBmp =  bitmapLoader.loadScaled(R.drawable.dm_bg, width);
        rl.setBackgroundDrawable(new BitmapDrawable(tmpBmp));

        // The static handler is replaced on each onCreate, so it points at the newest instance.
        handler = new PromotionHandler(this);
        // Created before setupGallery runs, so the page count can be computed even when nothing
        // matches.
        localItems = new ArrayList();
        saleData = FeimaorApplication.getInstance().getPageState();
        
        /* 添加返回按钮的监听 */
        Button back = (Button) findViewById(R.id.back);
        back.setOnClickListener(this);

        if (saleData == null) {
           // Without stored JSON, saleData stays null, setupGallery still runs and the gallery
           // shows zero pages.
           if (FeimaorApplication.getInstance().getDeviceType()
                    == 213) {
               JSONObject json = DataManager.getInstance().loadJson();
               if (json != null) {
                   saleData = new DmCollection(json);
                   FeimaorApplication.getInstance().setPageState(saleData);
               }
               setupGallery();
           } else {
               // The dismiss listener is attached after show(); the request runs with the dialog
               // on screen.
               loadingDialog = new LoadingDialog(this);
               loadingDialog.show();
               loadingDialog.setOnDismissListener(new DismissListener(this));
               int opCode =
                   FeimaorApplication.getInstance().getOpCodeA();
               FMUtil util =
                   FeimaorApplication.getInstance().getUtil();
               promotionTask = new PromotionTask(this, this, opCode, util);
               // Sends the action name "promotionstart" with two null arguments and false.
               promotionTask.execute(
            		   "promotionstart", null, null, false);
           }
        } else {
            setupGallery();
        }
    }

    /* 显示不可取消的提示对话框 */
    static void showNotice(FMLocalDMActivity activity, String message) {
        MessageDialog alert = new MessageDialog(activity);
        // The notice cannot be dismissed with back, so it closes only through its OK button
        // listener.
        alert.setCancelable(false);
        alert.setMessage(message);
        alert.setButton(activity.getString(R.string.ok),
                new NoticeConfirmListener(activity));
        alert.show();
    }
    
    final void setupGallery() {
        int pageCount = 0;
        final LinearLayout pageLayout = (LinearLayout)
                findViewById(R.id.pageControl);
        gallery = (CustomGallery) findViewById(R.id.list);
        
        // When either the data store or the collection is missing, no matching is done and
        // localItems stays empty.
        if (FeimaorApplication.getInstance().getDataStore() == null
                || saleData == null) {
            
        } else {
            int userId = FeimaorApplication.getInstance().getDataStore().getUser().getId();
            // 根据促销信息里的url和zip文件名来匹配本地解压好的文件
            for (int i = 0; i < saleData.getItems().size(); i ++) {
                String picUrl = ((DmItem) saleData.getItems().get(i)).getUrl();
                if (!TextUtils.isEmpty(picUrl)) {
                    // A URL with no slash is skipped.
                    int start = picUrl.lastIndexOf("/");
                    if (start < 0 || start >= picUrl.length()) {
                        continue;
                    }
                    // For a URL ending in "x/promo.zip", picName becomes "promo.zip", end is 5,
                    // and the name used on disk is "promo".
                    String picName = picUrl.substring(picUrl.lastIndexOf("/") + 1);
                    // Names that do not contain ".zip" are skipped.
                    int end = picName.lastIndexOf(".zip");
                    if (end < 0 || end >= picName.length()) {
                        continue;
                    }
                    picName = picName.substring(0, end);
                    // The path is the data subdirectory returned for "/userId", followed by userId
                    // again and the stripped name.
                    File file = new File(FeimaorApplication.getInstance(
                            ).ensureDataSubdir(
                                    File.separator + userId) + File.separator
                            + userId + File.separator
                            + picName);
                    // Only items whose file exists are marked with status 2 and shown; the others
                    // are left unchanged.
                    if (file.exists()) {
                        ((DmItem)
                                (saleData.getItems().get(i))).setStatus(
                                2);
                        localItems.add((DmItem)
                                (saleData.getItems().get(i)));
                    }
                }
            }
        }
        
        /* 每页显示4个 */
        int finalPageCount = localItems.size() / 4;
        /* 剩余的再放一页 */
        if (localItems.size() % 4 > 0) {
            finalPageCount += 1;
        }
        /* 初始化控件，设置页数 */
        pageCount = finalPageCount;
        /* 动态的生成页码控制类 */
        pageLayout.removeAllViews();
        pageControl = new PageControl(this);
        Drawable rid = getResources(
                ).getDrawable(R.drawable.icon_pagecontrol);
        Drawable selectedRid = getResources(
                ).getDrawable(R.drawable.icon_pagecotrol_sel);
        pageControl.init(pageCount, rid, selectedRid);
        pageLayout.addView(pageControl);
        adapter = new GalleryAdapter(this, localItems, gallery);
        gallery.setAdapter(adapter);
        gallery.setOnTouchListener(this);
        gallery.setOnItemClickListener(this);
        gallery.setOnItemSelectedListener(this);
    }
    
    
    /**
     * The item name is placed between the two message strings; OK hands status and id to
     * DeleteConfirmListener, Cancel has no listener, and the method returns true.
     */
    public final boolean confirmDelete(String status,
            String wareIdToView, String name) {
        MessageDialog alert = new MessageDialog(this);
        alert.setMessage(getString(
                R.string.FMDMCollectActivity_delete) + name
                + getString(
                        R.string.FMDMCollectActivity_deletelast));
        alert.setButton(getString(R.string.ok),
                new DeleteConfirmListener(this, status, wareIdToView));
        alert.setButton(getString(R.string.cancel),
                (DialogClickListener2) null);
        alert.show();
        return true;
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
    
    /* OnTouchListener */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        touchX = event.getX();
        touchY = event.getY();
        // The Y coordinate is shifted by (44 + 2) dp in pixels, which is 92 px at density 2.0,
        // before it is compared with half the screen height.
        touchY += (44 + 2) * screenDensity;
        
        // Returning false leaves the event to the gallery, so click and selection callbacks still
        // fire.
        return false;
    }
    
    /* gallery OnItemClickListener */
    @Override
    public void onItemClick(AdapterView parent, View view, int position,
            long id) {
        /* 计算起始编号 */
        int currentItem = 0;
        // The page position times four, plus the quadrant index, gives the item: top-left 0,
        // top-right 1, bottom-left 2, bottom-right 3. A tap exactly on the midline counts as left
        // or top because the test uses <=. A bottom-right tap on page 2 gives 2 * 4 + 3 = 11.
        if (touchX <= screenWidth / 2
                && touchY <= screenHeight / 2) {
            currentItem = position * 4;
        } else if (touchX > screenWidth / 2
                && touchY <= screenHeight / 2) {
            currentItem = position * 4 + 1;
        } else if (touchX <= screenWidth / 2
                && touchY > screenHeight / 2) {
            currentItem = position * 4 + 2;
        } else if (touchX > screenWidth / 2
                && touchY > screenHeight / 2) {
            currentItem = position * 4 + 3;
        }
        
        // The last page can be partly filled; with 9 items, a top-right tap on page 2 gives 9, and
        // no dialog opens.
        if (currentItem < localItems.size()) {            
            DetailDialog dm = new DetailDialog(
                    this, (DmItem) (localItems.get(currentItem)), 43);
            dm.show();
        }
    }
    
    /* gallery OnItemSelectedListener */
    @Override
    public void onItemSelected(AdapterView parent, View view, int position,
            long id) {
        // Keeps the page indicator in step with the gallery page that is showing.
        pageControl.setImage(position);
    }
    
    @Override
    public void onNothingSelected(AdapterView parent) { }

    /* 关闭页面 */
    static void closeActivity(FMLocalDMActivity activity) {
        FeimaorApplication.getInstance().removeActivity(activity);
    }

    @Override  
    public void onDestroy() {
        super.onDestroy();
    
        /* 释放图片资源 */
        FeimaorApplication.getInstance().getCacheManager().release(R.drawable.dm_bg);
        
        if (adapter != null) {
            adapter.release();
            adapter = null;
        }
    }

}
