/*
 * Dagger module that gives the app component one PidRegistrationManager, built with the
 * application instance, and one DataTransferInfoFacade. Both are scoped @Singleton, so a scoped
 * component shares one of each.
 */
package com.cydelia.smartconnect.di;

import com.cydelia.smartconnect.SmartConnectApp;
import com.cydelia.smartconnect.manager.DataTransferInfoFacade;
import com.cydelia.smartconnect.manager.PidRegistrationManager;

import dagger.Module;
import dagger.Provides;

import javax.inject.Singleton;

@Module
public class ApplicationModule {
    /**
     * Kept so providers can pass the app to what they build.
     */
    public final SmartConnectApp application;

    public ApplicationModule(SmartConnectApp application) {
        this.application = application;
    }

    @Provides
    @Singleton
    public PidRegistrationManager provideDataPidRegistrationManager() {
        return new PidRegistrationManager(application);
    }

    @Provides
    @Singleton
    public DataTransferInfoFacade provideDataTransferManager() {
        return new DataTransferInfoFacade();
    }
}
