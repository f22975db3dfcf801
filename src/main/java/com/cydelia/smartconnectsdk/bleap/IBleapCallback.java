/*
 * Three callbacks: raw or formatted UDP data, each with a status byte, and a FOTA result with file
 * names.
 */
package com.cydelia.smartconnectsdk.bleap;

import java.util.ArrayList;
import java.util.HashMap;

public interface IBleapCallback{
	void onBleapUDPData(byte[] udpData, byte status);
	void onBleapFormattedUDPData(ArrayList<HashMap<Integer, Object>> udpData, byte status);
	void onBleapFotaResponse(boolean isResponseCorrect, String[] bleapFileNameList);
}
