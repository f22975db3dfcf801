/*
 * Checks that when the licence check is answered with 401, the app shows the SDK authentication
 * error and the server's message on screen and never finishes initialising. One LicenceServer runs
 * for the whole class. The test waits for the refusal to be recorded before it launches
 * MainActivity.
 */
package com.cydelia.smartconnect;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cydelia.smartconnect.activity.MainActivity;
import com.cydelia.smartconnectsdk.auth.AuthInterface;

import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.LicenceServer;
import stubs.StartApp;

@RunWith(RobolectricTestRunner.class)
@Config(application = SmartConnectApp.class)
public class LicenceRefusalTest {
    /**
     * Shared by the class-level setup and teardown, so there is one server for all tests here.
     */
    static LicenceServer licence;

    @BeforeClass
    public static void startLicenceServer() throws Exception {
        licence = new LicenceServer();
    }

    @AfterClass
    public static void stopLicenceServer() {
        licence.stop();
    }

    @Test
    public void refusedLicenceShowsTheAuthenticationError() throws Exception {
        // Runs StartApp.runLooper(20) up to 250 times and stops early once the 401 has been
        // recorded. It does not fail on its own; the assertions below catch a refusal that never
        // arrived.
        for (int i = 0; i < 250 && AuthInterface.lastKnownValidationResultCode != 401; i++) {
            StartApp.runLooper(20);
        }
        MainActivity activity = (MainActivity) StartApp.launch(StartApp.phone(true));
        List<String> texts = StartApp.screenTexts(activity);
        assertTrue(texts.toString(), texts.contains("SDK AUTHENTICATION ERROR:401"));
        assertTrue(texts.contains(LicenceServer.MESSAGE));
        assertFalse(activity.isAppInitialized);
    }
}
