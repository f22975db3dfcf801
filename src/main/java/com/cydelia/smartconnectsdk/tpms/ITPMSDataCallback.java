package com.cydelia.smartconnectsdk.tpms;

/**
 * Interface that returns Data received from the TPMS elements through this interface.
 * This is a callback interface that extending Applications will need to implement.
 * <p>
 * Note this data is available only when a TPMS has been configured with an application and it is running.
 */
public interface ITPMSDataCallback {
    /*
    Tirepositon values will be one of the following
    TPMSInterface.FRONT_LEFT_TIRE
    TPMSInterface.FRONT_RIGHT_TIRE
    TPMSInterface.REAR_LEFT_TIRE
    TPMSInterface.REAR_RIGHT_TIRE
     */
    void onTpmsData(Integer tirePosition, double voltage, double pressurePsi, int temperature);
}
