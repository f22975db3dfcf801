package com.cydelia.smartconnect.di;

import com.cydelia.smartconnect.activity.AdvancedMode;
import com.cydelia.smartconnect.activity.GPSTrip;
import com.cydelia.smartconnect.activity.LogsActivity;
import com.cydelia.smartconnect.activity.MainActivity;
import com.cydelia.smartconnect.fragment.ConnectionFragment;
import com.cydelia.smartconnect.fragment.DashboardFragment;
import com.cydelia.smartconnect.fragment.TimelineFragment;

import dagger.Component;

import javax.inject.Singleton;

/**
 * Dagger component that injects the managers into activities and fragments
 */
@Singleton
@Component(modules = {ApplicationModule.class})
public interface ApplicationComponent {
    /**
     * Inject PID Registration manager into the advanced mode activity
     *
     * @param advancedMode
     */
    void inject(AdvancedMode advancedMode);

    // Every activity or fragment that uses injected fields must call its own inject method; a type
    // with no method here gets nothing.
    void inject(LogsActivity logsActivity);

    // MainActivity is listed even though nothing is injected into it; its inject call does
    // nothing.
    void inject(MainActivity mainActivity);

    void inject(TimelineFragment timelineFragment);

    void inject(ConnectionFragment connectionFragment);

    void inject(DashboardFragment dashboardFragment);

    void inject(GPSTrip gpsTrip);
}
