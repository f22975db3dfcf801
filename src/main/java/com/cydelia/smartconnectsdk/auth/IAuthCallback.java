package com.cydelia.smartconnectsdk.auth;

/**
 *  callback interface between sdk and the client
 *
 */

public interface IAuthCallback {
    void onAuthenticationResult(int resultCode,String message);
}
