/*
 * Callbacks an application implements to enable auto-connect; the data logger checks whether its
 * context implements this and reads the foreground state on device-found and connection-state
 * events.
 */
package com.cydelia.smartconnectsdk.datalogger;

import android.app.PendingIntent;

import com.cydelia.smartconnectsdk.bluetooth.BluetoothInterface;
import com.cydelia.smartconnectsdk.exception.BleNotSupportedException;
import com.cydelia.smartconnectsdk.exception.SdkNotAuthenticatedException;

public interface AutoConnectApp {

    PendingIntent getNotificationPendingIntent(String title, String body);

    int getNotificationIcon();

    String getNotificationText();

    String getNotificationTitle();

    /**
     * When this returns false while auto-connect mode is on, reaching the connected state shows a
     * toast and adds a notification.
     */
    boolean isAppInForeground();

    BluetoothInterface getBluetoothInterface() throws BleNotSupportedException, SdkNotAuthenticatedException;

    DataLoggerInterface getDataLoggerInterface() throws BleNotSupportedException, SdkNotAuthenticatedException;

}
