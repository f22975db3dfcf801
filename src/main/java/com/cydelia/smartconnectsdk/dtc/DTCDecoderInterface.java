/*
 * Public entry point for trouble-code decoding: getInstance checks authentication and then lazily
 * creates one shared instance wrapping a DTCDecoder bound to the given callback, and decodeDTC
 * forwards the VIN and code to it. After the first creation, later calls return that same instance
 * and ignore their context and callback.
 */
package com.cydelia.smartconnectsdk.dtc;

import android.content.Context;

import com.cydelia.smartconnectsdk.auth.AuthInterface;
import com.cydelia.smartconnectsdk.dtc.internal.DTCDecoder;
import com.cydelia.smartconnectsdk.exception.SdkNotAuthenticatedException;

public class DTCDecoderInterface {
    public final static String TAG = DTCDecoderInterface.class.getName();
    public static DTCDecoderInterface dtcDecoderInterface;
    public DTCDecoder dtcDecoder = null;

    public DTCDecoderInterface(Context context, IDTCDecoderCallback dtcCallback) {
        this.dtcDecoder = new DTCDecoder(context, dtcCallback);
    }

    public static DTCDecoderInterface getInstance(Context context, IDTCDecoderCallback dtcCallback)
            throws SdkNotAuthenticatedException, IllegalArgumentException {
        if (AuthInterface.isAuthenticationValid(context)) {
            if (dtcDecoderInterface == null) {
                // The null check runs only on first creation, so a null callback passed later is
                // accepted and the existing instance returned.
                if (dtcCallback == null) {
                    throw new IllegalArgumentException("Argument passed is null or invalid");
                }
                dtcDecoderInterface = new DTCDecoderInterface(context, dtcCallback);
            }
        } else {
            // When validation fails, the exception AuthInterface last recorded is thrown instead.
            throw AuthInterface.getLastKnownValidationException();
        }
        return dtcDecoderInterface;
    }

    public void decodeDTC(String vin, String dtcCode) {
        dtcDecoder.getDTCMeaning(vin, dtcCode);
    }
}
