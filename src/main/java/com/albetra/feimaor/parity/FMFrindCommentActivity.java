/*
 * Lists a product's comments under four tabs (good, middle, bad, all), each with its own ListView,
 * CommentList2, adapter, loaded count and progress footer. onCreate reads the counts from the
 * launching intent, picks the starting tab, fills the menu and calls loadComments, which shows a
 * loading dialog and sends a "productComment" request for the current commentType and pageIndex.
 * setupContent binds the buttons and shows the list for commentType. Each show method needs its
 * CommentList2 assigned first, since it reads it without a null check. The refresh methods update
 * a list after its comments change, and onDestroy releases the adapters and the background bitmap.
 */
package com.albetra.feimaor.parity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.albetra.common.net.HttpTask;
import com.albetra.feimaor.FeimaorApplication;
import com.albetra.feimaor.R;
import com.albetra.feimaor.model.CommentList2;
import com.albetra.feimaor.util.BitmapLoader;
import com.albetra.feimaor.view.CustomCommentMenusView;
import com.albetra.feimaor.view.DialogClickListener;
import com.albetra.feimaor.view.LoadingDialog;
import com.albetra.feimaor.view.MessageDialog;

import java.util.ArrayList;
import java.util.List;

public class FMFrindCommentActivity extends Activity implements View.OnClickListener {

    /**
     * Static, so it holds the handler of the most recently created instance; each onCreate
     * replaces it with a CommentHandler bound to that instance.
     */
    public static Handler commentHandler;

    private String goodsId;
    private String goodsName;
    private String imageUrl;

    HttpTask commentTask;

    /**
     * Sent as pageIndex in every request; it starts at 0 for the first page.
     */
    int pageIndex = 0;

    /**
     * The same value picks the list setupContent shows, is passed to the menu view and is sent as
     * commType in the request.
     */
    int commentType = 0;//代表我们要展示的类型 0，好评；1，中评；2，差评；3，全文

    CustomCommentMenusView menusView;

    ListView totalListView;
    ListView goodListView;
    ListView middleListView;
    ListView badListView;

    CommentList2 totalComments;
    CommentList2 goodComments;
    CommentList2 middleComments;
    CommentList2 badComments;

    /**
     * The four counts come from the intent. The Loaded fields hold how many comments each list
     * currently contains, re-read from the list size in the show and refresh methods.
     */
    int totalCount;
    int goodCount;
    int middleCount;
    int badCount;
    int totalLoaded = 0;
    int goodLoaded = 0;
    int middleLoaded = 0;
    int badLoaded = 0;

    CommentListAdapter totalAdapter;
    CommentListAdapter goodAdapter;
    CommentListAdapter middleAdapter;
    CommentListAdapter badAdapter;

    LinearLayout totalFooter;
    LinearLayout goodFooter;
    LinearLayout middleFooter;
    LinearLayout badFooter;
    /**
     * Each flag records whether that list's footer is attached, so a show method adds it at most
     * once and a refresh method removes it only if present.
     */
    boolean totalFooterAdded = false;
    boolean goodFooterAdded = false;
    boolean middleFooterAdded = false;
    boolean badFooterAdded = false;

