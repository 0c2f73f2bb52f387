/*
 * Static entry point holding process-wide networking state. init must run first: it stores the
 * network type, the URL helper and the disk cache controller that newRequestQueue and
 * PostUrlContent read. newRequestQueue wires an HTTP stack, whose user agent comes from the app
 * package, into a BasicNetwork and a RequestQueue that it starts before returning. getNetworkType
 * classifies the current connection without using that state.
 */
package com.android.Mobi.fmutils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.android.Mobi.fmutils.cache.DiskCacheController;
import com.android.Mobi.fmutils.stack.HttpInput;
import com.android.Mobi.fmutils.stack.HttpStack;
import com.android.Mobi.fmutils.stack.HurlStack;
import com.android.Mobi.fmutils.toolbox.BasicNetwork;

/**
 *  FMutils异步框架工具，用于初始化各个成分，以及控制
 *
 */
public class FMutils {

    public static boolean LOCALVERSION = true;

    private static URLUtil  mUrlUtil;
    private static DiskCacheController mController;
    /**
     * Set by init; selects which URL builder PostUrlContent uses.
     */
    private static int networkType;

    /**
     * 初始化FMutils的组件
     * @param type
     */
    public static void init(final int type ,final Context context){
        networkType = type;
        mUrlUtil = URLUtil.newInstance(type);
        mController = DiskCacheController.newInstance(context);
    }

    /**
     * 配置结束后生成一个请求对列以备调用
     * @param context 上下文
     * @return RequestQueue
     */
    public static RequestQueue newRequestQueue(Context context) {
        HttpStack stack = getHttp(context);
        Network network = new BasicNetwork(stack, "UTF-8");
        // mController is null until init runs, so calling this earlier throws
        // NullPointerException.
        RequestQueue queue = new RequestQueue(network, 4, mController.getDiskCache());
        queue.start();
        return queue;
    }

    /**
     * @param context 上下文
     * @return String
     */
    public static String PostUrlContent(Context context, String url, HttpInput httpInput){
        String rUrl = null;
        // Types 0 and 1 use getUrlBeforeV4, types 2 and 3 use getUrlAfterV4, and any other value
        // returns null.
        switch (networkType)
        {
            case 0:
            case 1:
                rUrl = mUrlUtil.getUrlBeforeV4( url, httpInput,context );
                break;
            case 2:
            case 3:
                rUrl = mUrlUtil.getUrlAfterV4( url, httpInput,context );
                break;
            default:
                break;
        }
        return rUrl;

    }

    private static HttpStack getHttp(Context context){
        String userAgent = null;

        try {
            String packageName = context.getPackageName();
            PackageInfo info = context.getPackageManager().getPackageInfo( packageName, 0);
            // For example, package p with versionName 2.1 gives the user agent p/2.1.
            userAgent = packageName + "/" + info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }

        // If the package lookup failed, userAgent is still null and is passed on as is.
        return new HurlStack(userAgent);
    }

    /**
     * 获取手机当前网络状况
     * @param context
     * @return 1 移动网络，0 其他网络，2 无可用网络
     */
    public static int getNetworkType(Context context){
        if (context == null || Context.CONNECTIVITY_SERVICE == null)
            return 2;

        ConnectivityManager connectivity = (ConnectivityManager) context
                .getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo = connectivity.getActiveNetworkInfo();
        // No active network counts as unavailable and returns 2.
        if ( networkInfo == null )
            return 2;

        if ( networkInfo.isAvailable() )
            return networkInfo.getType() == ConnectivityManager.TYPE_MOBILE ? 1 : 0;

        return 2;
    }

    /**
     * 获取磁盘缓存控制器
     * @return DiskCacheController
     */
    public static DiskCacheController getController() {
        return mController;
    }

}
