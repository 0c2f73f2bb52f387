// A stand-in for the DM ad SDK's package receiver, for running here: the stand-in download manager
// tracks no downloads, so installs and removals concern none of them.
package cn.dm.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PackageReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
