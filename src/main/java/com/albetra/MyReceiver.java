/*
 * Handles push broadcasts: opening a notification brings up FmTmActivityGroup, and any other
 * action marks unread content on the running group.
 */
package com.albetra;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.jpush.android.api.JPushInterface;

public class MyReceiver extends BroadcastReceiver {
	private Context context;
    @Override
    public void onReceive(Context context, Intent intent) 
    {
    	this.context = context;
        Bundle bundle = intent.getExtras();
        if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
            Intent groupIntent = new Intent(context, FmTmActivityGroup.class);  //自定义打开的界面
            // NEW_TASK is required to start an activity from a receiver's context; CLEAR_TOP
            // closes screens above an existing group instance.
            groupIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(groupIntent);
        } else {
        	FmTmActivityGroup activityGroup = FmTmApplication.getInstance().getActivityGroup();
        	if (activityGroup != null)
        	{
        		// The red dot is shown only when a group exists and checkLogin returns 1;
        		// otherwise the broadcast changes nothing.
        		if (FmTmApplication.getInstance().checkLogin() == 1)
        		{
        			activityGroup.showRedDot(true);
        		}
        	}
        }
    }
}
