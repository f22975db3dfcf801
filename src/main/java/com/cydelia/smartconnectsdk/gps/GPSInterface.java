/*
 * Wraps a Google Play services location client as a process-wide singleton that caches the latest
 * latitude, longitude and speed and pushes each fix to one ILocationChangeCallback. getInstance
 * checks SDK authentication and builds the client, and startListening connects it. The
 * asynchronous onConnected then registers for fused location updates and reports the last known
 * location. Each later fix arrives through onLocationChanged, which updates the cached fields
 * before invoking the callback, so the getters return whatever the most recent fix stored.
 * stopListening disconnects, and isListening guards both calls and decides whether a suspended
 * connection is re-established.
 */
package com.cydelia.smartconnectsdk.gps;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.cydelia.smartconnectsdk.auth.AuthInterface;
import com.cydelia.smartconnectsdk.datalogger.internal.util.FileLog;
import com.cydelia.smartconnectsdk.exception.SdkNotAuthenticatedException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

/** Gives an interface for the GPS. A Class implementing ILocationChangeCallback should be passed to it */
public class GPSInterface
        implements GoogleApiClient.ConnectionCallbacks,
                GoogleApiClient.OnConnectionFailedListener,
                LocationListener {
    public static final String TAG = GPSInterface.class.getName();
    /**
     * Shared instance returned by getInstance; once it is set, later calls reuse it and ignore
     * their context and callback arguments.
     */
    public static GPSInterface gpsInterface;
    public ILocationChangeCallback iLocationChangeCallback;
    public GoogleApiClient mGoogleApiClient;

    /**
     * Latest fix values; they stay 0 until onConnected or onLocationChanged writes them.
     */
    public double latitude, longitude;
    public float speed;
    /**
     * Preferred and fastest update intervals in milliseconds for the LocationRequest: updates are
     * requested every 5 s but may arrive as often as every 2 s.
     */
    public static final long UPDATE_INTERVAL = 5000;
    public static final long FASTEST_INTERVAL = 2000;
    /**
     * Set by startListening and cleared by stopListening; onConnectionSuspended reconnects only
     * while it is true.
     */
    public boolean isListening = false;
    public LocationRequest mLocationRequest;
    public Location mLocation;

    public GPSInterface(Context context, ILocationChangeCallback iLocationChangeCallback) {
        this.iLocationChangeCallback = iLocationChangeCallback;
        mGoogleApiClient =
                new GoogleApiClient.Builder(context)
                        .addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this)
                        .addApi(LocationServices.API)
                        .build();
    }

    /**
     * The Method which should be called for getting the instance of GPSInterface.
     *
     * @param context Context Instance of the application or the activity.
     * @param iLocationChangeCallback Instance of class implementing ILocationChangeCallback interface.
     * @return GPSInterface Instance of the class.
     * @throws SdkNotAuthenticatedException Throws this exception when the SDK is not
     *     authenticated.
     * @throws IllegalArgumentException Throws when the iLocationChangeCallback is null.
     */
    public static GPSInterface getInstance(
            Context context, ILocationChangeCallback iLocationChangeCallback)
            throws SdkNotAuthenticatedException, IllegalArgumentException {
        // Authentication is checked on every call, not only the first, so a failed validation
        // throws even when the instance already exists.
        if (!AuthInterface.isAuthenticationValid(context))
            throw AuthInterface.getLastKnownValidationException();
        if (gpsInterface == null) {
            // The null check runs only when the instance is created; once it exists, a null
            // callback is accepted and ignored.
            if (iLocationChangeCallback == null)
                throw new IllegalArgumentException("Argument passed is null or invalid");
            gpsInterface = new GPSInterface(context, iLocationChangeCallback);
        }
        return gpsInterface;
    }

    /**
     * The Method which should be called for getting the latitude
     *
     * @return double the current latitude.
     */
    public double getLatitude() {
        return latitude;
    }

    /**
     * The Method which should be called for getting the longitude
     *
     * @return double the current longitude.
     */
    public double getLongitude() {
        return longitude;
    }

    /**
     * The Method which should be called for getting the speed
     *
     * @return float the current speed.
     */
    public float getSpeed() {
        return speed;
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        try {
            // Registers for periodic updates first, then reads the cached last location so the
            // callback gets a value before the first new fix arrives.
            startLocationUpdates();
            mLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);

            if (mLocation == null) {
                startLocationUpdates();
            }
            if (mLocation != null) {
                latitude = mLocation.getLatitude();
                longitude = mLocation.getLongitude();
                // m/s to mph, rounded as onLocationChanged does, so every reported speed is in mph.
                double val = ((mLocation.getSpeed() * 2.237));
                speed = (float) Math.round(val);
                iLocationChangeCallback.onLocationChange(latitude, longitude, speed);

            } else {
                Log.w(TAG, "Location not Detected");
            }
        } catch (SecurityException e) {
            FileLog.e(TAG, "onConnected Exception", e);
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        // Reconnects only while a listening session is active, so a suspension after stopListening
        // does not restart the client.
        if (isListening) {
            mGoogleApiClient.connect();
        }
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        FileLog.e(TAG, "Connection failed. Error: " + connectionResult.getErrorCode());
    }

    @Override
    public void onLocationChanged(Location location) {
        latitude = location.getLatitude();
        longitude = location.getLongitude();
        // m/s to mph
        double val = ((location.getSpeed() * 2.237));
        // Example: 10 m/s times 2.237 gives 22.37, which rounds to 22.0 mph, so this speed only
        // changes in whole mph steps.
        speed = (float) Math.round(val);
        iLocationChangeCallback.onLocationChange(latitude, longitude, speed);
    }

    /** Call this to start Listening to Location Update */
    public void startListening() {
        // Repeated calls while already listening do nothing; the connection result arrives later
        // in onConnected or onConnectionFailed.
        if (!this.isListening) {
            this.isListening = true;
            mGoogleApiClient.connect();
        }
    }

    /**
     * Needs a connected client, which is why it is called from onConnected. Each call builds a new
     * high-accuracy request and registers this object as the listener, and a missing permission
     * surfaces to the caller as SecurityException.
     */
    public void startLocationUpdates() throws SecurityException {
        // Create the location request
        mLocationRequest =
                LocationRequest.create()
                        .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                        .setInterval(UPDATE_INTERVAL)
                        .setFastestInterval(FASTEST_INTERVAL);
        // Request location updates

        LocationServices.FusedLocationApi.requestLocationUpdates(
                mGoogleApiClient, mLocationRequest, this);
    }

    /** Call this to stop Listening to Location Update */
    public void stopListening() {
        // Disconnecting ends the session; a later startListening connects again, and onConnected
        // re-registers updates.
        if (this.isListening) {
            this.isListening = false;
            mGoogleApiClient.disconnect();
        }
    }
}
