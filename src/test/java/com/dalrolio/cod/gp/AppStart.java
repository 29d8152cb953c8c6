package com.dalrolio.cod.gp;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: launches MainActivity as Android's launcher would on a phone with Play services, with
 * the log on the console, then runs the other entry point, FakeApplicationEntry.main.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        Host.installPlayServices();
        Host.launch(new Intent());
        Host.waitUntil(() -> GoogleAdTrack.adidGetStatus != 0);
        FakeApplicationEntry.main(new String[0]);
    }
}
