/*
 * Shows a product's detail page built from intent extras. Name, barcode, company, author and
 * publisher each sit in their own row, which is hidden when the extra is null or empty. If a
 * description URL is given, it is loaded into a WebView with JavaScript on and network images
 * blocked; otherwise the web area is hidden and a plain text view is shown. The full-screen
 * background is decoded from comment_bg in onCreate and recycled in onDestroy. The back key and
 * the back button both leave through the application's activity registry.
 */
package com.albetra.feimaor.parity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.albetra.feimaor.FeimaorApplication;
import com.albetra.feimaor.R;
import com.albetra.feimaor.util.BitmapLoader;
import com.albetra.feimaor.view.CustomTextView;

public class FMGoodsDetailActivity extends Activity implements View.OnClickListener {

    /**
     * Read when the activity object is constructed, before onCreate, so the application instance
     * and its util must already exist by then.
     */
    int screenHeight = FeimaorApplication.getInstance().getUtil().getDisplayMetrics().heightPixels;

    private String goodsName;
    private String barcode_str;
    private String company_str;
    private String author_str;
    private String publishhouse_str;

    /**
     * Screen density, read at construction in the same way as screenHeight.
     */
    float screenDensity = FeimaorApplication.getInstance().getUtil().getDisplayMetrics().density;
    WebView detailWebView;

    private String descpUrl;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        //无title设置
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.goods_detail);

        // 将Activity压入栈中，用于统一管理
        FeimaorApplication.getInstance().addActivity(this);

        // The root is forced to screen size with RelativeLayout parameters, which assumes its
        // parent in goods_detail is a RelativeLayout.
        LinearLayout main = (LinearLayout) this.findViewById(R.id.main);
        RelativeLayout.LayoutParams mainParams = new RelativeLayout.LayoutParams(FeimaorApplication.getInstance()
                .getScreenWidth(), FeimaorApplication.getInstance().getScreenHeight());
        main.setLayoutParams(mainParams);
        BitmapLoader bitmapLoader = FeimaorApplication.getInstance().getBitmapLoader();
        int bitmapWidth = FeimaorApplication.getInstance().getScreenWidth();
        FeimaorApplication.getInstance().getScreenHeight();
        // Decoded at screen width. onDestroy recycles it through the same resource id, so both
        // must name the same drawable.
        Bitmap bigBitmap = bitmapLoader.decodeBitmap(R.drawable.comment_bg, bitmapWidth);
        Drawable framemainDrawable = new BitmapDrawable(bigBitmap);
        main.setBackgroundDrawable(framemainDrawable);

        Intent intent = getIntent();
        goodsName = intent.getStringExtra("goodsName");
        barcode_str = intent.getStringExtra("barcode");
        company_str = intent.getStringExtra("company");
        author_str = intent.getStringExtra("author");
        publishhouse_str = intent.getStringExtra("publishhouse");
        descpUrl = intent.getStringExtra("descpUrl");

        Button backButton = (Button) this.findViewById(R.id.back);
        backButton.setOnClickListener(this);

        LinearLayout nameLayout = (LinearLayout) this.findViewById(R.id.nameLayout);
        LinearLayout barcodeLayout = (LinearLayout) this.findViewById(R.id.barcodeLayout);
        LinearLayout companyLayout = (LinearLayout) this.findViewById(R.id.companyLayout);
        LinearLayout authorLayout = (LinearLayout) this.findViewById(R.id.authorLayout);
        LinearLayout publishhouseLayout = (LinearLayout) this.findViewById(R.id.publishhouseLayout);
        LinearLayout webLayout = (LinearLayout) this.findViewById(R.id.webLayout);

        CustomTextView name = (CustomTextView) this.findViewById(R.id.name);

        TextView barcode = (TextView) this.findViewById(R.id.barcode);
        TextView company = (TextView) this.findViewById(R.id.company);
        TextView author = (TextView) this.findViewById(R.id.author);
        TextView publishhouse = (TextView) this.findViewById(R.id.publishhouse);

        detailWebView = (WebView) findViewById(R.id.web);
        final TextView detailTextView = (TextView) findViewById(R.id.view);
        LinearLayout topLayout = (LinearLayout) this.findViewById(R.id.topLayout);

        // The single-column layout is set on every path, even when the web area ends up hidden.
        WebSettings webSettings = detailWebView.getSettings();
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

        // TextUtils.isEmpty treats a missing extra (null) like an empty string, so an absent field
        // simply hides its row.
        if (TextUtils.isEmpty(goodsName)) {
            nameLayout.setVisibility(View.GONE);
        } else {
            nameLayout.setVisibility(View.VISIBLE);
            name.setContent(goodsName);
        }

        if (TextUtils.isEmpty(barcode_str)) {
            barcodeLayout.setVisibility(View.GONE);
        } else {
            barcodeLayout.setVisibility(View.VISIBLE);
            barcode.setText(barcode_str);
        }

        if (TextUtils.isEmpty(company_str)) {
            companyLayout.setVisibility(View.GONE);
        } else {
            companyLayout.setVisibility(View.VISIBLE);
            company.setText(company_str);
        }

        if (TextUtils.isEmpty(author_str)) {
            authorLayout.setVisibility(View.GONE);
        } else {
            authorLayout.setVisibility(View.VISIBLE);
            author.setText(author_str);
        }

        if (TextUtils.isEmpty(publishhouse_str)) {
            publishhouseLayout.setVisibility(View.GONE);
        } else {
            publishhouseLayout.setVisibility(View.VISIBLE);
            publishhouse.setText(publishhouse_str);
        }

        // Without a URL, the web area is hidden and the text view is shown in its place.
        if (TextUtils.isEmpty(descpUrl)) {
            webLayout.setVisibility(View.GONE);
            detailTextView.setVisibility(View.VISIBLE);
        } else {
            webLayout.setVisibility(View.VISIBLE);
            detailTextView.setVisibility(View.GONE);
            // The settings are fetched again from the same WebView. Blocking network images stops
            // pictures from being fetched while the page itself still loads with JavaScript
            // enabled.
            webSettings = detailWebView.getSettings();
            webSettings.setBlockNetworkImage(true);
            webSettings.setJavaScriptEnabled(true);

            detailWebView.loadUrl(descpUrl);
            detailWebView.requestFocus();
        }

        // Attached after every row's visibility is decided. The listener receives both this
        // activity and topLayout, and it runs before the layout is drawn.
        ViewTreeObserver vto = topLayout.getViewTreeObserver();
        vto.addOnPreDrawListener(new LayoutPreDrawListener(
                FMGoodsDetailActivity.this,
                topLayout));
    }

    /**
     * Back is consumed and handled by removing this activity from the application's registry;
     * other keys go to the superclass.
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
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // Frees the background decoded in onCreate.
        super.onDestroy();
        FeimaorApplication.getInstance().getBitmapLoader().recycleBitmap(R.drawable.comment_bg);
    }
}
