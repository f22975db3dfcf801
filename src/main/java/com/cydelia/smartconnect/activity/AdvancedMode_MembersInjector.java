/*
 * Dagger member injector for AdvancedMode. It holds a provider, and injectMembers writes the
 * provider's current value into the public pidRegistrationManager field, throwing
 * NullPointerException for a null instance.
 */
package com.cydelia.smartconnect.activity;

import com.cydelia.smartconnect.manager.PidRegistrationManager;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class AdvancedMode_MembersInjector
    implements MembersInjector<AdvancedMode> {
  public final Provider<PidRegistrationManager> pidRegistrationManagerProvider;

  public AdvancedMode_MembersInjector(
      Provider<PidRegistrationManager> pidRegistrationManagerProvider) {
    this.pidRegistrationManagerProvider = pidRegistrationManagerProvider;
  }

  public static MembersInjector<AdvancedMode> create(
      Provider<PidRegistrationManager> pidRegistrationManagerProvider) {
    return new AdvancedMode_MembersInjector(pidRegistrationManagerProvider);
  }

  @Override
  public void injectMembers(AdvancedMode instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.pidRegistrationManager = pidRegistrationManagerProvider.get();
  }

  /**
   * Does the same field write without the explicit null check, so a null instance fails with a
   * plain NullPointerException on the assignment.
   */
  public static void injectPidRegistrationManager(AdvancedMode instance,
      Provider<PidRegistrationManager> pidRegistrationManagerProvider) {
    instance.pidRegistrationManager = pidRegistrationManagerProvider.get();
  }
}
