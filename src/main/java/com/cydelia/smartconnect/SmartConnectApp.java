/*
 * Application class that sets up crash reporting, checks the SDK token with a stored API key and
 * builds the Dagger component at startup. It owns the single GatewayCallbackImpl, which it passes
 * to the token check and to each SDK interface getter. Through the AutoConnectApp methods it
 * supplies the notification title, text and icon and a PendingIntent that opens AdvancedMode for a
 * given device.
 */
package com.cydelia.smartconnect;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import androidx.multidex.MultiDexApplication;

import com.crashlytics.android.Crashlytics;
import com.cydelia.smartconnect.activity.AdvancedMode;
import com.cydelia.smartconnect.di.ApplicationComponent;
import com.cydelia.smartconnect.di.ApplicationModule;
import com.cydelia.smartconnect.di.DaggerApplicationComponent;
import com.cydelia.smartconnectsdk.auth.AuthInterface;
import com.cydelia.smartconnectsdk.bleap.BleapInterface;
import com.cydelia.smartconnectsdk.bluetooth.BluetoothInterface;
import com.cydelia.smartconnectsdk.datalogger.AutoConnectApp;
import com.cydelia.smartconnectsdk.datalogger.DataLoggerInterface;
import com.cydelia.smartconnectsdk.exception.BleNotSupportedException;
import com.cydelia.smartconnectsdk.exception.SdkNotAuthenticatedException;

import io.fabric.sdk.android.Fabric;

import java.util.Objects;

public class SmartConnectApp extends MultiDexApplication implements AutoConnectApp {
    public static final String DEFAULT_API_KEY = "YOUR_API_KEY";
    public static boolean isUDPTimeline;
    /**
     * Read by getNotification. getNotificationPendingIntent sets them first, so the intent carries
     * the device most recently passed in.
     */
    public static String deviceName;
    public static String deviceAddress;
    public GatewayCallbackImpl gatewayCallbackImpl;
    public ApplicationComponent appComponent;

    /**
     * Builds a {@link PendingIntent} that opens the {@link AdvancedMode} Activity
     *
     * @param context: Context
     * @return returns {@link PendingIntent}
     */
    public static PendingIntent getNotification(Context context) {
        Intent notificationIntent;
        notificationIntent = new Intent(context, AdvancedMode.class);
        notificationIntent.putExtra("deviceName", deviceName);
        notificationIntent.putExtra("deviceAddress", deviceAddress);
        // SINGLE_TOP with CLEAR_TOP brings an existing AdvancedMode to the front instead of
        // stacking a new one.
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Request code 0 with FLAG_UPDATE_CURRENT returns a PendingIntent for the same slot on
        // each call, with its extras replaced by the newest device values.
        return PendingIntent.getActivity(context, 0,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static String getDefaultApiKey() {
        return DEFAULT_API_KEY;
    }

    @Override
    public PendingIntent getNotificationPendingIntent(String deviceName, String deviceAddress) {
        SmartConnectApp.deviceAddress = deviceAddress;
        SmartConnectApp.deviceName = deviceName;
        return getNotification(getApplicationContext());
    }

    @Override
    public int getNotificationIcon() {
        return R.drawable.launcher_icon;
    }

    @Override
    public String getNotificationText() {
        return "Click to open Smart Connect";
    }

    @Override
    public String getNotificationTitle() {
        return "Connected to Datalogger";
    }

    @Override
    public boolean isAppInForeground() {
        return false;
    }

    @Override
    public DataLoggerInterface getDataLoggerInterface() throws BleNotSupportedException, SdkNotAuthenticatedException {
        // Call only after onCreate, which creates the gatewayCallbackImpl that these getters hand
        // to the SDK.
        return DataLoggerInterface.getInstance(this, getBluetoothInterface(), gatewayCallbackImpl);
    }

    @Override
    public BluetoothInterface getBluetoothInterface() throws BleNotSupportedException, SdkNotAuthenticatedException {
        return BluetoothInterface.getInstance(this, gatewayCallbackImpl);
    }

    public BleapInterface getBleapInterface() throws SdkNotAuthenticatedException {
        return BleapInterface.getInstance(this, gatewayCallbackImpl);
    }


    @Override
    public void onCreate() {
        super.onCreate();
        Fabric.with(this, new Crashlytics());
        // Falls back to DEFAULT_API_KEY when no "API_KEY" preference is stored.
        String apiKey = PreferenceManager.getDefaultSharedPreferences(SmartConnectApp.this).getString("API_KEY", DEFAULT_API_KEY);
        // The callback must exist before validateToken, which receives this instance as its
        // authentication callback.
        gatewayCallbackImpl = new GatewayCallbackImpl(this);
        AuthInterface.validateToken(this, Objects.requireNonNull(apiKey), gatewayCallbackImpl);
        // Reset on each process start, because onCreate runs once per process.
        isUDPTimeline = false;

        // Built last, after the SDK setup above, and kept for getAppComponent.
        appComponent = initDagger(this);

    }

    public ApplicationComponent initDagger(SmartConnectApp application) {
        return DaggerApplicationComponent.builder()
                .applicationModule(new ApplicationModule(application))
                .build();
    }

    public ApplicationComponent getAppComponent() {
        return appComponent;
    }

}
