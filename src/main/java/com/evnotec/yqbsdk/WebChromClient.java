/*
 * Lets a web page's video go full screen inside the host activity by swapping the WebView out of
 * its parent layout for the view the WebView supplies, then swapping it back when playback ends.
 * onShowCustomView and onHideCustomView share myView, myCallback and isVideoFullscreen, which stay
 * set only while the custom view is showing. onBackPressed and the overlay button both leave full
 * screen through onHideCustomView. Cache quota requests are answered here as well.
 */
package com.evnotec.yqbsdk;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.evnotec.yqbsdk.util.DisplayUtil;
import com.evnotec.yqbsdk.util.Resources;

public class WebChromClient extends WebChromeClient {
    /**
     * The page view that is taken out of the layout while a custom view is showing and put back in
     * the same parent afterwards.
     */
    WebView webView;

    public WebChromClient(WebView webView, Activity activity) {
        this.webView = webView;
        this.activity = (YqbActivity) activity;
    }

    /**
     * Non-null only between a successful onShowCustomView and the next onHideCustomView, so it
     * also tells whether a custom view is already up.
     */
    private WebChromeClient.CustomViewCallback myCallback;
    private View myView;
    private YqbActivity activity;
    private boolean isVideoFullscreen;

    @Override
    @SuppressWarnings("deprecation")
    public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        // Only one custom view at a time; a second request while one is showing goes to the else
        // branch and is refused.
        if (myCallback == null) {
            // The cast assumes the platform hands over a FrameLayout and would throw
            // ClassCastException otherwise; the loop only logs the class names of its children.
            FrameLayout layout = (FrameLayout) view;
            for (int i = 0; i < layout.getChildCount(); i++) {
                Log.i("WebChromClient", layout.getChildAt(i).getClass().getName());
            }
            // The custom view takes the WebView's place in the same parent, which onHideCustomView
            // later relies on to restore the WebView.
            ViewGroup parent = (ViewGroup) webView.getParent();
            parent.removeView(webView);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            view.setBackgroundColor(Color.BLACK);
            parent.addView(view, params);


            // activity.type is written by page script through WebViewListener.adType; 0 means no
            // overlay button, 1 picks one drawable and any other value picks the second.
            if(activity.type != 0) {
                final ImageButton button = new ImageButton(activity);
                button.setBackgroundColor(Color.TRANSPARENT);
                int imageid = activity.type == 1
                        ? Resources.getResourceId(activity, "drawable", "com_evnotec_yqbsdk_speoffer")
                        : Resources.getResourceId(activity, "drawable", "com_evnotec_yqbsdk_moreinfo")
                        ;
                button.setImageResource(imageid);

                // 10 dp converted to pixels serves both as the button padding and as the base for
                // its top margin.
                int padding = DisplayUtil.dip2px(activity, 10.0F);
                button.setPadding(padding,padding,padding,padding);

                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Restoring the WebView first means the script below runs in the page that
                        // is visible again; the try/catch in the script makes a page without that
                        // function a silent no-op.
                        onHideCustomView();

                        webView.loadUrl("javascript:try{gotoMoreInfo();}catch(e){}");
                    }
                });

                RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                buttonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);


                // In landscape the button sits 2 × padding (20 dp) from the top; in portrait it
                // sits a quarter of the parent height down, e.g. 400 px when the parent is 1600 px
                // tall.
                if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    buttonParams.topMargin = padding * 2;
                } else {
                    buttonParams.topMargin = parent.getHeight() / 4;

                }

                parent.addView(button, buttonParams);
            }



            myView = view;
            myCallback = callback;

            isVideoFullscreen = true;
        } else {
            // Telling the new callback at once that its view is hidden lets the WebView drop the
            // second request.
            callback.onCustomViewHidden();
        }
    }

    @Override
    public void onShowCustomView(View view, int requestedOrientation, WebChromeClient.CustomViewCallback callback) {
        // Leaves the orientation-aware variant to the platform default.
        super.onShowCustomView(view, requestedOrientation, callback);
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onHideCustomView() {
        // Does nothing unless a custom view is currently shown.
        if (myView != null) {
            ViewGroup parent = (ViewGroup) myView.getParent();
            // Clears every child of the parent, the overlay button included, so the WebView ends
            // up as its only child.
            parent.removeAllViews();
            parent.addView(webView);

            myView = null;

            isVideoFullscreen = false;

            // The WebView is notified only after it has been put back into the layout.
            if (myCallback != null) {
                myCallback.onCustomViewHidden();
                myCallback = null;
            }
        }
    }

    @Override
    public void onReachedMaxAppCacheSize(long requiredStorage, long quota, WebStorage.QuotaUpdater quotaUpdater) {
        // Grants twice the space asked for, e.g. a request for 5 MB sets the quota to 10 MB,
        // whatever the current quota.
        quotaUpdater.updateQuota(2 * requiredStorage);
    }

    public boolean isFullScreen() {
        return isVideoFullscreen;
    }

    /**
     * Returns false when the back press was consumed by leaving full screen, and true when nothing
     * was done here.
     */
    public boolean onBackPressed() {
        boolean result = true;
        if (isVideoFullscreen) {
            onHideCustomView();
            result = false;
        }
        return result;
    }

}
