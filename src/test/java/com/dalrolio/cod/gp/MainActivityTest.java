/*
 * Tests what MainActivity does with the intents it is started or resumed with: it keeps a session
 * id for AndroidUtil, creates the notification channel and forwards only push-message intents to
 * Firebase's MessageForwardingService, while always adopting the new intent as its own.
 */
package com.dalrolio.cod.gp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;

import com.google.firebase.messaging.MessageForwardingService;
import com.zendazo.android.AndroidUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void launchKeepsSessionIdAndCreatesChannel() {
        MainActivity activity = Host.launch(new Intent().putExtra("sessionId", "s-42")).get();

        // GetLastSessionId(false) reads without clearing and true reads then clears, so the third
        // call returns null.
        assertEquals("s-42", AndroidUtil.GetLastSessionId(false));
        assertEquals("s-42", AndroidUtil.GetLastSessionId(true));
        assertNull(AndroidUtil.GetLastSessionId(false));
        assertNotNull(activity.getSystemService(NotificationManager.class).getNotificationChannel("com.dalrolio.cod.notify"));
    }

    @Test
    public void newIntentForwardsOnlyPushMessages() {
        ActivityController<MainActivity> controller = Host.launch(new Intent());
        ShadowApplication app = shadowOf(controller.get().getApplication());
        // Services started during launch are cleared so getNextStartedService sees only what
        // newIntent starts.
        app.clearStartedServices();

        // A message_id without a "from" extra is not a push, so nothing is forwarded, yet the
        // intent still becomes the activity's intent.
        Intent plain = new Intent().putExtra("message_id", "m-1");
        controller.newIntent(plain);
        assertNull(app.getNextStartedService());
        assertEquals(plain, controller.get().getIntent());

        // With "from" present the intent is forwarded as a RECEIVE action, keeping its extras and
        // data URI.
        Intent push = new Intent().putExtra("from", "1234").putExtra("message_id", "m-2").setData(Uri.parse("cod://push"));
        controller.newIntent(push);
        Intent forwarded = app.getNextStartedService();
        assertEquals(MessageForwardingService.class.getName(), forwarded.getComponent().getClassName());
        assertEquals("com.google.android.c2dm.intent.RECEIVE", forwarded.getAction());
        assertEquals("m-2", forwarded.getStringExtra("message_id"));
        assertEquals(Uri.parse("cod://push"), forwarded.getData());
        assertEquals(push, controller.get().getIntent());

        // Running the forwarded intent through the service must deliver it to Unity as
        // OnMessageReceived.
        Robolectric.buildService(MessageForwardingService.class, forwarded).create().startCommand(0, 1);
        assertTrue(Host.unityMessages().get(0).startsWith("FirebaseMessaging.OnMessageReceived("));
    }
}
