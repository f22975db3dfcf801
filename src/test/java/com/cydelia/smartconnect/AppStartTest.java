/*
 * Launches MainActivity on a phone prepared by StartApp and checks that start-up finished. The
 * initialized flag must be set, both SDK interfaces must exist, and the SmartConnectApp must have
 * built its component.
 */
package com.cydelia.smartconnect;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.cydelia.smartconnect.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.StartApp;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startsBehindTheCheckWithTheScanScreen() throws Exception {
        MainActivity activity = (MainActivity) StartApp.launch(StartApp.phone(true));
        assertTrue(activity.isAppInitialized);
        assertNotNull(activity.dataLoggerInterface);
        assertNotNull(activity.bluetoothInterface);
        assertNotNull(((SmartConnectApp) activity.getApplication()).getAppComponent());
    }
}
