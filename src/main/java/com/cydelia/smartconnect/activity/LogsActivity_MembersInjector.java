/*
 * Supplies the activity's data-transfer facade field from a provider. injectMembers throws a
 * NullPointerException for a null activity and otherwise assigns provider.get(). The static helper
 * makes the same assignment without the null check, and create wraps a provider in a new injector.
 */
package com.cydelia.smartconnect.activity;

import com.cydelia.smartconnect.manager.DataTransferInfoFacade;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class LogsActivity_MembersInjector implements MembersInjector<LogsActivity> {
  public final Provider<DataTransferInfoFacade> dataTransferInfoFacadeProvider;

  public LogsActivity_MembersInjector(
      Provider<DataTransferInfoFacade> dataTransferInfoFacadeProvider) {
    this.dataTransferInfoFacadeProvider = dataTransferInfoFacadeProvider;
  }

  public static MembersInjector<LogsActivity> create(
      Provider<DataTransferInfoFacade> dataTransferInfoFacadeProvider) {
    return new LogsActivity_MembersInjector(dataTransferInfoFacadeProvider);
  }

  @Override
  public void injectMembers(LogsActivity instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // The activity reads this field in onCreate right after injection, so it must be set before
    // the log list is built.
    instance.dataTransferInfoFacade = dataTransferInfoFacadeProvider.get();
  }

  public static void injectDataTransferInfoFacade(
      LogsActivity instance, Provider<DataTransferInfoFacade> dataTransferInfoFacadeProvider) {
    // Each call takes a new get() from the provider, so whether it returns a shared facade depends
    // on how that provider is bound.
    instance.dataTransferInfoFacade = dataTransferInfoFacadeProvider.get();
  }
}
