package com.evberel;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

/**
 * The detail screen's download button: opens the ad's download address ("url") and keeps the task
 * as started, on the page it came from, so that page's list reloads when the user comes back. An
 * ad without an address can't be downloaded.
 */
class DownloadClickListener implements View.OnClickListener {
    private final MkynjoNativeDetailActivity activity;

    DownloadClickListener(MkynjoNativeDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        Object url = activity.adMap == null ? null : activity.adMap.get("url");
        if (url == null || TextUtils.isEmpty(url.toString())) {
            Toast.makeText(activity, "暂时无法下载", Toast.LENGTH_SHORT).show();
            return;
        }
        boolean deep = activity.getIntent().getIntExtra("page", 0) == 1;
        (deep ? MkynjoOfferHelpService.pendingDeepTasks : MkynjoOfferHelpService.pendingTasks).add(activity.adMap);
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url.toString())));
    }
}
