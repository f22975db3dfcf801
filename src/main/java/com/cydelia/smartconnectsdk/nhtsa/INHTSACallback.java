package com.cydelia.smartconnectsdk.nhtsa;

import com.cydelia.smartconnectsdk.nhtsa.model.VehicleInfo;

/**
 * This interface has the equivalent Callback Methods for the NHTSA SDK. should be implemented
 * whichever class which needs to get VehicleInfo data.
 */
public interface INHTSACallback {
    /**
     * Override this to get the callback when the VehicleInfo returns.
     *
     * @param vehicleInfoObject Object containing the VehicleInfo.
     */
    void onVehicleInfoReceived(VehicleInfo vehicleInfoObject);
}
