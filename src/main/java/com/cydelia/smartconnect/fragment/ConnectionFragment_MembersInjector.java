/*
 * Dagger members injector for ConnectionFragment: injectMembers takes a DataTransferInfoFacade
 * from the stored Provider and assigns it to the fragment's public field. create simply wraps a
 * provider in a new injector, and the static injectDataTransferInfoFacade performs the same
 * assignment without an injector instance. Whether each get returns the same facade depends on the
 * provider's binding scope.
 */
package com.cydelia.smartconnect.fragment;

import com.cydelia.smartconnect.manager.DataTransferInfoFacade;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ConnectionFragment_MembersInjector implements MembersInjector<ConnectionFragment> {
  public final Provider<DataTransferInfoFacade> dataTransferInfoFacadeProvider;

  public ConnectionFragment_MembersInjector(
      Provider<DataTransferInfoFacade> dataTransferInfoFacadeProvider) {
    this.dataTransferInfoFacadeProvider = dataTransferInfoFacadeProvider;
  }

  public static MembersInjector<ConnectionFragment> create(
      Provider<DataTransferInfoFacade> dataTransferInfoFacadeProvider) {
    return new ConnectionFragment_MembersInjector(dataTransferInfoFacadeProvider);
  }

  @Override
  public void injectMembers(ConnectionFragment instance) {
    // A null target fails with NullPointerException before the provider is called.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.dataTransferInfoFacade = dataTransferInfoFacadeProvider.get();
  }

  public static void injectDataTransferInfoFacade(ConnectionFragment instance,
      Provider<DataTransferInfoFacade> dataTransferInfoFacadeProvider) {
    instance.dataTransferInfoFacade = dataTransferInfoFacadeProvider.get();
  }
}
