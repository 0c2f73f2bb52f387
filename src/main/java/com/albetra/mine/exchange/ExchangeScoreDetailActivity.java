/*
 * Shows one score-exchange item's detail page in a WebView and lets the user redeem it. The item
 * comes from saved state or the launching intent, and the user's score and point balances come
 * from intent extras. The Exchange button checks login, then score, then points before opening
 * ExchangeActivity. Scrolling the page fades in the action bar background and the title and fades
 * out the navigation icon's background. A successful exchange result is passed straight back to
 * the caller, while the earn-points path finishes with result code 112.
 */
package com.albetra.mine.exchange;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.android.Mobi.fmutils.FMutils;
import com.android.Mobi.fmutils.RequestQueue;
import com.android.Mobi.fmutils.cache.SelfImageoader;
import com.android.Mobi.fmutils.toolbox.ImageLoader;
import com.albetra.BaseActionBarActivity;
import com.albetra.FmTmApplication;
import com.albetra.R;
import com.albetra.WebViewActivity;
import com.albetra.entity.ExchangeScoreEntity;
import com.albetra.mine.account.LoginActivity;
import com.albetra.view.CustomDialog;
import com.albetra.view.ExtendedWebView;

public class ExchangeScoreDetailActivity extends BaseActionBarActivity {

    private Drawable actionBarBackground;
    private Drawable navigationBackgroundDrawable;
    private View titleView;

    /**
     * Saved in onSaveInstanceState and read back before the intent is consulted, so a recreated
     * activity keeps the same item.
     */
    private ExchangeScoreEntity entity;
    /**
     * The user's balances come from the SCORE and POINT extras. Both default to 0, so any item
     * costing more than 0 fails the check when an extra is absent.
     */
    private int score;
    private int point;

