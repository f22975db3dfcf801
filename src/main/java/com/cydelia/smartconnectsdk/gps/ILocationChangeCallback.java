package com.cydelia.smartconnectsdk.gps;

/**
 * This interface has the equivalent Callback Methods for the Location Change. should be implemented
 * whichever class which needs to get GPS data.
 */
public interface ILocationChangeCallback {
    /**
     * This Method represents the callback of Location Change.
     *
     * @param latitude the latitude of user
     * @param longitude the longitude of user
     * @param speed the speed of the User.
     */
    void onLocationChange(double latitude, double longitude, float speed);
}
