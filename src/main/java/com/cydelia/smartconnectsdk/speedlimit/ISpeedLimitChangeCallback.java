/*
 * Callback that receives the previous and new speed limit when the reported limit changes.
 */
package com.cydelia.smartconnectsdk.speedlimit;

public interface ISpeedLimitChangeCallback {
    void onSpeedLimitChange(int oldSpeedLimit,int newSpeedLimit);
}