    private ExtendedWebView webView;
    private Button exchange;
    private RequestQueue mQueue;
    private ImageLoader loader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exchange_score_detail);
        setMiddleView(titleView = FmTmApplication.getInstance()
                .getMiddleTextInActionBar(getString(R.string.exchange_detail)));
        if (savedInstanceState != null) {
            entity = (ExchangeScoreEntity) savedInstanceState
                    .getSerializable("entity");
        } else {
            entity = (ExchangeScoreEntity) getIntent()
                    .getSerializableExtra("entity");
        }

        mQueue = FMutils.newRequestQueue(this);

        loader = new SelfImageoader(mQueue, FmTmApplication.getInstance().getBitmapImageCache());

        // initView reads entity at once to load its URL and check stock, so entity must be
        // non-null by this point.
        initView();
        actionBarBackground = getActionBarBackground();
        // mutate gives this activity its own drawable state, so changing the alpha doesn't alter
        // the same drawable used elsewhere.
        actionBarBackground.mutate();
        // The screen starts with the bar background fully transparent, the navigation icon
        // background at 128 of 255 and the title invisible. Scrolling changes all three.
        actionBarBackground.setAlpha(0);
        LayerDrawable navigationDrawable = (LayerDrawable) getResources()
                .getDrawable(R.drawable.ic_navigation_with_background);
        navigationBackgroundDrawable = navigationDrawable
                .findDrawableByLayerId(R.id.background);
        navigationBackgroundDrawable.setAlpha(128);
        getSupportActionBar().setHomeAsUpIndicator(navigationDrawable);
        ViewCompat.setAlpha(titleView, 0f);

        Intent intent = getIntent();
        score = intent.getIntExtra("SCORE", 0);
        point = intent.getIntExtra("POINT", 0);
        hasChenjin=true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putSerializable("entity", entity);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void changeSkin() {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                exit();
                break;

            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void initView() {
        exchange = (Button) findViewById(R.id.btn_exchange);
        webView = (ExtendedWebView) findViewById(R.id.webview);

        // Cache and history are cleared and caching is off, so the detail page is fetched fresh on
        // each open.
        webView.clearCache(true);
        webView.clearHistory();

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        // Setting a WebViewClient keeps link navigation inside this WebView. The override just
        // returns the default result.
        webView.setWebViewClient(new WebViewClient() {

            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return super.shouldOverrideUrlLoading(view, url);
            }
        });

        webView.setOnScrollChangedListener(new ExtendedWebView.OnScrollChangedListener() {
            @Override
            public void onScrollChanged(int l, int t, int oldl, int oldt) {
                // Fraction of the scrollable range, which is content height times scale minus view
                // height. For example, content 1000 at scale 1.5 in a 1000 px view gives a 500 px
                // range; scrollY 250 gives 0.5, so the bar alpha becomes 127, the navigation
                // background 64 and the title 0.5.
                float scrollPercent = webView.getScrollY() / (webView.getContentHeight() * webView.getScale() - webView.getHeight());
                actionBarBackground.setAlpha((int) (255 * scrollPercent));
                navigationBackgroundDrawable.setAlpha((int) (128 * (1 - scrollPercent)));
                ViewCompat.setAlpha(titleView, scrollPercent);
            }
        });

        webView.loadUrl(entity.getDetailUrl());

        // Stock 0 disables the button and attaches no listener. Any other stock value allows
        // redemption.
        if (entity.getStock() == 0) {
            // 售罄
            exchange.setEnabled(false);
        } else {
            exchange.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // checkLogin must return 1; any other value opens the login screen with
                    // request code 20.
                    if (1 == FmTmApplication.getInstance().checkLogin()) {
                        // Score is checked before points, so a user short of both sees only the
                        // score dialog. For example, score 30 against a cost of 50 shows it even
                        // when points suffice. Equal values pass.
                        if (score < entity.getScore()) {
                            CustomDialog dialog = new CustomDialog(
                                    ExchangeScoreDetailActivity.this);
                            dialog.setMessage(getString(R.string.score_not_enough));
                            dialog.setLeftButton(getString(R.string.earn_score),
                                    new CustomDialog.OnLeftClickListener() {
                                        @Override
                                        public void onClickListener() {
                                            Intent scoreIntent = new Intent(
                                                    ExchangeScoreDetailActivity.this,
                                                    WebViewActivity.class);
                                            scoreIntent
                                                    .putExtra(
                                                            "url",
                                                            "http://page.app.example/rec/scoreInstruction.htm");
                                            startActivity(scoreIntent);
                                        }
                                    });
                            dialog.setRightButton(
                                    getString(R.string.wait_a_second), null);
                            dialog.show();
                        } else if (point < entity.getPoint()) {
                            CustomDialog dialog = new CustomDialog(
                                    ExchangeScoreDetailActivity.this);
                            dialog.setMessage(getString(R.string.point_not_enough));
                            dialog.setLeftButton(getString(R.string.earn_point),
                                    new CustomDialog.OnLeftClickListener() {
                                        @Override
                                        public void onClickListener() {
                                            // Goes to toWelfare, which closes this screen with
                                            // result 112.
                                            toWelfare();
                                        }
                                    });
                            dialog.setRightButton(
                                    getString(R.string.wait_a_second), null);
                            dialog.show();
                        } else {
                            Intent intent = new Intent(
                                    ExchangeScoreDetailActivity.this,
                                    ExchangeActivity.class);
                            // Sends from 1 and the entity. Request code 0 is the one
                            // onActivityResult acts on.
                            intent.putExtra("from", 1);
                            intent.putExtra("entity", entity);
                            startActivityForResult(intent, 0);
                        }
                    } else {
                        startActivityForResult(new Intent(
                                        ExchangeScoreDetailActivity.this,
                                        LoginActivity.class), 20
                        );
                        overridePendingTransition(R.anim.bottom_in,
                                R.anim.top_out);
                    }

                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mQueue.stop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request 0 with RESULT_OK is forwarded, with its data, before closing. Login results
        // and cancelled exchanges leave this screen open.
        if (requestCode == 0 && resultCode == RESULT_OK) {
            // 兑换成功
            setResult(RESULT_OK, data);
            exit();
        }
    }

    public void toWelfare() {
        // 去积分那边
        setResult(112);
        finish();
    }
}
