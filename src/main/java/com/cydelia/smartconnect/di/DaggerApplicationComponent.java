/*
 * Wires the two managers from ApplicationModule into activities and fragments. A Builder must be
 * given a module before build(). initialize then wraps each module factory in DoubleCheck, so each
 * manager is created at most once per component and the same instance is injected everywhere. The
 * PidRegistrationManager goes to AdvancedMode, DashboardFragment and GPSTrip, and the
 * DataTransferInfoFacade goes to LogsActivity, TimelineFragment and ConnectionFragment;
 * MainActivity gets nothing. Each inject method hands its target to the matching members injector,
 * which sets the fields.
 */
package com.cydelia.smartconnect.di;

import com.cydelia.smartconnect.activity.AdvancedMode;
import com.cydelia.smartconnect.activity.AdvancedMode_MembersInjector;
import com.cydelia.smartconnect.activity.GPSTrip;
import com.cydelia.smartconnect.activity.GPSTrip_MembersInjector;
import com.cydelia.smartconnect.activity.LogsActivity;
import com.cydelia.smartconnect.activity.LogsActivity_MembersInjector;
import com.cydelia.smartconnect.activity.MainActivity;
import com.cydelia.smartconnect.fragment.ConnectionFragment;
import com.cydelia.smartconnect.fragment.ConnectionFragment_MembersInjector;
import com.cydelia.smartconnect.fragment.DashboardFragment;
import com.cydelia.smartconnect.fragment.DashboardFragment_MembersInjector;
import com.cydelia.smartconnect.fragment.TimelineFragment;
import com.cydelia.smartconnect.fragment.TimelineFragment_MembersInjector;
import com.cydelia.smartconnect.manager.DataTransferInfoFacade;
import com.cydelia.smartconnect.manager.PidRegistrationManager;

import dagger.MembersInjector;
import dagger.internal.DoubleCheck;
import dagger.internal.MembersInjectors;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class DaggerApplicationComponent implements ApplicationComponent {
    /**
     * Shared PidRegistrationManager, created lazily. DoubleCheck calls the module on the first get
     * and returns the same object after that.
     */
    public Provider<PidRegistrationManager> provideDataPidRegistrationManagerProvider;
    public MembersInjector<AdvancedMode> advancedModeMembersInjector;
    public Provider<DataTransferInfoFacade> provideDataTransferManagerProvider;
    public MembersInjector<LogsActivity> logsActivityMembersInjector;
    public MembersInjector<TimelineFragment> timelineFragmentMembersInjector;
    public MembersInjector<ConnectionFragment> connectionFragmentMembersInjector;
    public MembersInjector<DashboardFragment> dashboardFragmentMembersInjector;
    public MembersInjector<GPSTrip> gPSTripMembersInjector;

    private DaggerApplicationComponent(Builder builder) {
        initialize(builder);

    }

    public static Builder builder() {
        return new Builder();
    }

    private void initialize(final Builder builder) {
        // Each provider is assigned before the injectors that take it, because those injectors are
        // built from the provider reference and would otherwise receive null.
        this.provideDataPidRegistrationManagerProvider = DoubleCheck.provider(ApplicationModule_ProvideDataPidRegistrationManagerFactory.create(builder.applicationModule));
        this.advancedModeMembersInjector = AdvancedMode_MembersInjector.create(provideDataPidRegistrationManagerProvider);
        this.provideDataTransferManagerProvider = DoubleCheck.provider(ApplicationModule_ProvideDataTransferManagerFactory.create(builder.applicationModule));
        this.logsActivityMembersInjector = LogsActivity_MembersInjector.create(provideDataTransferManagerProvider);
        this.timelineFragmentMembersInjector = TimelineFragment_MembersInjector.create(provideDataTransferManagerProvider);
        this.connectionFragmentMembersInjector = ConnectionFragment_MembersInjector.create(provideDataTransferManagerProvider);
        this.dashboardFragmentMembersInjector = DashboardFragment_MembersInjector.create(provideDataPidRegistrationManagerProvider);
        this.gPSTripMembersInjector = GPSTrip_MembersInjector.create(provideDataPidRegistrationManagerProvider);
    }

    @Override
    public void inject(MainActivity mainActivity) {
        // MainActivity has no fields to fill, so a no-op injector is used and the call changes
        // nothing.
        MembersInjectors.<MainActivity>noOp().injectMembers(mainActivity);
    }

    @Override
    public void inject(AdvancedMode advancedMode) {
        advancedModeMembersInjector.injectMembers(advancedMode);
    }

    @Override
    public void inject(LogsActivity logsActivity) {
        logsActivityMembersInjector.injectMembers(logsActivity);
    }

    @Override
    public void inject(TimelineFragment timelineFragment) {
        timelineFragmentMembersInjector.injectMembers(timelineFragment);
    }

    @Override
    public void inject(ConnectionFragment connectionFragment) {
        connectionFragmentMembersInjector.injectMembers(connectionFragment);
    }

    @Override
    public void inject(DashboardFragment dashboardFragment) {
        dashboardFragmentMembersInjector.injectMembers(dashboardFragment);
    }

    @Override
    public void inject(GPSTrip gpsTrip) {
        gPSTripMembersInjector.injectMembers(gpsTrip);
    }

    public static final class Builder {
        public ApplicationModule applicationModule;

        private Builder() {
        }

        public ApplicationComponent build() {
            // build() refuses to run without a module and throws IllegalStateException naming
            // ApplicationModule, because every factory in initialize reads it.
            if (applicationModule == null) {
                throw new IllegalStateException(ApplicationModule.class.getCanonicalName() + " must be set");
            }
            return new DaggerApplicationComponent(this);
        }

        public Builder applicationModule(ApplicationModule applicationModule) {
            // A null module is rejected here with a NullPointerException, before build() is
            // reached.
            this.applicationModule = Preconditions.checkNotNull(applicationModule);
            return this;
        }
    }
}
