/*
 * Tests AndroidUtil's static helpers with MainActivity launched before each test, and data set to
 * the persistent data path, which must equal the app's files directory. Each launch makes a call
 * logged under UnityDllEncrypt whose last argument is the hot-update flag. The tests cover the
 * hot-update config check, finishing an interrupted Mdl copy, restarting through
 * ZendaZoRestartService, reading assets and files with failures logged under CrashReport, device
 * and per-maker notch queries, and permission requests whose results reach Unity.
 */
package com.zendazo.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.dalrolio.cod.gp.Host;
import com.dalrolio.cod.gp.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AndroidUtilTest {
    private MainActivity activity;
    private String data;

    @Before
    public void launch() {
        activity = Host.launch(new Intent()).get();
        data = AndroidUtil.GetPersistentDataPath();
    }

    /**
     * Reads the latest logged call and takes the text between its last ", " and its final
     * character, so a line ending "Mdls/, false)" gives "false".
     */
    private String hotUpdateFlag() {
        List<ShadowLog.LogItem> calls = ShadowLog.getLogsForTag("UnityDllEncrypt");
        String line = calls.get(calls.size() - 1).msg;
        return line.substring(line.lastIndexOf(", ") + 2, line.length() - 1);
    }

    /**
     * Creates the parent directories first so nested paths under data can be written.
     */
    private static File write(String path, String text) throws Exception {
        File file = new File(path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @Test
    public void hotUpdateIsOnOnlyWhenConfigSurvivesTheSameApkVersion() throws Exception {
        // The first launch finds no config, so the flag is off; the first logged call passes the
        // managed directory and data/Mdls/ as paths.
        assertEquals("false", hotUpdateFlag());
        assertTrue(ShadowLog.getLogsForTag("UnityDllEncrypt").get(0).msg.contains("bin/Data/Managed/, " + data + "/Mdls/,"));

        // With the config and an Mdl present and the stored apkVersion unchanged, the next launch
        // turns hot update on.
        write(data + "/Config/ScriptConfig.bytes", "config");
        write(data + "/Mdls/a.mdl", "old");
        Host.launch(new Intent());
        assertEquals("true", hotUpdateFlag());

        // A different stored apkVersion stands for a new install: the next launch turns hot update
        // off and deletes both the config file and the Mdls directory.
        activity.getPreferences(0).edit().putString("apkVersion", "0.9").commit();
        Host.launch(new Intent());
        assertEquals("false", hotUpdateFlag());
        assertFalse(new File(data + "/Config/ScriptConfig.bytes").exists());
        assertFalse(new File(data + "/Mdls").exists());
    }

    @Test
    public void unfinishedMdlCopyIsCompletedOnlyUnderLock() throws Exception {
        write(data + "/Mdls/a.mdl", "old");
        write(data + "/Download/Mdls/a.mdl", "new");
        write(data + "/Download/Mdls/notes.txt", "skip");

        // Without the lock file nothing is copied, so the old Mdl stays.
        AndroidUtil.CheckUnCompleteMdlCopy(data);
        assertEquals("old", new String(Files.readAllBytes(new File(data + "/Mdls/a.mdl").toPath())));

        // With the lock file present the copy is completed: .mdl files overwrite the old ones,
        // other files are skipped, and the download directory and lock are removed.
        File lock = write(data + "/MdlCopy.lock", "");
        AndroidUtil.CheckUnCompleteMdlCopy(data);
        assertEquals("new", new String(Files.readAllBytes(new File(data + "/Mdls/a.mdl").toPath())));
        assertFalse(new File(data + "/Mdls/notes.txt").exists());
        assertFalse(new File(data + "/Download/Mdls").exists());
        assertFalse(lock.exists());
    }

    @Test
    public void restartRelaunchesWithSessionIdOnceProcessIsGone() {
        // RestartApp kills its own process and starts ZendaZoRestartService carrying the session
        // id.
        AndroidUtil.RestartApp("s-7");
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        ShadowApplication app = shadowOf(activity.getApplication());
        Intent started = app.getNextStartedService();
        assertEquals(ZendaZoRestartService.class.getName(), started.getComponent().getClassName());

        ActivityManager.RunningAppProcessInfo game = new ActivityManager.RunningAppProcessInfo();
        game.processName = activity.getPackageName();
        ActivityManager am = activity.getSystemService(ActivityManager.class);
        // While a process named after the package is listed, the service keeps waiting and starts
        // no activity within 300 ms; once the list is empty it starts MainActivity within 100 ms.
        shadowOf(am).setProcesses(Collections.singletonList(game));
        Robolectric.buildService(ZendaZoRestartService.class, started).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertNull(app.getNextStartedActivity());

        shadowOf(am).setProcesses(Collections.emptyList());
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        Intent relaunch = app.getNextStartedActivity();
        assertEquals(new ComponentName(activity, MainActivity.class), relaunch.getComponent());

        // The relaunch intent carries the session id, which the new activity stores for
        // GetLastSessionId.
        Robolectric.buildActivity(MainActivity.class, relaunch).setup();
        assertEquals("s-7", AndroidUtil.GetLastSessionId(true));

        // A sticky restart by the system passes no intent.
        Robolectric.buildService(ZendaZoRestartService.class).create().get().onStartCommand(null, 0, 2);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals(new ComponentName(activity, MainActivity.class), app.getNextStartedActivity().getComponent());
    }

    @Test
    public void streamingAssetsAndFilesAreReadAndFailuresReported() throws Exception {
        // With true the path names a streaming asset, here "hot update\n", 11 bytes; with false it
        // is read as an ordinary file path.
        assertEquals("hot update\n", new String(AndroidUtil.ReadStreamingAsset("streaming.txt", true), StandardCharsets.UTF_8));
        assertEquals(11, AndroidUtil.GetStreamingAssetLength("streaming.txt"));
        File plain = write(data + "/plain.bin", "abc");
        assertArrayEquals("abc".getBytes(), AndroidUtil.ReadStreamingAsset(plain.getPath(), false));
        assertTrue(AndroidUtil.IsExist(plain.getPath()));

        // A missing asset gives null and -1. The two failed reads and ReportError together log
        // three CrashReport entries with a throwable, and the entry at index 3 carries the
        // reported message.
        assertNull(AndroidUtil.ReadStreamingAsset("missing.txt", true));
        assertEquals(-1, AndroidUtil.GetStreamingAssetLength("missing.txt"));
        AndroidUtil.ReportError("boom");
        assertEquals(3, ShadowLog.getLogsForTag("CrashReport").stream().filter(l -> l.throwable != null).count());
        assertEquals("boom", ShadowLog.getLogsForTag("CrashReport").get(3).throwable.getMessage());
    }

    @Test
    public void deviceQueriesAnswerFromTheDevice() {
        // The SIM country and ANDROID_ID are set on the device first so the answers can be
        // compared with known values.
        shadowOf(activity.getSystemService(TelephonyManager.class)).setSimCountryIso("de");
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");

        assertEquals("1.0", AndroidUtil.GetAppVersion());
        assertEquals(35, AndroidUtil.GetAndroidSDKVersion());
        assertEquals("de", AndroidUtil.GetSimISOCountryCode());
        assertEquals(activity.getResources().getDisplayMetrics().widthPixels, AndroidUtil.GetScreenWidth());
        assertEquals(activity.getResources().getDisplayMetrics().heightPixels, AndroidUtil.GetScreenHeight());
        assertEquals("a1b2c3", AndroidUtil.GetAndroidId());
        assertEquals(activity.getFilesDir().getAbsolutePath(), data);
    }

    @Test
    public void notchAnswersForEachMaker() {
        // Notch detection depends on the maker: none for Google or vivo; for HUAWEI the switch
        // follows the Secure setting display_notch_status; for Xiaomi the notch follows the
        // ro.miui.notch property and the switch the Global setting force_black; for OPPO a system
        // feature reports a notch 80 pixels high.
        ShadowBuild.setManufacturer("Google");
        assertFalse(AndroidUtil.HasNotchInScreen());
        assertEquals(0, AndroidUtil.GetNotchHeight());

        ShadowBuild.setManufacturer("HUAWEI");
        assertFalse(AndroidUtil.HasNotchInScreen());
        assertFalse(AndroidUtil.IsNotchSwitchOpen());
        Settings.Secure.putInt(activity.getContentResolver(), "display_notch_status", 1);
        assertTrue(AndroidUtil.IsNotchSwitchOpen());

        ShadowBuild.setManufacturer("Xiaomi");
        assertFalse(AndroidUtil.HasNotchInScreen());
        ShadowSystemProperties.override("ro.miui.notch", "1");
        assertTrue(AndroidUtil.HasNotchInScreen());
        assertFalse(AndroidUtil.IsNotchSwitchOpen());
        Settings.Global.putInt(activity.getContentResolver(), "force_black", 1);
        assertTrue(AndroidUtil.IsNotchSwitchOpen());

        ShadowBuild.setManufacturer("OPPO");
        shadowOf(activity.getPackageManager()).setSystemFeature("com.oppo.feature.screen.heteromorphism", true);
        assertTrue(AndroidUtil.HasNotchInScreen());
        assertEquals(80, AndroidUtil.GetNotchHeight());

        ShadowBuild.setManufacturer("vivo");
        assertFalse(AndroidUtil.HasNotchInScreen());
        assertEquals(0, AndroidUtil.GetNotchHeight());
        assertFalse(AndroidUtil.IsNotchSwitchOpen());
    }

    @Test
    public void permissionsAreRequestedWithRationaleAndResultsReachUnity() {
        String camera = Manifest.permission.CAMERA;
        ShadowActivity shadow = shadowOf(activity);
        // Without the permission and with no rationale needed, the request goes straight to the
        // system with code 7.
        assertFalse(AndroidUtil.hasPermission(camera));

        AndroidUtil.tryRequestPermission(camera, 7);
        assertEquals(7, shadow.getLastRequestedPermission().requestCode);

        // When a rationale is needed, the overload with texts shows a dialog first; the request
        // with code 8 is made only after the positive button is clicked, so the last request code
        // stays 7 until then.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(camera, true);
        AndroidUtil.tryRequestPermission(camera, 8, "Camera", "To scan codes", "OK");
        assertEquals(7, shadow.getLastRequestedPermission().requestCode);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("To scan codes", shadowOf(dialog).getMessage().toString());
        assertEquals("Camera", shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(8, shadow.getLastRequestedPermission().requestCode);

        // Clearing the log leaves unityMessages with only the results below: a denial and an empty
        // result both report failure for code 8, and a grant reports success for code 7.
        ShadowLog.reset();
        activity.onRequestPermissionsResult(8, new String[]{camera}, new int[]{PackageManager.PERMISSION_DENIED});
        activity.onRequestPermissionsResult(8, new String[0], new int[0]);
        shadowOf(activity.getApplication()).grantPermissions(camera);
        assertTrue(AndroidUtil.hasPermission(camera));
        activity.onRequestPermissionsResult(7, new String[]{camera}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(Arrays.asList("PlatformFacade.OnRequestPermissionsFailed(8)",
                "PlatformFacade.OnRequestPermissionsFailed(8)", "PlatformFacade.OnRequestPermissionsSuccess(7)"), Host.unityMessages());
    }
}
