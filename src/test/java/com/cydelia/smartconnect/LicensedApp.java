/*
 * Replaces the app class so that every test starts from freshly reset SDK statics and a licence
 * validation that is still valid. onCreate first clears the listed singletons and other static
 * fields. It then stores an expiry one day ahead, and only after that does it hand over to
 * SmartConnectApp.onCreate.
 */
package com.cydelia.smartconnect;

import android.preference.PreferenceManager;

import com.cydelia.smartconnectsdk.bleap.BleapInterface;
import com.cydelia.smartconnectsdk.bluetooth.BluetoothInterface;
import com.cydelia.smartconnectsdk.bluetooth.internal.BluetoothScanner;
import com.cydelia.smartconnectsdk.datalogger.DataLoggerInterface;
import com.cydelia.smartconnectsdk.datalogger.internal.connection.ConnectionManager;
import com.cydelia.smartconnectsdk.datalogger.internal.processor.ActivityRecognitionManager;
import com.cydelia.smartconnectsdk.datalogger.internal.processor.AutoConnectManager;
import com.cydelia.smartconnectsdk.datalogger.internal.service.ReadQueueService;
import com.cydelia.smartconnectsdk.datalogger.internal.service.WriteQueueService;
import com.cydelia.smartconnectsdk.dtc.DTCDecoderInterface;
import com.cydelia.smartconnectsdk.gps.GPSInterface;
import com.cydelia.smartconnectsdk.nhtsa.NHTSAInterface;
import com.cydelia.smartconnectsdk.speedlimit.SpeedLimitInterface;
import com.cydelia.smartconnectsdk.tpms.TPMSInterface;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.greenrobot.eventbus.EventBus;

import stubs.GeocodingService;

/**
 * The app as tests run it: behind the licence check, by a validation expiry stored by test code alone.
 * Each test gets a new process in effect: the singletons that an earlier test left are dropped first.
 */
public class LicensedApp extends SmartConnectApp {

    /**
     * The classes whose static fields of exactly their own type are set to null before each start.
     */
    static final Class<?>[] SINGLETONS = {BleapInterface.class, BluetoothInterface.class, BluetoothScanner.class,
            DataLoggerInterface.class, ActivityRecognitionManager.class, AutoConnectManager.class, WriteQueueService.class,
            ReadQueueService.class, SpeedLimitInterface.class, GPSInterface.class, TPMSInterface.class,
            DTCDecoderInterface.class, NHTSAInterface.class, EventBus.class};

    /**
     * A field is matched only when its declared type is exactly the listed class, so fields typed
     * as a subclass or an interface are left alone. A matched field must not be final: setting a
     * static final field throws IllegalAccessException, which onCreate turns into
     * IllegalStateException.
     */
    static void dropSingletons() throws IllegalAccessException {
        for (Class<?> type : SINGLETONS) {
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && field.getType() == type) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        // Puts the remaining static connection, read-queue and geocoding state back to fixed
        // values, so one test's leftovers do not leak into the next.
        ConnectionManager.mConnectionState = 0;
        ConnectionManager.MAX_MESSAGE_SIZE = 20;
        ReadQueueService.currentChannelID = -1;
        ReadQueueService.incomingMessage = null;
        ReadQueueService.remainingBytes = new byte[0];
        GeocodingService.places.clear();
        DataLoggerInterface.isBleap = false;
    }

    @Override
    public void onCreate() {
        try {
            dropSingletons();
        } catch (IllegalAccessException e) {
            // onCreate cannot declare the checked exception, so it is rethrown unchecked and the
            // test run stops.
            throw new IllegalStateException(e);
        }
        // 86400000 ms is 24 × 60 × 60 × 1000, one day ahead. commit() writes synchronously, so the
        // value is stored before super.onCreate() runs.
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putLong("VALIDATION_EXPIRY", System.currentTimeMillis() + 86400000L).commit();
        // Runs after the reset, so whatever the app creates at start is built anew instead of
        // reusing an earlier test's instances.
        super.onCreate();
    }
}
