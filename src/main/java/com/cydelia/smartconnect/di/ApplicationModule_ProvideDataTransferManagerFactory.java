/*
 * Supplies the DataTransferInfoFacade from ApplicationModule.provideDataTransferManager. get()
 * throws a NullPointerException with the given message if the module returns null.
 */
package com.cydelia.smartconnect.di;

import com.cydelia.smartconnect.manager.DataTransferInfoFacade;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ApplicationModule_ProvideDataTransferManagerFactory implements Factory<DataTransferInfoFacade> {
    public final ApplicationModule module;

    public ApplicationModule_ProvideDataTransferManagerFactory(ApplicationModule module) {
        this.module = module;
    }

    @Override
    public DataTransferInfoFacade get() {
        return Preconditions.checkNotNull(module.provideDataTransferManager(), "Cannot return null from a non-@Nullable @Provides method");
    }

    public static Factory<DataTransferInfoFacade> create(ApplicationModule module) {
        return new ApplicationModule_ProvideDataTransferManagerFactory(module);
    }

    /**
     * Calls the module method directly, so a null result passes through unchecked.
     */
    public static DataTransferInfoFacade proxyProvideDataTransferManager(ApplicationModule instance) {
        return instance.provideDataTransferManager();
    }
}
