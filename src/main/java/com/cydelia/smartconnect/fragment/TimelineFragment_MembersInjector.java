/*
 * Dagger members injector for TimelineFragment: injectMembers takes a DataTransferInfoFacade from
 * the stored Provider and assigns it to the fragment's field. create wraps a provider in a new
 * injector, and the static injectDataTransferInfoFacade does the same assignment without an
 * instance. Whether this fragment and ConnectionFragment receive the same facade depends on the
 * provider's binding scope.
 */
package com.cydelia.smartconnect.fragment;

import com.cydelia.smartconnect.manager.DataTransferInfoFacade;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class TimelineFragment_MembersInjector implements MembersInjector<TimelineFragment> {
  public final Provider<DataTransferInfoFacade> dataTransferInfoFacadeProvider;

  public TimelineFragment_MembersInjector(
      Provider<DataTransferInfoFacade> dataTransferInfoFacadeProvider) {
    this.dataTransferInfoFacadeProvider = dataTransferInfoFacadeProvider;
  }

  public static MembersInjector<TimelineFragment> create(
      Provider<DataTransferInfoFacade> dataTransferInfoFacadeProvider) {
    return new TimelineFragment_MembersInjector(dataTransferInfoFacadeProvider);
  }

  @Override
  public void injectMembers(TimelineFragment instance) {
    // A null target fails with NullPointerException before the provider is called.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.dataTransferInfoFacade = dataTransferInfoFacadeProvider.get();
  }

  public static void injectDataTransferInfoFacade(TimelineFragment instance,
      Provider<DataTransferInfoFacade> dataTransferInfoFacadeProvider) {
    instance.dataTransferInfoFacade = dataTransferInfoFacadeProvider.get();
  }
}
