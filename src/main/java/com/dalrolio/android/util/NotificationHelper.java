/*
 * Posts local notifications either at once or later, through an AlarmManager broadcast to
 * DelayShowNotificationReceiver, and can cancel them. Each request takes an id from a counter kept
 * in SharedPreferences. The same id serves as the notification id and as the alarm PendingIntent's
 * request code, which lets CancelPendingNotification rebuild a matching PendingIntent. Ids not yet
 * shown are tracked in an in-memory list. The display method prunes that list, and
 * ClearAllNotifications uses it to cancel alarms.
 */
package com.dalrolio.android.util;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.dalrolio.cod.gp.MainActivity;

import java.util.ArrayList;

public class NotificationHelper
{
    private static final String TAG = NotificationHelper.class.getSimpleName();

    private static final String NOTIFICATION_CHANNEL_ID = "com.dalrolio.cod.notify";
    private static final String NOTIFICATION_CHANNEL_NAME = "CODGameNotification";

    private static final int REQUEST_CODE_UNITY_ACTIVITY = 1001;

    /**
     * Starts at 0 and increases once per ShowNotification call. The same value is the notification
     * id and the alarm's PendingIntent request code, so each scheduled alarm gets a distinct
     * PendingIntent. Its next value is kept in shared preferences, so ids carry on after the
     * process restarts instead of replacing earlier alarms and notifications.
     */
    private static int _notificationIdCounter = 0;
    /**
     * Kept only in memory, so after a process restart it starts empty.
     */
    private static ArrayList<Integer> _pendingNotificationIds = new ArrayList<>();

    public static void ShowNotification(Context context, String title, String content, String ticker, long delayMillsec)
    {
        ShowNotification(context, title, content, ticker, null, delayMillsec);
    }

    public static void ShowNotification(Context context, String title, String content, String ticker, Bitmap imageBmp, long delayMillsec)
    {
        SharedPreferences sp = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        // The stored value wins, and the in-memory value is used only when nothing is stored yet.
        // commit() writes synchronously, so two calls in a row get, for example, ids 5 and then 6.
        _notificationIdCounter = sp.getInt("notificationIdCounter", _notificationIdCounter);
        sp.edit().putInt("notificationIdCounter", _notificationIdCounter + 1).commit();
        // A zero or negative delay shows the notification now instead of scheduling it.
        if(delayMillsec > 0)
        {
            AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            //Schedule the notification broadcast
            Intent i = new Intent(context, DelayShowNotificationReceiver.class);
            // Must match the action CancelPendingNotification sets, because PendingIntent matching
            // compares action and component but not extras.
            i.setAction("com.dalrolio.cod.action.SHOW_NOTIFICATION");
            i.putExtra("ticker", ticker);
            i.putExtra("title", title);
            i.putExtra("content", content);
            i.putExtra("image", imageBmp);
            i.putExtra("id", _notificationIdCounter);

            // On API 23 and later setExact fires at the requested time. set may be batched by the
            // system on newer releases.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                am.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delayMillsec, PendingIntent.getBroadcast(context, _notificationIdCounter, i, PendingIntent.FLAG_UPDATE_CURRENT));
            else
                am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delayMillsec, PendingIntent.getBroadcast(context, _notificationIdCounter, i, PendingIntent.FLAG_UPDATE_CURRENT));
            // The id is recorded so ClearAllNotifications can cancel the alarm. The increment
            // keeps the in-memory counter in step with the stored value.
            _pendingNotificationIds.add(_notificationIdCounter);
            ++_notificationIdCounter;
        }
        else
        {
            // Added before display because the display method removes the id again after notify.
            _pendingNotificationIds.add(_notificationIdCounter);
            ShowNotification(_notificationIdCounter, context, title, content, ticker, imageBmp);
            ++_notificationIdCounter;
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    public static void CreateNotificationChannel(Context context)
    {
        final NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        //mimportance filed value:
        //IMPORTANCE_HIGH      pop-up   make sound    show in status bar
        //IMPORTANCE_DEFAULT   no pop-up   make sound    show in status bar
        //IMPORTANCE_LOW       no pop-up   no sound      show in status bar
        //IMPORTANCE_MIN       no pop-up   no sound      not show in status bar
        final NotificationChannel mChannel = new NotificationChannel(
            NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);

        // These settings apply to every notification on this channel. Once the channel exists, the
        // system keeps most of its settings, so changing them here does not alter a channel that
        // was already created.
        mChannel.setBypassDnd(true);
        mChannel.canBypassDnd();
        mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
        mChannel.enableLights(true);
        mChannel.setLightColor(android.graphics.Color.RED);
        mChannel.enableVibration(true);
        mChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});

