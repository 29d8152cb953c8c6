/*
 * A Unity player activity that, after Unity's own onCreate, hands itself to AndroidUtil.Initialize
 * and forwards permission results to Unity. onCreate passes no crash reporter and turns script
 * update off, and a subclass can override afterUnityCreate to change those arguments.
 */
package com.zendazo.android;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

public class ZendaZoBaseActivity extends UnityPlayerActivity
{
	
	public boolean needRestart = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		afterUnityCreate(savedInstanceState,null,false);
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}
	
	public UnityPlayer getUnityPlayer()
	{
		return mUnityPlayer;
	}
	
	protected void afterUnityCreate(Bundle savedInstanceState, ICrashReport cr, boolean openScriptUpdate)
	{
		// A null reporter is replaced by one that only writes to Logcat, so AndroidUtil always has
		// a reporter.
		AndroidUtil.Initialize(this, cr == null ? new ICrashReport() 
		{
			@Override
			public void postCatchedException(Throwable exception) 
			{
				Log.e("ZendaZoDevLogger", "Exception happened", exception);
			}
		} : cr, openScriptUpdate); 
	}
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
		Log.d("permission", "onRequestPermissionsResult");
		// Only the first result is checked, and the request code is sent as a string to the
		// PlatformFacade object.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
			UnityPlayer.UnitySendMessage("PlatformFacade", "OnRequestPermissionsSuccess", String.valueOf(requestCode));
		}else{
			UnityPlayer.UnitySendMessage("PlatformFacade", "OnRequestPermissionsFailed", String.valueOf(requestCode));
		}
	}
	
}
