/*
 * Hosts the Unity player and wires platform services to it. After Unity is created, it sets the
 * Facebook intent, starts crash reporting through BuglyCrashReport, hands itself to GoogleAdTrack
 * and GoogleIAB, and runs a GAID task whose onComplete result becomes GoogleAdTrack.adid. Activity
 * results go either to the Play services check or to GoogleIAB. Notification intents are forwarded
 * to MessageForwardingService, and onDestroy stops the billing helper and cancels the GAID task.
 */
package com.dalrolio.cod.gp;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.dalrolio.android.util.GoogleServiceUtils;
import com.dalrolio.android.util.NotificationHelper;
import com.facebook.unity.FB;
import com.google.firebase.messaging.MessageForwardingService;
import com.zendazo.android.ICrashReport;
import com.zendazo.android.ZendaZoBaseActivity;
import com.tencent.bugly.crashreport.CrashReport;

public class MainActivity extends ZendaZoBaseActivity implements GAID.OnCompleteListener {
    private final static String EXTRA_MESSAGE_ID_KEY = "google.message_id";
    private final static String EXTRA_MESSAGE_ID_KEY_SERVER = "message_id";
    private final static String EXTRA_FROM = "from";

    /**
     * The running GAID task, or null once it has completed or been cancelled.
     */
    private GAID _gaidTask = null;

    @Override
    protected void afterUnityCreate(Bundle savedInstanceState, ICrashReport crashReport, boolean openScriptUpdate) {
        FB.SetIntent(getIntent());
        CrashReport.initCrashReport(getApplicationContext(), "BUGLY_APP_ID", false);//替换成跟包匹配的appid
        // The superclass receives this class's own crash reporter and true, rather than the
        // arguments passed in.
        super.afterUnityCreate(savedInstanceState, new BuglyCrashReport(), true);
        GoogleAdTrack.Init(this);
        GoogleIAB.Init(this);
        if (_gaidTask != null) {
            _gaidTask.cancel(true);
        }
        GoogleAdTrack.adidGetStatus = 0;
        _gaidTask = new GAID(this, this);
        _gaidTask.execute();

        // 创建通知渠道
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Notification channels exist only from Android O, API 26, onward.
            NotificationHelper.CreateNotificationChannel(this);
        }
    }

    @Override
    public void onComplete(String result) {
        boolean info = true;
        if (result == null || TextUtils.isEmpty(result)) {
            result = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            info = false;
        }
        Log.i("GAID", "advertisingId" + result);

        GoogleAdTrack.adid = result;
        GoogleAdTrack.adidGetStatus = info ? 1 : 2;
        _gaidTask = null;
    }

    @Override
    protected void onDestroy() {
        // Called directly because onDestroy already runs on the UI thread.
        GoogleIAB.StopPayServiceInUIThread();
        if (_gaidTask != null) {
            _gaidTask.cancel(true);
            _gaidTask = null;
        }

        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Any existing Unity player is quit and cleared before the superclass runs onCreate.
        if (mUnityPlayer != null) {
            mUnityPlayer.quit();
            mUnityPlayer = null;
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Forwards a push-notification intent only when it names a sender and a message ID;
        // setIntent always runs, so later getIntent calls see the new intent.
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            String from = bundle.getString(EXTRA_FROM);
            String messageId = bundle.getString(EXTRA_MESSAGE_ID_KEY);
            if (messageId == null) {
                // No message ID under the primary key, fall back to the server key.
                messageId = bundle.getString(EXTRA_MESSAGE_ID_KEY_SERVER);
            }

            if (from != null && messageId != null) {
                // Pass the message to MessageForwardingService using an intent.
                Intent service = new Intent(this, MessageForwardingService.class);
                service.setAction("com.google.android.c2dm.intent.RECEIVE");
                service.putExtras(intent);
                service.setData(intent.getData());
                startService(service);
            }
        }

        setIntent(intent);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The Play services check handles its own request code. The superclass sees a result only
        // when GoogleIAB did not handle it.
        if(requestCode == GoogleServiceUtils.GPS_REQUEST)
        { // result of the Google Play services check
            GoogleServiceUtils.PlayServiceCheck();
        }
        else if(!GoogleIAB.onActivityResult(requestCode, resultCode, data))
        {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Forwards exceptions caught by the base activity to Bugly's CrashReport.
     */
    class BuglyCrashReport implements ICrashReport {
        @Override
        public void postCatchedException(Throwable t) {
            CrashReport.postCatchedException(t);
        }
    }
}
