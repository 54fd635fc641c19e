/*
 * Creates ScenesViewModel instances from four providers: the scenes store, the metronome store,
 * the UI store and a CoroutineScope. create() captures the providers. get() resolves each of them
 * in constructor order and hands the values to newInstance, the only place here that calls the
 * constructor. No view model is cached, so each get() returns a new ScenesViewModel.
 */
package de.valnevel.metronomenext.ui.viewmodels;

import dagger.internal.Factory;
import dagger.internal.Provider;

import de.valnevel.metronomenext.resources.MetronomeDataStore;
import de.valnevel.metronomenext.resources.ScenesDataStore;
import de.valnevel.metronomenext.resources.UIDataStore;

import kotlinx.coroutines.CoroutineScope;

public final class ScenesViewModel_Factory implements Factory<ScenesViewModel> {
  private final Provider<ScenesDataStore> scenesResourcesProvider;

  private final Provider<MetronomeDataStore> metronomeDataStoreProvider;

  private final Provider<UIDataStore> uiDataStoreProvider;

  private final Provider<CoroutineScope> applicationScopeProvider;

  private ScenesViewModel_Factory(Provider<ScenesDataStore> scenesResourcesProvider,
      Provider<MetronomeDataStore> metronomeDataStoreProvider,
      Provider<UIDataStore> uiDataStoreProvider,
      Provider<CoroutineScope> applicationScopeProvider) {
    this.scenesResourcesProvider = scenesResourcesProvider;
    this.metronomeDataStoreProvider = metronomeDataStoreProvider;
    this.uiDataStoreProvider = uiDataStoreProvider;
    this.applicationScopeProvider = applicationScopeProvider;
  }

  @Override
  public ScenesViewModel get() {
    // Providers are resolved on every call, so the view model receives whatever instances they
    // return at that moment. If any provider throws, no view model is built.
    return newInstance(scenesResourcesProvider.get(), metronomeDataStoreProvider.get(), uiDataStoreProvider.get(), applicationScopeProvider.get());
  }

  public static ScenesViewModel_Factory create(
      Provider<ScenesDataStore> scenesResourcesProvider,
      Provider<MetronomeDataStore> metronomeDataStoreProvider,
      Provider<UIDataStore> uiDataStoreProvider,
      Provider<CoroutineScope> applicationScopeProvider) {
    return new ScenesViewModel_Factory(scenesResourcesProvider, metronomeDataStoreProvider, uiDataStoreProvider, applicationScopeProvider);
  }

  /**
   * The parameter names differ from the provider fields (scenesResources, uiData), but the order
   * ScenesDataStore, MetronomeDataStore, UIDataStore, CoroutineScope must match the constructor.
   */
  public static ScenesViewModel newInstance(ScenesDataStore scenesResources,
      MetronomeDataStore metronomeDataStore, UIDataStore uiData,
      CoroutineScope applicationScope) {
    return new ScenesViewModel(scenesResources, metronomeDataStore, uiData, applicationScope);
  }
}
