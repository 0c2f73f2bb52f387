// A stand-in for ShareSDK's QZone platform, for running here: only its name.
package cn.sharesdk.tencent.qzone;

public final class QZone {
    public static final String NAME = "QZone";

    private QZone() {
    }
}
