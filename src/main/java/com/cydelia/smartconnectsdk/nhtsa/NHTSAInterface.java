/*
 * Public entry point for VIN lookups: a singleton that checks SDK authentication and hands each
 * VIN to a VehicleInfoFacade. The result reaches the INHTSACallback given in the latest
 * getInstance call.
 */
package com.cydelia.smartconnectsdk.nhtsa;

import android.content.Context;

import com.cydelia.smartconnectsdk.auth.AuthInterface;
import com.cydelia.smartconnectsdk.exception.SdkNotAuthenticatedException;
import com.cydelia.smartconnectsdk.nhtsa.internal.VehicleInfoFacade;

/** Interface Class for NHTSA. Implements a Method to get Vehicle Info. */
public class NHTSAInterface {
    public VehicleInfoFacade vehicleInfoFacade = null;
    public static NHTSAInterface nhtsaInterface;

    public NHTSAInterface(Context context, INHTSACallback inhtsaCallback) {
        vehicleInfoFacade = new VehicleInfoFacade(context, inhtsaCallback);
    }

    /**
     * The Method which should be called for getting the instance of NHTSAInterface.
     *
     * @param context Context Instance of the application or the activity
     * @param inhtsaCallback Instance of class implementing INHTSACallback
     * @throws SdkNotAuthenticatedException Throws this exception when the SDK is not
     *     authenticated.
     * @throws IllegalArgumentException throws when the inhtsaCallback is null.
     */
    public static NHTSAInterface getInstance(Context context, INHTSACallback inhtsaCallback)
            throws SdkNotAuthenticatedException, IllegalArgumentException {
        // Checked on every call, so authentication failures surface even after the instance
        // exists.
        if (!AuthInterface.isAuthenticationValid(context))
            throw AuthInterface.getLastKnownValidationException();
        // Only the first successful call builds the facade; each call hands it its callback, so
        // the result reaches the caller of the latest call. The facade keeps the application
        // context, so the static instance holds no activity alive.
        if (nhtsaInterface == null) {
            if (inhtsaCallback == null)
                throw new IllegalArgumentException("Argument passed is null or invalid");
            nhtsaInterface = new NHTSAInterface(context.getApplicationContext(), inhtsaCallback);
        }
        nhtsaInterface.vehicleInfoFacade.inhtsaCallback = inhtsaCallback;
        return nhtsaInterface;
    }

    public void getVehicleInfo(String vin) {
        vehicleInfoFacade.getVehicleInfo(vin);
    }

    /**
     * Assigns the static shared instance to the argument rather than to this object and uses the
     * given facade, so getInstance afterwards returns whatever was passed in.
     */
    public NHTSAInterface(NHTSAInterface nhtsaInterface, VehicleInfoFacade vehicleInfoFacade) {
        NHTSAInterface.nhtsaInterface = nhtsaInterface;
        this.vehicleInfoFacade = vehicleInfoFacade;
    }
}
