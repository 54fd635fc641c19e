/*
 * Registers SoundBankViewModel with Hilt's view model map. BindsModule contributes the instance
 * binding under the class key, and KeyModule contributes a marker entry under the same key to the
 * key set. Both annotations name the same class, which keeps the two entries paired.
 */
package de.valnevel.metronomenext.ui.viewmodels;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class SoundBankViewModel_HiltModules {
  private SoundBankViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @HiltViewModelMap
    @LazyClassKey(SoundBankViewModel.class)
    public abstract ViewModel binds(SoundBankViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * Marks SoundBankViewModel's key with true in the key set that Hilt's view model factory checks.
     */
    @Provides
    @IntoMap
    @HiltViewModelMap.KeySet
    @LazyClassKey(SoundBankViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
