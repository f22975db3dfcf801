/*
 * Dagger members injector for DashboardFragment: injectMembers takes a PidRegistrationManager from
 * the stored Provider and assigns it to the fragment's pidRegistrationManager field. create wraps
 * a provider in a new injector, and the static injectPidRegistrationManager performs the same
 * assignment directly. Whether repeated injections share one manager depends on the provider's
 * binding scope.
 */
package com.cydelia.smartconnect.fragment;

import com.cydelia.smartconnect.manager.PidRegistrationManager;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class DashboardFragment_MembersInjector implements MembersInjector<DashboardFragment> {
  public final Provider<PidRegistrationManager> pidRegistrationManagerProvider;

  public DashboardFragment_MembersInjector(
      Provider<PidRegistrationManager> pidRegistrationManagerProvider) {
    this.pidRegistrationManagerProvider = pidRegistrationManagerProvider;
  }

  public static MembersInjector<DashboardFragment> create(
      Provider<PidRegistrationManager> pidRegistrationManagerProvider) {
    return new DashboardFragment_MembersInjector(pidRegistrationManagerProvider);
  }

  @Override
  public void injectMembers(DashboardFragment instance) {
    // A null target fails with NullPointerException before the provider is called.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.pidRegistrationManager = pidRegistrationManagerProvider.get();
  }

  public static void injectPidRegistrationManager(DashboardFragment instance,
      Provider<PidRegistrationManager> pidRegistrationManagerProvider) {
    instance.pidRegistrationManager = pidRegistrationManagerProvider.get();
  }
}
