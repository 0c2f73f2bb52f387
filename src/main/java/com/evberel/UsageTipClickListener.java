package com.evberel;

import android.app.AlertDialog;
import android.view.View;

/**
 * The usage tip's click: shows how the task wall pays, and the tip no longer shows.
 */
class UsageTipClickListener implements View.OnClickListener {
    private final MkynjoNativeActivity activity;

    UsageTipClickListener(MkynjoNativeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.tipDismissed = true;
        activity.usageTipLayout.setVisibility(View.GONE);
        new AlertDialog.Builder(activity).setTitle("使用说明")
                .setMessage("1. 点击任务查看详情\n2. 下载安装应用，按步骤完成任务\n3. 完成后奖励自动到账")
                .setPositiveButton("知道了", null).show();
    }
}
