/*
 * Dagger factory whose shared stateless INSTANCE builds a new DataTransferInfoFacade on each
 * get(), and each such instance registers itself on the EventBus.
 */
package com.cydelia.smartconnect.manager;

import dagger.internal.Factory;

public final class DataTransferInfoFacade_Factory implements Factory<DataTransferInfoFacade> {
    public static final DataTransferInfoFacade_Factory INSTANCE = new DataTransferInfoFacade_Factory();

    @Override
    public DataTransferInfoFacade get() {
        return new DataTransferInfoFacade();
    }

    public static Factory<DataTransferInfoFacade> create() {
        return INSTANCE;
    }
}
