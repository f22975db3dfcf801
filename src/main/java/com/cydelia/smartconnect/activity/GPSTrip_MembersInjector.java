/*
 * Fills the activity's registration-manager field from a provider. injectMembers throws a
 * NullPointerException for a null instance and otherwise assigns provider.get(), and create wraps
 * a provider in a new injector.
 */
package com.cydelia.smartconnect.activity;

import com.cydelia.smartconnect.manager.PidRegistrationManager;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class GPSTrip_MembersInjector implements MembersInjector<GPSTrip> {
  public final Provider<PidRegistrationManager> pidRegistrationManagerProvider;

  public GPSTrip_MembersInjector(Provider<PidRegistrationManager> pidRegistrationManagerProvider) {
    this.pidRegistrationManagerProvider = pidRegistrationManagerProvider;
  }

  public static MembersInjector<GPSTrip> create(
      Provider<PidRegistrationManager> pidRegistrationManagerProvider) {
    return new GPSTrip_MembersInjector(pidRegistrationManagerProvider);
  }

  @Override
  public void injectMembers(GPSTrip instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Each call takes a fresh get() from the provider; whether that is a shared instance depends
    // on how the provider is bound.
    instance.pidRegistrationManager = pidRegistrationManagerProvider.get();
  }

  /**
   * Makes the same assignment as injectMembers but does not check for a null instance.
   */
  public static void injectPidRegistrationManager(
      GPSTrip instance, Provider<PidRegistrationManager> pidRegistrationManagerProvider) {
    instance.pidRegistrationManager = pidRegistrationManagerProvider.get();
  }
}
