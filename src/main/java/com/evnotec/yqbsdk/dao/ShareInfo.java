/*
 * Loads and stores two groups of share settings in the private shared preferences file
 * "com_evnotec_yqbsdk": a main group and a banner group, each with a title, text, picture string
 * and download time, plus an exchange text in the main group only. The Context constructor fills
 * every field from that file, and save writes the fields back. The no-argument constructor leaves
 * everything null or 0, so a caller fills it through the setters before saving. UrlInfo and
 * WelcomeInfo use the same file, so the keys here must stay distinct from theirs.
 */
package com.evnotec.yqbsdk.dao;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class ShareInfo {

    /**
     * Preference keys for the main group. Changing one leaves earlier saved values stranded under
     * the old name.
     */
    private static final String SHARETITLE = "shareTitle";
    private static final String SHARETXT = "shareTxt";
    private static final String EXCHGTXT = "exchgTxt";
    private static final String SHAREPIC = "sharePic";
    private static final String DOWNLOADTIME = "sharePicDownTime";


    /**
     * Preference keys for the banner group, used exactly as written. They must differ from the
     * main keys, or the two groups would overwrite each other.
     */
    private static final String SHARETITLE_BANNER = "shareTitle_banner";
    private static final String SHARETXT_BANNER = "shareTxt_banne";
    private static final String SHAREPIC_BANNER = "sharePic_banne";
    private static final String DOWNLOADTIME_BANNER = "SharePicDownTime_banner";

    private String shareTitle;
    private String shareTxt;
    private String exchgTxt;
    private String sharePic;
    /**
     * Time stored for the main picture download. 0 means none is stored, because the loader
     * defaults to 0 and save skips values that are not positive.
     */
    private long downloadTime;

    private String shareTitle_banner;
    private String shareTxt_banner;
    private String sharePic_banner;
    private long downloadTime_banner;

    public String getShareTitle() {
        return shareTitle;
    }

    public void setShareTitle(String shareTitle) {
        this.shareTitle = shareTitle;
    }

    public String getShareTxt() {
        return shareTxt;
    }

    public void setShareTxt(String shareTxt) {
        this.shareTxt = shareTxt;
    }

    public String getExchgTxt() {
        return exchgTxt;
    }

    public void setExchgTxt(String exchgTxt) {
        this.exchgTxt = exchgTxt;
    }

    public String getSharePic() {
        return sharePic;
    }

    public void setSharePic(String sharePic) {
        this.sharePic = sharePic;
    }

    public long getDownloadTime() {
        return downloadTime;
    }

    public void setDownloadTime(long downloadTime) {
        this.downloadTime = downloadTime;
    }

    public String getShareTitle_banner() {
        return shareTitle_banner;
    }

    public void setShareTitle_banner(String shareTitle_banner) {
        this.shareTitle_banner = shareTitle_banner;
    }

    public String getShareTxt_banner() {
        return shareTxt_banner;
    }

    public void setShareTxt_banner(String shareTxt_banner) {
        this.shareTxt_banner = shareTxt_banner;
    }

    public String getSharePic_banner() {
        return sharePic_banner;
    }

    public void setSharePic_banner(String sharePic_banner) {
        this.sharePic_banner = sharePic_banner;
    }

    public long getDownloadTime_banner() {
        return downloadTime_banner;
    }

    public void setDownloadTime_banner(long downloadTime_banner) {
        this.downloadTime_banner = downloadTime_banner;
    }

    public ShareInfo() {
    }

    /**
     * Missing strings load as null and missing times as 0, so on a fresh install every field comes
     * back empty.
     */
    public ShareInfo(Context context) {
        SharedPreferences pref = context.getSharedPreferences("com_evnotec_yqbsdk", Activity.MODE_PRIVATE);
        shareTitle = pref.getString(SHARETITLE, null);
        shareTxt = pref.getString(SHARETXT, null);
        exchgTxt = pref.getString(EXCHGTXT, null);
        sharePic = pref.getString(SHAREPIC, null);
        downloadTime = pref.getLong(DOWNLOADTIME, 0);

        shareTitle_banner = pref.getString(SHARETITLE_BANNER, null);
        shareTxt_banner = pref.getString(SHARETXT_BANNER, null);
        sharePic_banner = pref.getString(SHAREPIC_BANNER, null);
        downloadTime_banner = pref.getLong(DOWNLOADTIME_BANNER, 0);
    }

    /**
     * Writes only non-null strings and positive times, so save merges into what is already stored.
     * A field left null or 0 keeps its previously saved value instead of clearing it. For example,
     * saving with only sharePic set updates that one key and leaves the stored title untouched.
     * commit writes synchronously on the calling thread.
     */
    public void save(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences("com_evnotec_yqbsdk", Activity.MODE_PRIVATE).edit();
        if (shareTitle != null) {
            editor.putString(SHARETITLE, shareTitle);
        }
        if (shareTxt != null) {
            editor.putString(SHARETXT, shareTxt);
        }
        if (exchgTxt != null) {
            editor.putString(EXCHGTXT, exchgTxt);
        }
        if (sharePic != null) {
            editor.putString(SHAREPIC, sharePic);
        }
        if (downloadTime > 0) {
            editor.putLong(DOWNLOADTIME, downloadTime);
        }

        if (shareTitle_banner != null) {
            editor.putString(SHARETITLE_BANNER, shareTitle_banner);
        }
        if (shareTxt_banner != null) {
            editor.putString(SHARETXT_BANNER, shareTxt_banner);
        }
        if (sharePic_banner != null) {
            editor.putString(SHAREPIC_BANNER, sharePic_banner);
        }
        if (downloadTime_banner > 0) {
            editor.putLong(DOWNLOADTIME_BANNER, downloadTime_banner);
        }
        editor.commit();
    }
}
