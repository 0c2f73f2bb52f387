// A stand-in for ShareSDK's one-key share dialog, for running here: it keeps what the app sets, and
// show() opens nothing (no sharing service is rebuilt), so no platform is picked and no callback runs.
package cn.sharesdk.onekeyshare;

import android.content.Context;

import cn.sharesdk.framework.PlatformActionListener;

public class OnekeyShare {
    private String imageUrl;
    private String url;
    private String site;
    private String siteUrl;
    private String titleUrl;
    private String text;
    private ShareContentCustomizeCallback customizeCallback;
    private PlatformActionListener callback;

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setSite(String site) {
        this.site = site;
    }

    public void setSiteUrl(String siteUrl) {
        this.siteUrl = siteUrl;
    }

    public void setTitleUrl(String titleUrl) {
        this.titleUrl = titleUrl;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void show(Context context) {
    }

    public void setShareContentCustomizeCallback(ShareContentCustomizeCallback callback) {
        this.customizeCallback = callback;
    }

    public ShareContentCustomizeCallback getShareContentCustomizeCallback() {
        return customizeCallback;
    }

    public void setCallback(PlatformActionListener callback) {
        this.callback = callback;
    }

    public PlatformActionListener getCallback() {
        return callback;
    }
}
