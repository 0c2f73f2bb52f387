// A stand-in for ShareSDK's SinaWeibo platform, for running here: only its name.
package cn.sharesdk.sina.weibo;

public final class SinaWeibo {
    public static final String NAME = "SinaWeibo";

    private SinaWeibo() {
    }
}