        nm.createNotificationChannel(mChannel);
    }

    public static void ShowNotification(int notifiyId, Context context, String title, String content, String ticker, Bitmap imageBmp)
    {
        Intent intent = new Intent(context, MainActivity.class);
        // Every notification uses request code 1001 with FLAG_UPDATE_CURRENT, so all tap actions
        // share one PendingIntent that opens MainActivity.
        PendingIntent contentIntent = PendingIntent.getActivity(context, REQUEST_CODE_UNITY_ACTIVITY,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);

        final NotificationManager notiManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder mBuilder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mBuilder =  new NotificationCompat.Builder(context.getApplicationContext(), NOTIFICATION_CHANNEL_ID);
        } else {
            mBuilder =  new NotificationCompat.Builder(context.getApplicationContext());
        }

        mBuilder.setContentIntent(contentIntent);
        mBuilder.setTicker(ticker);
        mBuilder.setContentText(content);
        mBuilder.setContentTitle(title);
        mBuilder.setWhen( System.currentTimeMillis() );
        mBuilder.setAutoCancel(true);


        Resources res = context.getResources();
        // The icon is looked up by name at run time. getIdentifier returns 0 when no drawable
        // called notification_icon exists.
        mBuilder.setSmallIcon(res.getIdentifier("notification_icon", "drawable", context.getPackageName()));

        // The bitmap becomes the large icon and the expanded big picture. bigLargeIcon(null) hides
        // the large icon while the notification is expanded.
        if(imageBmp != null) {
            mBuilder
                .setLargeIcon(imageBmp)
                .setStyle(new NotificationCompat.BigPictureStyle()
                    .bigPicture(imageBmp)
                    .bigLargeIcon(null));
        }

        mBuilder.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND);

        Notification notification = mBuilder.build();

        if(imageBmp != null)
            notification.flags |= Notification.FLAG_AUTO_CANCEL;

        notiManager.notify(notifiyId, notification);


        // Removes by index because remove(notifiyId) on a list of Integer would take the int as a
        // position rather than a value.
        if(_pendingNotificationIds != null && _pendingNotificationIds.size() > 0)
        {
            int index = _pendingNotificationIds.indexOf(notifiyId);
            if(index >= 0)
                _pendingNotificationIds.remove(index);
        }
    }

    /**
     * Rebuilds the intent with the same component, action and request code used at scheduling
     * time, so the PendingIntent matches and the alarm is cancelled. Extras play no part in the
     * match.
     */
    public static void CancelPendingNotification(Context context, int id)
    {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(context, DelayShowNotificationReceiver.class);
        i.setAction("com.dalrolio.cod.action.SHOW_NOTIFICATION");
        PendingIntent pi = PendingIntent.getBroadcast(context, id, i, PendingIntent.FLAG_UPDATE_CURRENT);
        am.cancel(pi);
    }

    /**
     * Removes every notification this app has posted, then cancels the alarm for each tracked
     * pending id and empties the list.
     */
    public static void ClearAllNotifications(Context context)
    {
        Log.v(TAG, "clearAllNotifications");
        final NotificationManager notiManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        notiManager.cancelAll();

        int count = 0;
        if(_pendingNotificationIds != null)
            count = _pendingNotificationIds.size();
        if(count > 0)
        {
            for(int i=0;i<count;++i)
            {
                CancelPendingNotification(context, _pendingNotificationIds.get(i));
            }

            _pendingNotificationIds.clear();
        }

        ImageFirebaseMessagingService.clearImagePool();
    }
}
