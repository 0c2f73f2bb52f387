// A stand-in for ShareSDK's Platform, for running here: a sharing target as the share callbacks see it,
// and the sign-in that third-party login asks for (see ShareSDK).
package cn.sharesdk.framework;

public abstract class Platform {

    public abstract String getName();

    public abstract int getId();

    /** The action showUser reports. */
    public static final int ACTION_USER_INFOR = 8;

    private final PlatformDb db = new PlatformDb();
    private PlatformActionListener listener;

    public PlatformDb getDb() {
        return db;
    }

    public void setPlatformActionListener(PlatformActionListener listener) {
        this.listener = listener;
    }

    /**
     * Reports the signed-in user to the listener: at once, with the user in getDb(), or as an
     * error when the platform has no user (only ShareSDK.getPlatform gives one).
     */
    public void showUser(String account) {
        if (listener == null) {
            return;
        }
        if (db.getUserId() == null) {
            listener.onError(this, ACTION_USER_INFOR, new IllegalStateException("no user on " + getName()));
        } else {
            listener.onComplete(this, ACTION_USER_INFOR, new java.util.HashMap<String, Object>());
        }
    }

    /** Forgets the sign-in kept for this platform (ShareSDK.getPlatform also forgets the one it keeps). */
    public void removeAccount() {
        db.setUserId(null);
    }

    /** What is shared to one platform. */
    public static class ShareParams {
        private String title;
        private String text;

        public void setTitle(String title) {
            this.title = title;
        }

        public void setText(String text) {
            this.text = text;
        }
    }
}
