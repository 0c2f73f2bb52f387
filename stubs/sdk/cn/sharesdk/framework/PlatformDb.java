// A stand-in for ShareSDK's PlatformDb, for running here: the user a platform signed in.
package cn.sharesdk.framework;

public class PlatformDb {
    private String userId;
    private String userName;
    private String userIcon;

    public String getUserId() {
        return userId;
    }

    void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserIcon() {
        return userIcon;
    }
}
