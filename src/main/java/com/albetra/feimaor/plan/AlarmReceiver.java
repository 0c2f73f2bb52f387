/*
 * Turns an alarm broadcast into a status-bar notification that opens the app's launcher activity
 * for a plan. The "index" extra is used three ways: as the PendingIntent request code, as the
 * notification id and as an extra on the launch intent. Each plan index therefore gets its own
 * notification, and a repeat for the same index replaces the earlier one.
 */
package com.albetra.feimaor.plan;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.albetra.feimaor.R;

public class AlarmReceiver extends BroadcastReceiver
{

    @Override
    public void onReceive(Context context, Intent intent)
    {

        int index = intent.getIntExtra("index", 0);
        String planName = intent.getStringExtra("planName");
        // Builds the intent a launcher tap would send, naming FeimaorActivity directly.
        Intent nit = new Intent("android.intent.action.MAIN");
        nit.addCategory("android.intent.category.LAUNCHER");
        ComponentName cn = new ComponentName(context.getPackageName(), "com.albetra.feimaor.FeimaorActivity");
        nit.setComponent(cn);

        // NEW_TASK is needed because the activity is started from a receiver, not from an
        // activity.
        nit.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        nit.putExtra("index", index);
        NotificationManager mNM = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        CharSequence tickerText = context.getString(R.string.AlarmReceiver_tip);
        Notification notification = new Notification(R.drawable.icon, tickerText, System.currentTimeMillis());
        PendingIntent contentIntent = PendingIntent.getActivity(context, index, nit, 0);
        CharSequence contentTitle = context.getString(R.string.AlarmReceiver_feimaor);
        // Prefix, plan name and suffix joined; a missing planName shows as "null".
        CharSequence contentText = context.getString(R.string.AlarmReceiver_plan) + planName + context.getString(R.string.AlarmReceiver_planlast);
        notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
        notification.defaults = Notification.DEFAULT_SOUND;
        // Auto-cancel clears the notification once it is tapped.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        mNM.notify(index, notification);
    }

}
