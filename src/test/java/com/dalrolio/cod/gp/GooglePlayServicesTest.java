/*
 * Tests the advertising-ID lookup that launching MainActivity starts, the Play services check,
 * sign-out and conversion tracking; Play services count as present only after Host installs the
 * com.google.android.gms package. GoogleAdTrack.adidGetStatus stays 0 until the lookup ends, then
 * holds 1 when an advertising ID was found and 2 when ANDROID_ID, set to a known value before each
 * test, was used instead.
 */
package com.dalrolio.cod.gp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.provider.Settings;

import com.dalrolio.android.util.GoogleAuthUtils;
import com.dalrolio.android.util.GoogleServiceUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayServicesTest {
    @Before
    public void setAndroidId() {
        // Gives the ANDROID_ID fallback a known value for the test without Play services to
        // compare against.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
    }

    @Test
    public void launchStoresAdvertisingIdWithPlayServices() throws Exception {
        Host.installPlayServices();
        Host.launch(new Intent());
        Host.waitUntil(() -> GoogleAdTrack.adidGetStatus != 0);

        assertEquals(1, GoogleAdTrack.adidGetStatus);
        // 36 characters is the length of a UUID in its usual hyphenated text form, the form of an
        // advertising ID.
        assertEquals(36, GoogleAdTrack.adid.length());
    }

    @Test
    public void launchFallsBackToAndroidIdWithoutPlayServices() throws Exception {
        Host.launch(new Intent());
        Host.waitUntil(() -> GoogleAdTrack.adidGetStatus != 0);

        assertEquals(2, GoogleAdTrack.adidGetStatus);
        assertEquals("a1b2c3", GoogleAdTrack.adid);
    }

    @Test
    public void destroyCancelsRunningLookup() {
        List<Runnable> held = new ArrayList<>();
        // Holding the AsyncTask's runnable instead of running it lets the activity be destroyed
        // first; running it afterwards must leave adidGetStatus at 0, so the cancelled lookup
        // reports nothing.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        ActivityController<MainActivity> controller = Host.launch(new Intent());
        controller.pause().stop().destroy();
        held.forEach(Runnable::run);
        ShadowLooper.idleMainLooper();

        assertEquals(0, GoogleAdTrack.adidGetStatus);
    }

    @Test
    public void playServiceCheckShowsDialogUntilServicesArePresent() {
        MainActivity activity = Host.launch(new Intent()).get();

        // Without Play services a dialog shows; Unity is told of the failure only after it is
        // dismissed. Once the package is installed, the GPS_REQUEST result checks again and
        // reports success.
        GoogleServiceUtils.PlayServiceCheck();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(Host.unityMessages().contains("PlatformFacade.OnGoogleServiceCheckFailed()"));
        dialog.dismiss();
        ShadowLooper.idleMainLooper();
        assertTrue(Host.unityMessages().contains("PlatformFacade.OnGoogleServiceCheckFailed()"));

        Host.installPlayServices();
        activity.onActivityResult(GoogleServiceUtils.GPS_REQUEST, 0, null);
        assertTrue(Host.unityMessages().contains("PlatformFacade.OnGoogleServiceCheckSuccess()"));
    }

    @Test
    public void signOutAnswersReceiverOnceWithOrWithoutPlayServices() {
        Host.launch(new Intent());
        // Sign-out must answer the given object and method exactly once whether or not Play
        // services are present; the singleton list also proves nothing else was sent.
        GoogleAuthUtils.SignOut("client", "Login", "OnSignedOut");
        ShadowLooper.idleMainLooper();
        assertEquals(Collections.singletonList("Login.OnSignedOut()"), Host.unityMessages());

        Host.installPlayServices();
        GoogleAuthUtils.SignOut("client", "Login", "OnSignedOutAgain");
        ShadowLooper.idleMainLooper();
        assertEquals(1, Collections.frequency(Host.unityMessages(), "Login.OnSignedOutAgain()"));
    }

    @Test
    public void trackReportsCallersValues() {
        Host.launch(new Intent());
        // Track must log the caller's values under AdWordsConversion in argument order, with the
        // last flag after "repeatable".
        GoogleAdTrack.Track("AW-1", "buy", "4.99", false);

        assertEquals("AW-1 buy 4.99 repeatable false", ShadowLog.getLogsForTag("AdWordsConversion").get(0).msg);
    }
}
