/*
 * An instance is either filled through the setters and then written with save, or read back by the
 * Context constructor through load. buildUrlStr then appends the device, package and timestamp
 * parameters to the stored URL. ShareInfo and WelcomeInfo keep their own keys in the same
 * preferences file, so the key names here must not collide with theirs.
 */
package com.evnotec.yqbsdk.dao;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * Cached launch URL and its request parameters, persisted in the shared preferences file
 * "com_evnotec_yqbsdk".
 */
public class UrlInfo {
    /**
     * Renaming a key orphans values saved under the old name, and those fields then load as their
     * defaults.
     */
    private static final String USERKEY = "userkey";
    private static final String GAMEID = "gameid";
    private static final String APPKEY = "appkey";
    private static final String YQBURL = "yqburl";
    private static final String REMAINADS = "remainads";
    private static final String AUTOPLAY = "autoplay";
    private static final String MODE = "mode";
    private static final String LOADTIME = "loadtime";
    private static final String REFRESHTIME = "refreshtime";
    private static final String DEVICEID= "deviceID";
    private static final String LANGUAGE = "language";


    private String userkey;
    private String gameid;
    private String appkey;
    private String yqbUrl;
    private String deviceID;
    private String language;
    private int remainAds;
    private String mode;
    private boolean autoPlay;

    private long loadTime;
    private long refreshTime;


    public UrlInfo() {
    }

    public UrlInfo(Context context) {
        load(context);
    }

    public String getUserkey() {
        return userkey;
    }

    public void setUserkey(String userkey) {
        this.userkey = userkey;
    }

    public String getGameid() {
        return gameid;
    }

    public void setGameid(String gameid) {
        this.gameid = gameid;
    }

    public String getAppkey() {
        return appkey;
    }

    public void setAppkey(String appkey) {
        this.appkey = appkey;
    }

    public String getYqbUrl() {
        return yqbUrl;
    }

    public void setYqbUrl(String yqbUrl) {
        this.yqbUrl = yqbUrl;
    }

    public int getRemainAds() {
        return remainAds;
    }

    public void setRemainAds(int remainAds) {
        this.remainAds = remainAds;
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public boolean isAutoPlay() {
        return autoPlay;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public long getLoadTime() {
        return loadTime;
    }

    public void setLoadTime(long loadTime) {
        this.loadTime = loadTime;
    }

    public long getRefreshTime() {
        return refreshTime;
    }

    public void setRefreshTime(long refreshTime) {
        this.refreshTime = refreshTime;
    }

    public String getDeviceID() {
        return deviceID;
    }

    public void setDeviceID(String deviceID) {
        this.deviceID = deviceID;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    /**
     * Writes every field, including nulls. A null String removes its key, so a later load returns
     * that key's default; for example, a null language reloads as "en". apply updates the
     * in-memory preferences at once and writes to disk in the background, so a load right after
     * save sees the new values.
     */
    public void save(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences("com_evnotec_yqbsdk",
                Activity.MODE_PRIVATE).edit();
        editor.putString(USERKEY, userkey);
        editor.putString(GAMEID, gameid);
        editor.putString(APPKEY, appkey);
        editor.putString(YQBURL, yqbUrl);
        editor.putInt(REMAINADS, remainAds);
        editor.putBoolean(AUTOPLAY, autoPlay);
        editor.putString(MODE, mode);
        editor.putLong(LOADTIME, loadTime);
        editor.putLong(REFRESHTIME, refreshTime);
        editor.putString(DEVICEID, deviceID);
        editor.putString(LANGUAGE, language);
        editor.apply();
    }

    /**
     * Defaults for keys never saved: strings are null except language, which is "en"; remainAds is
     * 0, autoPlay is true, and both times are 0.
     */
    public void load(Context context) {
        SharedPreferences pref = context.getSharedPreferences("com_evnotec_yqbsdk", Activity.MODE_PRIVATE);
        userkey = pref.getString(USERKEY, null);
        gameid = pref.getString(GAMEID, null);
        appkey = pref.getString(APPKEY, null);
        yqbUrl = pref.getString(YQBURL, null);
        remainAds = pref.getInt(REMAINADS, 0);
        autoPlay = pref.getBoolean(AUTOPLAY, true);
        mode = pref.getString(MODE, null);
        loadTime = pref.getLong(LOADTIME, 0);
        refreshTime = pref.getLong(REFRESHTIME, 0);
        deviceID = pref.getString(DEVICEID, null);
        language = pref.getString(LANGUAGE, "en");

    }

    /**
     * Appends its parameters with "&", so yqbUrl is expected to already contain a query part. With
     * yqbUrl "base?x=1", package "pkg", deviceID "d1" and loadTime 5, the result is
     * "base?x=1&cover=pkg&deviceID=d1&sdk=2&tag=5". A null yqbUrl or deviceID becomes the text
     * "null" instead of throwing.
     */
    public String buildUrlStr(Context context) {
        StringBuilder sb = new StringBuilder(String.valueOf(yqbUrl));
        sb.append("&cover=").append(context.getPackageName());
        sb.append("&deviceID=").append(deviceID);
        sb.append("&sdk=2");
        // tag carries loadTime, so two different load times always produce different URL strings.
        sb.append("&tag=").append(loadTime);

        return sb.toString();
    }
}
