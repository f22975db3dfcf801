/*
 * Checks the Vehicle info page opened from advanced mode's settings. Each test connects the
 * logger, waits until it has a "[5,1,260]" frame, then opens the page and reads its texts. A
 * VinServer is started once for the class and stopped after all tests, while each test's logger
 * leaves range after it. The cases are: a decodable VIN shown again on a second visit together
 * with position and battery, a VIN the server cannot decode, and no VIN at all.
 */
package com.cydelia.smartconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.cydelia.smartconnect.activity.AdvancedMode;
import com.cydelia.smartconnect.activity.VehicleInfoActivity;

import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.DataLoggerDevice;
import stubs.StartApp;
import stubs.VinServer;

/** Vehicle info with the logger's VIN decoded by the VIN server's stand-in, on every visit; a VIN it can't decode; no VIN. */
@RunWith(RobolectricTestRunner.class)
public class VehicleInfoTest {
    static VinServer vinServer;
    final DataLoggerDevice logger = new DataLoggerDevice("10012345", "00:1B:DC:07:3A:51");

    @BeforeClass
    public static void startVinServer() throws Exception {
        vinServer = new VinServer();
    }

    @AfterClass
    public static void stopVinServer() {
        vinServer.stop();
    }

    @After
    public void unplugLogger() {
        logger.leaveRange();
    }

    /** Opens Vehicle info from the menu and waits for its make, model and year. */
    static VehicleInfoActivity visit(AdvancedMode advanced) throws InterruptedException {
        VehicleInfoActivity info = SettingsActivityTest.open(advanced, R.id.vehicleInfoPage, VehicleInfoActivity.class);
        TextView mmy = info.findViewById(R.id.mmy);
        String before = mmy.getText().toString();
        // Waits for mmy to change from the text it had at opening, for up to 250 rounds of 20
        // looper runs. If it never changes, the activity is returned anyway and the caller's
        // assertion reports the failure.
        for (int i = 0; i < 250 && mmy.getText().toString().equals(before); i++) {
            StartApp.runLooper(20);
        }
        return info;
    }

    static AdvancedMode connectAndReadTheVin(DataLoggerDevice logger) throws Exception {
        AdvancedMode advanced = SettingsActivityTest.connect(logger);
        MainActivityTest.until(() -> logger.lastFrame("[5,1,260]") != null);
        // The extra looper runs let the app act on that frame before the caller opens a page.
        StartApp.runLooper(200);
        return advanced;
    }

    @Test
    public void theLoggersVinIsDecodedOnEveryVisitWithTheLastLocationAndBattery() throws Exception {
        AdvancedMode advanced = connectAndReadTheVin(logger);
        advanced.mTabHost.setCurrentTab(1); // the Dashboard, whose polling reads the position and the battery
        MainActivityTest.until(() -> logger.lastFrame("[5,1,262]") != null);
        // Same pattern for the "[5,1,262]" frame, so that position and battery have been read
        // before the first visit.
        StartApp.runLooper(200);
        List<String> texts = StartApp.screenTexts(visit(advanced));
        // Passing texts.toString() as the message shows every screen text if any expectation
        // fails.
        assertTrue(texts.toString(), texts.containsAll(List.of("1HGCM82633A004352", "2003\nHonda USA\n", "12.6 V"))
                && texts.stream().anyMatch(text -> text.startsWith("lat: 42.473")) && texts.stream().anyMatch(text -> text.startsWith("long: -83.22")));
        // A second visit must produce the same make, model and year again.
        assertEquals("2003\nHonda USA\n", SettingsActivityTest.text(visit(advanced), R.id.mmy));
    }

    @Test
    public void aVinTheServerCanNotDecodeIsUnavailable() throws Exception {
        // A five-character VIN, which the test expects to show Unavailable for each of year, make
        // and model.
        logger.vin = "12345";
        assertEquals("(Year) Unavailable\n(Make) Unavailable\n(Model) Unavailable",
                SettingsActivityTest.text(visit(connectAndReadTheVin(logger)), R.id.mmy));
    }

    @Test
    public void noVinIsUnknown() throws Exception {
        logger.vin = null;
        // Opened directly rather than through visit, whose loop waits for mmy to change.
        List<String> texts = StartApp.screenTexts(SettingsActivityTest.open(connectAndReadTheVin(logger), R.id.vehicleInfoPage, VehicleInfoActivity.class));
        assertTrue(texts.toString(), texts.containsAll(List.of("VIN Unknown", "Can't get make, model and year of the vehicle.")));
    }
}
