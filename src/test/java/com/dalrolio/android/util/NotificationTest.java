/*
 * Tests NotificationHelper and ImageFirebaseMessagingService under Robolectric, reading posted
 * notifications and scheduled alarms through shadows of the notification and alarm managers. Each
 * test launches MainActivity through Host and clears all notifications first, so list indexes and
 * sizes refer only to what the test posts. A delay of 0 posts at once, while a positive delay only
 * schedules an alarm until the test fires it. A picture loaded for a push stays available after
 * its file is deleted, until ClearAllNotifications runs, so the order of steps in the image test
 * matters.
 */
package com.dalrolio.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;

import com.dalrolio.cod.gp.Host;
import com.dalrolio.cod.gp.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    private MainActivity activity;
    private ShadowNotificationManager notifications;
    private ShadowAlarmManager alarms;

    @Before
    public void launch() {
        activity = Host.launch(new Intent()).get();
        notifications = shadowOf(activity.getSystemService(NotificationManager.class));
        alarms = shadowOf(activity.getSystemService(AlarmManager.class));
        // Starts each test with nothing posted and nothing scheduled, so the size checks and
        // get(0) calls below count only this test's own posts.
        NotificationHelper.ClearAllNotifications(activity);
    }

    @Test
    public void showNowPostsNotificationOpeningMainActivity() {
        // The delay argument is 0, so the notification is posted immediately; the last check
        // confirms no alarm was scheduled for it.
        NotificationHelper.ShowNotification(activity, "Energy", "Your energy is full", "Full", 0);

        Notification n = notifications.getAllNotifications().get(0);
        assertEquals("Energy", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your energy is full", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Full", n.tickerText);
        assertEquals("com.dalrolio.cod.notify", n.getChannelId());
        // The expected small icon is the app's drawable named notification_icon, resolved by name
        // in the app's package at run time.
        assertEquals(activity.getResources().getIdentifier("notification_icon", "drawable", activity.getPackageName()),
                n.getSmallIcon().getResId());
        // Tapping the notification must open MainActivity; the shadow of its PendingIntent exposes
        // the saved intent and its target class.
        assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void delayedNotificationIsPostedWhenItsAlarmFires() {
        // The time is read before the call, so a trigger time computed inside from the current
        // clock plus 60000 ms can only be at or after before + 60000.
        long before = System.currentTimeMillis();
        NotificationHelper.ShowNotification(activity, "Chest", "Your chest is open", "Open", 60000);

        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertTrue(alarm.getTriggerAtMs() >= before + 60000);
        // A window length of WINDOW_EXACT shows the alarm was set as an exact alarm rather than an
        // inexact, batched one.
        assertEquals(AlarmManager.WINDOW_EXACT, alarm.getWindowLengthMs());
        assertTrue(notifications.getAllNotifications().isEmpty());

        // Firing delivers the alarm's PendingIntent; idling the main looper lets the work it
        // triggers run and post the notification.
        alarms.fireAlarm(alarm);
        ShadowLooper.idleMainLooper();
        assertEquals("Chest", notifications.getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));
        // Once fired, no alarm is left behind, so a delayed notification is delivered only once.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void delayedAlarmsFromBeforeAProcessRestartAreKept() throws Exception {
        // Resetting the id counter to 0 before each delayed post imitates a new process counting
        // from the start again; both alarms must still exist, so a reused counter value must not
        // replace an earlier alarm.
        Field counter = NotificationHelper.class.getDeclaredField("_notificationIdCounter");
        counter.setAccessible(true);
        counter.setInt(null, 0);
        NotificationHelper.ShowNotification(activity, "First", "later", "later", 60000);
        counter.setInt(null, 0);
        NotificationHelper.ShowNotification(activity, "Second", "later", "later", 120000);

        assertEquals(2, alarms.getScheduledAlarms().size());
    }

    @Test
    public void cancelAndClearDropPendingAlarmsAndPostedNotifications() {
        NotificationHelper.ShowNotification(activity, "Posted", "now", "now", 0);
        NotificationHelper.ShowNotification(activity, "First", "later", "later", 60000);
        // The immediate post schedules nothing, so the earliest alarm is the 60000 ms one; its
        // PendingIntent request code is the id CancelPendingNotification takes.
        int firstId = shadowOf(alarms.peekNextScheduledAlarm().operation).getRequestCode();
        NotificationHelper.ShowNotification(activity, "Second", "later", "later", 120000);

        NotificationHelper.CancelPendingNotification(activity, firstId);
        assertEquals(1, alarms.getScheduledAlarms().size());

        // Clearing removes the remaining 120000 ms alarm and the immediately posted notification
        // together.
        NotificationHelper.ClearAllNotifications(activity);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertTrue(notifications.getAllNotifications().isEmpty());
    }

    @Test
    public void pushPostsImageLoadedOnceUntilPoolIsCleared() throws Exception {
        // Writes a small 8x4 PNG into the cache directory so the push can point at a real file
        // URI.
        File image = new File(activity.getCacheDir(), "banner.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The push carries its title, body and image location as gcm.notification.* extras on the
        // messaging event intent.
        Intent push = new Intent("com.google.firebase.MESSAGING_EVENT")
                .putExtra("gcm.notification.title", "Event")
                .putExtra("gcm.notification.body", "Double drops today")
                .putExtra("gcm.notification.image", image.toURI().toString());

        // startCommand hands the push intent to the service; the posted notification must carry
        // the decoded picture under EXTRA_PICTURE.
        Robolectric.buildService(ImageFirebaseMessagingService.class, push).create().startCommand(0, 1);
        Notification first = notifications.getAllNotifications().get(0);
        assertEquals("Double drops today", first.extras.getString(Notification.EXTRA_TEXT));
        assertNotNull(first.extras.get(Notification.EXTRA_PICTURE));

        // Deleting the file before the second push shows the picture now comes from what was kept
        // after the first load, not from a new read.
        assertTrue(image.delete());
        Robolectric.buildService(ImageFirebaseMessagingService.class, push).create().startCommand(0, 2);
        assertNotNull(notifications.getAllNotifications().get(1).extras.get(Notification.EXTRA_PICTURE));

        // After clearing, the same push finds neither a kept picture nor the file, so it is posted
        // without one; it sits at index 0 because clearing emptied the list.
        NotificationHelper.ClearAllNotifications(activity);
        Robolectric.buildService(ImageFirebaseMessagingService.class, push).create().startCommand(0, 3);
        assertNull(notifications.getAllNotifications().get(0).extras.get(Notification.EXTRA_PICTURE));
    }
}
