// A stand-in for ShareSDK's WechatMoments platform, for running here: only its name.
package cn.sharesdk.wechat.moments;

public final class WechatMoments {
    public static final String NAME = "WechatMoments";

    private WechatMoments() {
    }
}
