/*
 * Creates SoundBankViewModel instances from a SoundsDataStore provider captured by create(). Each
 * get() resolves the provider and passes the store to newInstance, which calls the constructor, so
 * this factory caches no view model.
 */
package de.valnevel.metronomenext.ui.viewmodels;

import dagger.internal.Factory;
import dagger.internal.Provider;

import de.valnevel.metronomenext.resources.SoundsDataStore;

public final class SoundBankViewModel_Factory implements Factory<SoundBankViewModel> {
  private final Provider<SoundsDataStore> soundResourcesProvider;

  private SoundBankViewModel_Factory(Provider<SoundsDataStore> soundResourcesProvider) {
    this.soundResourcesProvider = soundResourcesProvider;
  }

  @Override
  public SoundBankViewModel get() {
    // The provider is queried on every call, so whether the store is shared depends on the
    // provider's scoping.
    return newInstance(soundResourcesProvider.get());
  }

  public static SoundBankViewModel_Factory create(
      Provider<SoundsDataStore> soundResourcesProvider) {
    return new SoundBankViewModel_Factory(soundResourcesProvider);
  }

  public static SoundBankViewModel newInstance(SoundsDataStore soundResources) {
    return new SoundBankViewModel(soundResources);
  }
}
