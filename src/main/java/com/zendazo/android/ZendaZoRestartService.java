/*
 * A service started by AndroidUtil.RestartApp that waits for the app to exit and then relaunches
 * it. Each 100 ms poll checks for a running process named exactly like the package. Once none is
 * found, it starts <package>.MainActivity with the session id and stops itself.
 */
package com.zendazo.android;

import android.app.ActivityManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import java.util.List;

public class ZendaZoRestartService extends Service
{
	@Override
	public IBinder onBind(Intent intent) 
	{
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		Log.i("ZendaZoRestartService", "OnCreate");
		// The intent can be null when the system restarts the service, and the session id is then
		// null.
		new Handler().postDelayed(new QueryMainAppExist(this, intent != null ? intent.getStringExtra("sessionId") : null), 100);
		return super.onStartCommand(intent, flags, startId);
	}

	class QueryMainAppExist implements Runnable
	{
		private ZendaZoRestartService mService;
		private String mSessionId;
		public QueryMainAppExist(ZendaZoRestartService service, String sessionId)
		{
			mService = service;
			mSessionId = sessionId;
		}

		@Override
		public void run()
		{
			String packageName = mService.getPackageName();
			try
			{
				if(!appIsRunning(mService, packageName))
				{
					Intent intent = new Intent(Intent.ACTION_MAIN);
					// The launched activity's class is taken as the package name plus
					// ".MainActivity".
					ComponentName cmp = new ComponentName(packageName, packageName + ".MainActivity");
					intent.setComponent(cmp);  
					intent.addCategory(Intent.CATEGORY_LAUNCHER);  
					// NEW_TASK is needed because the activity is started from a service context
					// rather than an activity.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
					intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);  
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("sessionId", mSessionId);
					startActivity(intent);  
					mService.stopSelf();
				}
				else
				{
					// Re-posts itself until the process is gone; an exception is logged and ends
					// the polling.
					new Handler().postDelayed(this, 100);
				}
			}
			catch(Exception e)
			{
				Log.e("ZendaZoRestartService", e.toString());
			}
		}

		/**
		 * Matches only a process whose name equals the package name exactly, so a process named
		 * with a ":suffix" does not count.
		 */
		public boolean appIsRunning(Context ctx, String packageName)
		{
			ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);  
			List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = am.getRunningAppProcesses();
			if (runningAppProcesses != null) {  
				for (ActivityManager.RunningAppProcessInfo runningAppProcessInfo : runningAppProcesses) {  
					if(runningAppProcessInfo.processName.equals(packageName))
					{
						return true;  
					}  
				}  
			}  
			return false;  
		}
	}
}