    LoadingDialog loadingDialog;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        //无title设置
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.frind_comment);

        // 将Activity压入栈中，用于统一管理
        FeimaorApplication.getInstance().addActivity(this);

        // The root is sized to the full screen with RelativeLayout parameters, which assumes its
        // parent in frind_comment is a RelativeLayout.
        LinearLayout main = (LinearLayout) this.findViewById(R.id.main);
        RelativeLayout.LayoutParams mainParams = new RelativeLayout.LayoutParams(FeimaorApplication.getInstance()
                .getScreenWidth(), FeimaorApplication.getInstance().getScreenHeight());
        main.setLayoutParams(mainParams);
        BitmapLoader bitmapLoader = FeimaorApplication.getInstance().getBitmapLoader();
        int bitmapWidth = FeimaorApplication.getInstance().getScreenWidth();
        FeimaorApplication.getInstance().getScreenHeight();
        // The background is decoded at screen width from comment_bg2. onDestroy recycles it by the
        // same resource id, so the two must name the same drawable.
        Bitmap bigBitmap = bitmapLoader.decodeBitmap(R.drawable.comment_bg2, bitmapWidth);
        Drawable framemainDrawable = new BitmapDrawable(bigBitmap);
        main.setBackgroundDrawable(framemainDrawable);

        commentHandler = new CommentHandler(this);

        Intent intent = getIntent();
        goodsId = intent.getStringExtra("goodsId");
        goodsName = intent.getStringExtra("goodsName");
        imageUrl = intent.getStringExtra("imageUrl");
        goodCount = intent.getIntExtra("goodComment", 0);
        badCount = intent.getIntExtra("badComment", 0);
        totalCount = intent.getIntExtra("totalComment", 0);
        // The middle count is not in the intent; it is what remains of the total, e.g. total 20,
        // good 12, bad 3 gives middle 5.
        middleCount = totalCount - goodCount - badCount;

        // With no good comments, the page opens on the all-comments tab (type 3) instead of an
        // empty good tab.
        if (goodCount == 0) {
            commentType = 3;
        }

        List<String> items = new ArrayList<String>();
        List<String> counts = new ArrayList<String>();

        // Labels and counts are added in the order good, middle, bad, all, so a list index matches
        // commentType 0 to 3, which is passed to setMenusText alongside them.
        items.add(this.getString(R.string.FMFrindCommentActivity_goodcomment));
        items.add(this.getString(R.string.FMComparePriceActivity_middlecomment));
        items.add(this.getString(R.string.FMComparePriceActivity_badcomment));
        items.add(this.getString(R.string.FMComparePriceActivity_totalcomment));
        counts.add(new StringBuilder(String.valueOf(goodCount)).toString());
        counts.add(new StringBuilder(String.valueOf(middleCount)).toString());
        counts.add(new StringBuilder(String.valueOf(badCount)).toString());
        counts.add(new StringBuilder(String.valueOf(totalCount)).toString());

        menusView = (CustomCommentMenusView) findViewById(R.id.menusView);
        menusView.setMenusText(items, counts,commentType);
        menusView.setOnClickListener(new MenusClickListener(this));

        loadComments(true);
    }

    boolean commentsLoading;
    boolean filterPending;

    /**
     * flag decides whether a new loading dialog is shown, and it is also handed to
     * CommentLoadTask. The request is built from the current goodsId, commentType and pageIndex,
     * so callers must set those first.
     */
    final void loadComments(boolean flag) {

        boolean flag1;
        String s;
        flag1 = true;

        if (flag) {
            loadingDialog = new LoadingDialog(this);
            loadingDialog.show();
            loadingDialog.setOnDismissListener(new GoodDismissListener(this));
        }

        // For example, goodsId "A1", commentType 3 and pageIndex 0 give
        // {"goodsId":"A1","commType":3,"pageIndex":0,"author":1}.
        s = "{\"goodsId\":\"" + goodsId + "\",\"commType\":" + commentType + ",\"pageIndex\":" + pageIndex
                + ",\"author\":1" + "}";

        commentTask = new CommentLoadTask(this, this, FeimaorApplication.getInstance().getOpCodeA(),
                FeimaorApplication.getInstance().getUtil(), flag);
        // The same JSON string is passed as both payload arguments, and the last argument is
        // always true here.
        commentTask.sendRequest("productComment", s, s, flag1);
    }

    boolean spareFlagY;
    boolean spareFlagZ;
    boolean spareFlagG = false;
    boolean spareFlagH = false;
    boolean spareFlagI = false;
    boolean spareFlagJ = false;

    /**
     * Must run only after the CommentList2 for the current commentType is assigned, because the
     * chosen show method reads it directly. It also attaches the back and comment click handlers
     * each time it runs.
     */
    final void setupContent() {

        totalListView = (ListView) this.findViewById(R.id.totalList);
        goodListView = (ListView) this.findViewById(R.id.goodList);
        middleListView = (ListView) this.findViewById(R.id.middleList);
        badListView = (ListView) this.findViewById(R.id.badList);
        Button backButton = (Button) this.findViewById(R.id.back);
        Button commentButton = (Button) this.findViewById(R.id.comment);

        backButton.setOnClickListener(this);
        commentButton.setOnClickListener(this);

        if (commentType == 0) {
            showGoodList();
        } else if (1 == commentType) {
            showMiddleList();
        } else if (2 == commentType) {
            showBadList();
        } else if (3 == commentType) {
            showTotalList();
        }
    }

    /**
     * Shows only the good list and records how many comments it holds. While the list reports more
     * comments in total than loaded, a footer with a spinning image is attached. Older ListView
     * versions require a footer to be added before setAdapter. Each call replaces the adapter and
     * scroll listener with new ones.
     */
    final void showGoodList() {
        goodListView.setVisibility(View.VISIBLE);
        middleListView.setVisibility(View.GONE);
        badListView.setVisibility(View.GONE);
        totalListView.setVisibility(View.GONE);
        goodLoaded = goodComments.getComments().size();

        if (goodComments.getTotalCount() > goodComments.getLoadedCount()) {
            if (!goodFooterAdded) {
                LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
                goodFooter = (LinearLayout) inflater.inflate(R.layout.bottom_progress_bar, null);
                ImageView pbar = (ImageView) goodFooter.findViewById(R.id.loading);
                Animation rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.loading);
                LinearInterpolator lin = new LinearInterpolator();
                rotateAnimation.setInterpolator(lin);
                pbar.startAnimation(rotateAnimation);

                goodListView.addFooterView(goodFooter);
                goodFooterAdded = true;
            }
        }

        // Adapter type codes differ from commentType: all is 1, good 2, middle 3 and bad 4.
        goodAdapter = new CommentListAdapter(this, goodComments.getComments(), 2);
        goodListView.setAdapter(goodAdapter);
        goodListView.setOnScrollListener(new GoodScrollListener(this));
    }

    /**
     * Same steps as showGoodList, applied to the middle list and its own footer flag, with adapter
     * type 3.
     */
    final void showMiddleList() {
        goodListView.setVisibility(View.GONE);
        middleListView.setVisibility(View.VISIBLE);
        badListView.setVisibility(View.GONE);
        totalListView.setVisibility(View.GONE);
        middleLoaded = middleComments.getComments().size();

        if (middleComments.getTotalCount() > middleComments.getLoadedCount()) {
            if (!middleFooterAdded) {
                LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
                middleFooter = (LinearLayout) inflater.inflate(R.layout.bottom_progress_bar, null);
                ImageView pbar = (ImageView) middleFooter.findViewById(R.id.loading);
                Animation rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.loading);
                LinearInterpolator lin = new LinearInterpolator();
                rotateAnimation.setInterpolator(lin);
                pbar.startAnimation(rotateAnimation);

                middleListView.addFooterView(middleFooter);
                middleFooterAdded = true;
            }
        }

        middleAdapter = new CommentListAdapter(this, middleComments.getComments(), 3);
        middleListView.setAdapter(middleAdapter);
        middleListView.setOnScrollListener(new MiddleScrollListener(this));
    }

    /**
     * Same steps as showGoodList, applied to the bad list and its own footer flag, with adapter
     * type 4.
     */
    final void showBadList() {
        goodListView.setVisibility(View.GONE);
        middleListView.setVisibility(View.GONE);
        badListView.setVisibility(View.VISIBLE);
        totalListView.setVisibility(View.GONE);
        badLoaded = badComments.getComments().size();

        if (badComments.getTotalCount() > badComments.getLoadedCount()) {
            if (!badFooterAdded) {
                LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
                badFooter = (LinearLayout) inflater.inflate(R.layout.bottom_progress_bar, null);
                ImageView pbar = (ImageView) badFooter.findViewById(R.id.loading);
                Animation rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.loading);
                LinearInterpolator lin = new LinearInterpolator();
                rotateAnimation.setInterpolator(lin);
                pbar.startAnimation(rotateAnimation);

                badListView.addFooterView(badFooter);
                badFooterAdded = true;
            }
        }

        badAdapter = new CommentListAdapter(this, badComments.getComments(), 4);
        badListView.setAdapter(badAdapter);
        badListView.setOnScrollListener(new BadScrollListener(this));
    }

    /**
     * Same steps as showGoodList, applied to the all-comments list and its own footer flag, with
     * adapter type 1.
     */
    final void showTotalList() {
        goodListView.setVisibility(View.GONE);
        middleListView.setVisibility(View.GONE);
        badListView.setVisibility(View.GONE);
        totalListView.setVisibility(View.VISIBLE);
        totalLoaded = totalComments.getComments().size();

        if (totalComments.getTotalCount() > totalComments.getLoadedCount()) {
            if (!totalFooterAdded) {
                LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
                totalFooter = (LinearLayout) inflater.inflate(R.layout.bottom_progress_bar, null);
                ImageView pbar = (ImageView) totalFooter.findViewById(R.id.loading);
                Animation rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.loading);
                LinearInterpolator lin = new LinearInterpolator();
                rotateAnimation.setInterpolator(lin);
                pbar.startAnimation(rotateAnimation);

                totalListView.addFooterView(totalFooter);
                totalFooterAdded = true;
            }
        }

        totalAdapter = new CommentListAdapter(this, totalComments.getComments(), 1);
        totalListView.setAdapter(totalAdapter);
        totalListView.setOnScrollListener(new TotalScrollListener(this));
    }

    /**
     * Updates the good list after its comments change. Until showGoodList has created the adapter,
     * only the loaded count changes. Once the adapter holds at least the total, e.g. 25 of 25, the
     * footer is removed and its flag is cleared, so it is not removed twice.
     */
    public final void refreshGoodList() {
        goodLoaded = goodComments.getComments().size();

        if (goodAdapter != null) {
            goodAdapter.notifyDataSetChanged();
            if (goodAdapter.getCount() >= goodComments.getTotalCount() && goodFooterAdded) {
                goodFooterAdded = false;
                goodListView.removeFooterView(goodFooter);
            }
        }
    }

    /**
     * Same as refreshGoodList for the middle list: the footer goes once the adapter count reaches
     * the middle total.
     */
    public final void refreshMiddleList() {
        middleLoaded = middleComments.getComments().size();

        if (middleAdapter != null) {
            middleAdapter.notifyDataSetChanged();
            if (middleAdapter.getCount() >= middleComments.getTotalCount() && middleFooterAdded) {
                middleFooterAdded = false;
                middleListView.removeFooterView(middleFooter);
            }
        }
    }

    /**
     * Same as refreshGoodList for the bad list.
     */
    public final void refreshBadList() {
        badLoaded = badComments.getComments().size();
        if (badAdapter != null) {
            badAdapter.notifyDataSetChanged();
            if (badAdapter.getCount() >= badComments.getTotalCount() && badFooterAdded) {
                badFooterAdded = false;
                badListView.removeFooterView(badFooter);
            }
        }
    }

    /**
     * Same as refreshGoodList for the all-comments list.
     */
    public final void refreshTotalList() {
        totalLoaded = totalComments.getComments().size();

        if (totalAdapter != null) {
            totalAdapter.notifyDataSetChanged();
            if (totalAdapter.getCount() >= totalComments.getTotalCount() && totalFooterAdded) {
                totalFooterAdded = false;
                totalListView.removeFooterView(totalFooter);
            }
        }
    }

    /**
     * The dialog is marked not cancelable, so it is meant to close through OK, whose
     * ErrorDialogClickListener decides what happens next.
     */
    final void showErrorDialog(String message) {
        MessageDialog dialog = new MessageDialog(this);
        dialog.setCancelable(false);
        dialog.setMessage(message);
        dialog.setPositiveButton(getString(R.string.ok), new ErrorDialogClickListener(this));
        dialog.show();
    }

    /**
     * Back is consumed and handled by removing this activity from the application's registry
     * instead of the default behaviour. Other keys go to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        boolean result = false;

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            FeimaorApplication.getInstance().removeActivity(this);
            result = true;
        } else {
            result = super.onKeyDown(keyCode, keyEvent);
        }
        // 如果事件被处理，就返回true;没有被处理就交给父类处理，返回false
        return result;
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                FeimaorApplication.getInstance().removeActivity(this);
                break;
            case R.id.comment:
                // Opening the comment page needs a device identifier. When both IMEI and UDID are
                // empty, a notice is shown and FMCommentActivity is not started.
                if (TextUtils.isEmpty(FeimaorApplication.getInstance().getUtil().getImei())
                        && TextUtils.isEmpty(FeimaorApplication.getInstance().getUtil().getUdid())) {
                    MessageDialog dialog = new MessageDialog(this);
                    dialog.setMessage(getString(R.string.no_imei_udid));
                    dialog.setPositiveButton(getString(R.string.ok), (DialogClickListener) null);
                    dialog.show();
                    return;
                }
                Intent intent = new Intent(this, FMCommentActivity.class);
                //用于标识是从哪里跳转过来的
                intent.putExtra("from", 8);
                // Forwards the product extras this activity received, so the comment page knows
                // which product it is for.
                intent.putExtra("goodsId", goodsId);
                intent.putExtra("goodsName", goodsName);
                intent.putExtra("imageUrl", imageUrl);
                startActivity(intent);
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Same exit path as the back key and the back button.
     */
    final void closePage() {
        FeimaorApplication.getInstance().removeActivity(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Frees the background decoded in onCreate, by the same resource id.
        FeimaorApplication.getInstance().getBitmapLoader().recycleBitmap(R.drawable.comment_bg2);

        // An adapter exists only if its list was shown, hence the null checks. Nulling it
        // afterwards makes any later refresh call skip notifying it.
        if (totalAdapter != null) {
            totalAdapter.release();
            totalAdapter = null;
        }

        if (goodAdapter != null) {
            goodAdapter.release();
            goodAdapter = null;
        }

        if (middleAdapter != null) {
            middleAdapter.release();
            middleAdapter = null;
        }

        if (badAdapter != null) {
            badAdapter.release();
            badAdapter = null;

        }
    }
}
