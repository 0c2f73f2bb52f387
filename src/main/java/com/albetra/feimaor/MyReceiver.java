/*
 * Reacts to a broadcast by showing a debug toast and making sure FMMainActivity is in front.
 * getTopActivityClassName asks ActivityManager for the most recent task and returns its top
 * activity's class name. onReceive compares that name with the package name to build the toast
 * text, then launches FMMainActivity with CLEAR_TOP and NEW_TASK unless it is already on top.
 */
package com.albetra.feimaor;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import java.util.List;

/**  
 * 广播接收器  
 */  
public class MyReceiver extends BroadcastReceiver {   
		/**
		 * Holds the context of the latest broadcast; it is only read within the same onReceive
		 * call.
		 */
		private Context appContext;
		
	@Override  
	public void onReceive(Context context, Intent intent) { 
		appContext = context;
		intent.getExtras();  
		// The toast text is "I`m ok", then "true" or "false", then the top class name, or "null"
		// when none was found.
		String s = "I`m ok";  
		String packageName = appContext.getPackageName();   
        String topActivityClassName=getTopActivityClassName(appContext);   
        System.out.println("packageName="+packageName+",topActivityClassName="+topActivityClassName);   
        // Example: package com.albetra.feimaor with top activity
        // com.albetra.feimaor.FMMainActivity counts as foreground.
        if (packageName!=null && topActivityClassName!=null && topActivityClassName.startsWith(packageName)) {   
             System.out.println("---> isRunningForeGround");   
             s += true;  
        } else {   
             System.out.println("---> isRunningBackGround");   
             s += false;  
        }   
       // Queries the task list again instead of reusing topActivityClassName, so the result can
       // differ if the top task changed in between.
       s+= getTopActivityClassName(context);
		Toast.makeText(context, s, Toast.LENGTH_SHORT).show();  
		String mainActivity = FMMainActivity.class.getName();
			// equals is called on mainActivity, so getTopActivityClassName may return
			// null here.
			if (!mainActivity.equals(getTopActivityClassName(context))){
				Intent i = new Intent(context, FMMainActivity.class);
				// NEW_TASK is required to start an activity from a receiver's non-activity
				// context; CLEAR_TOP removes activities stacked above an existing FMMainActivity.
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(i);
				
			}
		
	}   

	private static String getTopActivityClassName(final Context context) {   
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);   
        // Asks for at most one running task, the most recent one.
        List<ActivityManager.RunningTaskInfo> runningTaskInfo = activityManager.getRunningTasks(1);   
        // Returns null when the list is null or empty or when the task has no top activity.
        if (runningTaskInfo != null && !runningTaskInfo.isEmpty() && runningTaskInfo.get(0).topActivity != null) {   
             ComponentName f = runningTaskInfo.get(0).topActivity;   
             return f.getClassName();   
        }   
        return null;   
    }   
}
