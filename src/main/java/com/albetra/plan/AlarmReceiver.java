/*
 * Turns a received broadcast into a status-bar notification that names a plan. Tapping it starts
 * com.albetra.SplashActivity in a new or reset task and passes on the same "index" extra. The
 * index is both the PendingIntent request code and the notification id, so different indexes keep
 * separate notifications and a repeated index replaces its own.
 */
package com.albetra.plan;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.albetra.R;

public class AlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Without an "index" extra the value is 0, so all such broadcasts share notification id 0.
		int index = intent.getIntExtra("index", 0);
		String planName = intent.getStringExtra("planName");
		Intent launchIntent = new Intent(Intent.ACTION_MAIN);
		launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		ComponentName cn = new ComponentName(context.getPackageName(),
				"com.albetra.SplashActivity");
		launchIntent.setComponent(cn);
		// NEW_TASK is needed because the activity is launched from a receiver context rather than
		// from an activity.
		launchIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
				| Intent.FLAG_ACTIVITY_NEW_TASK);
		launchIntent.putExtra("index", index);
		NotificationManager mgr = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		PendingIntent pendingIntent = PendingIntent.getActivity(context, index, launchIntent, 0);
		android.app.Notification notification;
		notification = new Notification.Builder(context)
				.setSmallIcon(R.mipmap.icon_app1)
				.setContentTitle(context.getString(R.string.AlarmReceiver_feimaor))
				.setContentText(
						context.getString(R.string.AlarmReceiver_plan) + planName
								+ context.getString(R.string.AlarmReceiver_planlast)).setContentIntent(pendingIntent)
				.setTicker(context.getString(R.string.AlarmReceiver_tip)).setDefaults(Notification.DEFAULT_SOUND)
				.setAutoCancel(true).build();
		mgr.notify(index, notification);
	}
}
