/*
 * A static helper layer that a Unity activity sets up once and that engine code then calls for
 * paths, assets, device details, permissions and restarts. Initialize stores the activity and
 * crash reporter in static fields that most other methods use, so it must run before them. During
 * startup it loads native libraries and can finish an interrupted module copy. It then decides
 * whether hot-update modules may be used, clearing them when the app version has changed, and
 * passes the asset and module paths to the native SetHotUpdateDllPath. RestartApp hands a session
 * id to ZendaZoRestartService, and Initialize reads that id back from the relaunch intent.
 */
package com.zendazo.android;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Point;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.android.os.utils.AndroidOsUtil;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class AndroidUtil
{
	/**
	 * Set by Initialize; methods that use it throw NullPointerException if called before then.
	 */
	private static ZendaZoBaseActivity _activity;
	public static AssetManager assetManager;
	public static boolean notificationServiceRegistered = false;
	/**
	 * Exceptions caught in this class are posted here instead of rethrown, and callers get a
	 * fallback value.
	 */
	public static ICrashReport crashReport;
	private static String _lastSessionId = null;
	/**
	 * Passing true makes it a read-once value: with a stored "abc", the first call returns "abc"
	 * and later calls return null until the next Initialize.
	 */
	public static String GetLastSessionId(boolean resetToNull)
	{
		String session = _lastSessionId;
		if(resetToNull) { _lastSessionId = null;};
		return session;
	}
	
	public static void Initialize(ZendaZoBaseActivity activity, ICrashReport cr, boolean openScriptUpdate)
	{
		_activity = activity;
		crashReport = cr;
		// These loads come before SetHotUpdateDllPath at the end of this method, because a native
		// method cannot run until a library supplying it is loaded.
		System.loadLibrary("mono");	
		System.loadLibrary("TKHooklib");
		System.loadLibrary("UnityDllEncrypt");
		assetManager = _activity.getResources().getAssets();
		// The interrupted copy runs before the config check, so the Mdls folder is complete before
		// CheckHotUpdateDllConfigExist decides whether to keep it or wipe it.
		if(openScriptUpdate) {CheckUnCompleteMdlCopy(GetPersistentDataPath());}
		// If script update is off, this is true without any check; if it is on, it is true only
		// when the config survives the version check.
		boolean dllConfigReady = !openScriptUpdate || CheckHotUpdateDllConfigExist();
		SetHotUpdateDllPath(assetManager, "bin/Data/Managed/", GetPersistentDataPath() + "/Mdls/", dllConfigReady);
		Intent intent = _activity.getIntent();
		// Set when ZendaZoRestartService relaunched the app through RestartApp.
		if(intent.hasExtra("sessionId"))
		{
			_lastSessionId = intent.getStringExtra("sessionId");
		}
	}

	/**
	 * Copies each regular .mdl file from Download/Mdls into Mdls, replacing existing files. It
	 * then deletes the whole download folder, including subfolders and non-.mdl files, and the
	 * lock. Any exception is reported and leaves the lock in place, so the copy is retried on the
	 * next start.
	 */
	public static void CheckUnCompleteMdlCopy(String savePathPrefix) 
	{
		try
		{
			if(savePathPrefix == null){crashReport.postCatchedException(new Exception("Get PersistenData Path Error!"));return;}
			File lockFile = new File(savePathPrefix + "/MdlCopy.lock");
			// a remaining lock file means an earlier mdl copy was interrupted, so finish it
			if(lockFile.exists())
			{
				File mdlDir = new  File(savePathPrefix + "/Download/Mdls");
				if(mdlDir.exists())
				{
					File[] childFile = mdlDir.listFiles();
					if (childFile != null && childFile.length > 0) 
					{
						for (File file : childFile) 
						{
							if(!file.isFile())
							{	continue;}
							else
							{
								if(file.getName().endsWith(".mdl"))
								{
									File dstFile = new File(savePathPrefix + "/Mdls/" + file.getName());
									Files.copy(file.toPath(), dstFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
									System.out.println("copy "  + file.getAbsolutePath() + " to " + dstFile.getAbsolutePath());
								}
								else
								{
									continue;
								}
							}
						}
					}
					RecursionDeleteFile(mdlDir);
				}
				// The lock is removed last so that a failure anywhere above keeps it.
				lockFile.delete();
			}
			else
			{
				System.out.println("lockFileNotExist");
			}
		}
		catch(Exception e)
		{
			crashReport.postCatchedException(e);
		}
	}
	
	/**
	 * On first run, or when the stored apkVersion differs from the current versionName (for
	 * example "1.2" stored and "1.3" installed), it stores the new version, deletes
	 * ScriptConfig.bytes and Mdls, and returns false. Otherwise it returns whether
	 * ScriptConfig.bytes exists. This keeps modules downloaded for an older install from being
	 * used.
	 */
	private static boolean CheckHotUpdateDllConfigExist() 
	{
		try
		{
			String savePathPrefix = GetPersistentDataPath();
			if(savePathPrefix == null){crashReport.postCatchedException(new Exception("Get PersistenData Path Error!"));return false;}
			SharedPreferences sp = _activity.getPreferences(Context.MODE_PRIVATE);
			String lastApkVersion = null;
			String currentApkVersion = GetAppVersion();
			if(sp.contains("apkVersion"))
			{
				lastApkVersion = sp.getString("apkVersion", null);
			}
			if(lastApkVersion == null || !lastApkVersion.equals(currentApkVersion))
			{
				SharedPreferences.Editor editor =	sp.edit();
				editor.putString("apkVersion", currentApkVersion);
				// commit writes synchronously, so the new version is recorded before the files are
				// deleted.
				editor.commit();
				RecursionDeleteFile(new File(savePathPrefix + "/Config/ScriptConfig.bytes"));
				RecursionDeleteFile(new File(savePathPrefix + "/Mdls"));
				return false;
			}
			else
			{
				return IsExist(savePathPrefix + "/Config/ScriptConfig.bytes");
			}
		}
		catch(Exception e)
		{
			crashReport.postCatchedException(e);
			return false;
		}
	}

	/**
	 * Deletes depth-first because a directory can only be deleted once it is empty; a missing path
	 * does nothing, and failed deletes are ignored.
	 */
	public static void RecursionDeleteFile(File file) 
	{
		if (file.isFile()) 
		{
			file.delete();
		}
		else if(file.isDirectory())
		{
			File[] childFile = file.listFiles();
			if (childFile == null || childFile.length == 0) 
			{
				file.delete();
			}
			else
			{
				for (File f : childFile) 
				{
					RecursionDeleteFile(f);
				}
				file.delete();
			}
		}
	}

	public static boolean IsExist(String savePath) throws IOException 
	{
		File file = new File(savePath);
		return file.exists();
	}
	
	/**
	 * The stored preference wins; otherwise it uses the external files dir when write permission
	 * is granted, then the internal files dir. It returns null only if both are null, and the
	 * computed path is never written back to preferences.
	 */
	public static String GetPersistentDataPath()
	{
		SharedPreferences sp = _activity.getPreferences(Context.MODE_PRIVATE);
		String prefPath = null;	
		if(sp.contains("unityPersistentDataPath"))
		{
			prefPath = sp.getString("unityPersistentDataPath", null);
		}
		if(prefPath == null || prefPath.isEmpty()) //先判断SharedPreference中是否有持久化路径
		{
			File file = null;
			if (_activity.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
			{
				file = _activity.getExternalFilesDir(null);
			}
			if (file == null)
			{
				file = _activity.getFilesDir();
			}
			prefPath = (file != null ? file.getAbsolutePath() : null);
		}
		return prefPath;
	}
	
	/**
	 * The service polls until this process is gone and then relaunches the main activity, so the
	 * kill must follow the start.
	 */
	public static void RestartApp(String sessionId)
	{
		Intent intent = new Intent(_activity, ZendaZoRestartService.class);
		intent.putExtra("sessionId", sessionId);
		Log.i("Monster", _activity.startService(intent) != null ? "RestartService Start Success" : "RestartService Start Failed");
		android.os.Process.killProcess(android.os.Process.myPid());
    }
	
	public static void ForceQuitApp()
	{
		android.os.Process.killProcess(android.os.Process.myPid());
	}

    /**
     * True reads through assetManager from the APK's assets, and false reads from a filesystem
     * path. The buffer is sized by available(), and errors are reported instead of thrown.
     */
    public static byte[] ReadStreamingAsset(String path, boolean isStreamingAsset) throws IOException
	{
		byte[] result = null;
		try
		{
			InputStream in;
			if (isStreamingAsset)
			{
				in = assetManager.open(path);
			}
			else
			{
				in = new FileInputStream(path);
			}
			int totalLength = in.available();
			result = new byte[totalLength];
			new DataInputStream(in).readFully(result);
			in.close();
		}
		catch(Exception e)
		{
			crashReport.postCatchedException(e);
		}
		return result;
	}
	
	/**
	 * Returns -1 if the asset cannot be opened.
	 */
	public static int GetStreamingAssetLength(String path) throws IOException
	{
		int totalLength = -1;
		try
		{
			InputStream in = assetManager.open(path);
			totalLength = in.available();
			in.close();
		}
		catch(Exception e)
		{
			crashReport.postCatchedException(e);
		}
		return totalLength;
	}

	public static void ReportError(String errorMsg)
	{
		crashReport.postCatchedException(new Exception(errorMsg));
	}

	public static void RegisterPushNotify(String account)
	{}

	/**
	 * On a failed lookup it returns the string "null", which CheckHotUpdateDllConfigExist then
	 * stores and compares like any version.
	 */
	public static String GetAppVersion()
	{
		PackageManager packageManager = _activity.getPackageManager();
		PackageInfo packageInfo = null;
		try {
			packageInfo = packageManager.getPackageInfo(_activity.getPackageName(),0);
		} catch (PackageManager.NameNotFoundException e) { crashReport.postCatchedException(e); }
		return packageInfo == null ? "null" : packageInfo.versionName;
	}
	
	public static int GetAndroidSDKVersion()
	{
		return android.os.Build.VERSION.SDK_INT;
    }


	/**
	 * Null when there is no telephony service or when any exception occurs.
	 */
	public static String GetSimISOCountryCode()
	{
		try
		{
			TelephonyManager telephonyManager = (TelephonyManager) _activity.getSystemService(Context.TELEPHONY_SERVICE);
			if(telephonyManager != null)
			{
				return telephonyManager.getSimCountryIso();
			}
		}
		catch(Exception e){}
		return null;
	}

	/**
	 * getRealSize reports the full display size, including areas taken by system bars.
	 */
	public static int GetScreenWidth()
	{
		WindowManager windowManager = (WindowManager) _activity.getSystemService(Context.WINDOW_SERVICE);
		Point p = new Point();
		Display display = windowManager.getDefaultDisplay();
		display.getRealSize(p);
		return p.x;
	}

	public static int GetScreenHeight()
	{
		WindowManager windowManager = (WindowManager) _activity.getSystemService(Context.WINDOW_SERVICE);
		Point p = new Point();
		Display display = windowManager.getDefaultDisplay();
		display.getRealSize(p);
		return p.y;
	}

	/**
	 * Returns element 1 of the array from AndroidOsUtil.getNotchSize, or 0 if that call throws.
	 */
	public static int GetNotchHeight()
	{
		int height = 0;
		try
		{
			height = AndroidOsUtil.getNotchSize(_activity)[1];
		}
		catch(Exception e){}
		return height;
	}

	/**
	 * False if the call throws.
	 */
	public static boolean HasNotchInScreen()
	{
		boolean hasNotch = false;
		try
		{
			hasNotch = AndroidOsUtil.hasNotchInScreen(_activity);
		}
		catch(Exception e){}
		return hasNotch;
	}

	/**
	 * False if the call throws.
	 */
	public static boolean IsNotchSwitchOpen()
	{
		boolean isOpen = false;
		try
		{
			isOpen = AndroidOsUtil.isNotchSwitchOpen(_activity);
		}
		catch(Exception e){}
		return isOpen;
	}

	public static String GetAndroidId()
	{
		return Settings.Secure.getString(_activity.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/**
	 * Below API 23 (M), permissions are granted at install, so this always returns true there.
	 */
	public static boolean hasPermission(String name)
	{
		Log.d("permission", "hasPermission ? " + name);
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || _activity.checkCallingOrSelfPermission(name) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Does nothing below API 23 or when the permission is already granted; the outcome arrives in
	 * ZendaZoBaseActivity.onRequestPermissionsResult.
	 */
	public static void tryRequestPermission(String name, int requestCode)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
			Log.d("permission", "tryRequestPermission " + name);
			if (ContextCompat.checkSelfPermission(_activity, name) == PackageManager.PERMISSION_GRANTED) {
				return;
			}
			Log.d("permission", "needRequestPermission " + name);
			if (ActivityCompat.shouldShowRequestPermissionRationale(_activity,name)) {
				_activity.requestPermissions(new String[]{name}, requestCode);
			} else {
				_activity.requestPermissions(new String[]{name}, requestCode);
			}
		}
	}

	static native void SetHotUpdateDllPath(AssetManager assetManager, String streamingAssetDllPath, String persistentDataDllPath, boolean hotUpdateDllEnabled);
	
	/**
	 * When the system says a rationale should be shown, a dialog appears first and its positive
	 * button starts the request. The title is set only if it is non-null and non-empty. Because
	 * hasPermission is true below API 23, no request is made there.
	 */
	public static void tryRequestPermission(final String name, final int requestCode, String title, String content, String postiveButton)
	{
		Log.d("permission", "tryRequestPermission " + name);
		if (hasPermission(name)){
			return;
		}
		Log.d("permission", "needRequestPermission " + name);
		if (ActivityCompat.shouldShowRequestPermissionRationale(_activity,name)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
			if(title != null && !title.equals(""))
			{
				builder.setTitle(title);
			}
			builder.setMessage(content);
			builder.setPositiveButton(postiveButton, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1)
				{
					_activity.requestPermissions(new String[]{name}, requestCode);
				}
			});
			builder.create().show();
		} else {
			_activity.requestPermissions(new String[]{name}, requestCode);
		}

	}
}
