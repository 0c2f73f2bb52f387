// A stand-in for the DM ad SDK's download item, for running here: one promoted app's download.
package cn.dm.download.model;

public class DownloadItem {
    private final int id;
    private final String packageName;
    private final String downloadUrl;
    private final int autoStart;
    private final String launchData;
    private final int errorCode;

    public DownloadItem(int id, String packageName, String downloadUrl, int autoStart, String launchData,
            int errorCode) {
        this.id = id;
        this.packageName = packageName;
        this.downloadUrl = downloadUrl;
        this.autoStart = autoStart;
        this.launchData = launchData;
        this.errorCode = errorCode;
    }

    public int getId() {
        return id;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    /** 1 when the app is to be started right after it is installed. */
    public int getAutoStart() {
        return autoStart;
    }

    public String getLaunchData() {
        return launchData;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
