/*
 * Receives each decoding result, including an empty DTCInfo when a request fails.
 */
package com.cydelia.smartconnectsdk.dtc;

import com.cydelia.smartconnectsdk.dtc.model.DTCInfo;

public interface IDTCDecoderCallback {
    public void onDtcDecoded(DTCInfo dtcInfo);
}
