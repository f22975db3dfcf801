/*
 * Supplies the PidRegistrationManager from ApplicationModule.provideDataPidRegistrationManager to
 * the dependency graph. get() rejects a null result with a NullPointerException carrying the given
 * message, while the static proxy calls the module method directly with no null check.
 */
package com.cydelia.smartconnect.di;

import com.cydelia.smartconnect.manager.PidRegistrationManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ApplicationModule_ProvideDataPidRegistrationManagerFactory implements Factory<PidRegistrationManager> {
    public final ApplicationModule module;

    public ApplicationModule_ProvideDataPidRegistrationManagerFactory(ApplicationModule module) {
        this.module = module;
    }

    @Override
    public PidRegistrationManager get() {
        return Preconditions.checkNotNull(module.provideDataPidRegistrationManager(), "Cannot return null from a non-@Nullable @Provides method");
    }

    /**
     * The component wraps this factory in DoubleCheck, so the module method runs only on the first
     * request.
     */
    public static Factory<PidRegistrationManager> create(ApplicationModule module) {
        return new ApplicationModule_ProvideDataPidRegistrationManagerFactory(module);
    }

    public static PidRegistrationManager proxyProvideDataPidRegistrationManager(ApplicationModule instance) {
        return instance.provideDataPidRegistrationManager();
    }
}
