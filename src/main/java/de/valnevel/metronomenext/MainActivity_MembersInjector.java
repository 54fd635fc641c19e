/*
 * Fills six dependency fields of a MainActivity from six providers. create wraps the providers in
 * an injector. injectMembers then calls get on each provider in turn and passes the result to a
 * matching static setter, which writes one field of the activity. The setters are public and
 * static, so callers can fill a single field without building an injector.
 */
package de.valnevel.metronomenext;

import dagger.MembersInjector;
import dagger.internal.Provider;

import de.valnevel.metronomenext.player.PlayerControllerExtensions;
import de.valnevel.metronomenext.resources.MetronomeDataStore;
import de.valnevel.metronomenext.resources.ScenesDataStore;
import de.valnevel.metronomenext.resources.SettingsDataStore;
import de.valnevel.metronomenext.resources.SoundsDataStore;
import de.valnevel.metronomenext.resources.UIDataStore;

public final class MainActivity_MembersInjector implements MembersInjector<MainActivity> {
  /**
   * Providers are stored rather than resolved, so each injectMembers call asks them again. Whether
   * that gives a fresh or a shared object depends on their bindings, not on this class.
   */
  private final Provider<SettingsDataStore> settingsDataProvider;

  private final Provider<MetronomeDataStore> metronomeDataProvider;

  private final Provider<UIDataStore> uiDataProvider;

  private final Provider<ScenesDataStore> scenesDataProvider;

  private final Provider<SoundsDataStore> soundsDataProvider;

  private final Provider<PlayerControllerExtensions> playerControllerExtensionsProvider;

  /**
   * Private, so instances come only from create. No provider is checked for null: a null one fails
   * with a NullPointerException only when injectMembers calls get on it, not when the injector is
   * built.
   */
  private MainActivity_MembersInjector(Provider<SettingsDataStore> settingsDataProvider,
      Provider<MetronomeDataStore> metronomeDataProvider, Provider<UIDataStore> uiDataProvider,
      Provider<ScenesDataStore> scenesDataProvider, Provider<SoundsDataStore> soundsDataProvider,
      Provider<PlayerControllerExtensions> playerControllerExtensionsProvider) {
    this.settingsDataProvider = settingsDataProvider;
    this.metronomeDataProvider = metronomeDataProvider;
    this.uiDataProvider = uiDataProvider;
    this.scenesDataProvider = scenesDataProvider;
    this.soundsDataProvider = soundsDataProvider;
    this.playerControllerExtensionsProvider = playerControllerExtensionsProvider;
  }

  @Override
  public void injectMembers(MainActivity instance) {
    // Order is fixed: settings, metronome, UI, scenes, sounds, then player extensions. Each value
    // is assigned as soon as it is fetched, so if a later get throws, the earlier fields are
    // already set.
    injectSettingsData(instance, settingsDataProvider.get());
    injectMetronomeData(instance, metronomeDataProvider.get());
    injectUiData(instance, uiDataProvider.get());
    injectScenesData(instance, scenesDataProvider.get());
    injectSoundsData(instance, soundsDataProvider.get());
    injectPlayerControllerExtensions(instance, playerControllerExtensionsProvider.get());
  }

  public static MembersInjector<MainActivity> create(
      Provider<SettingsDataStore> settingsDataProvider,
      Provider<MetronomeDataStore> metronomeDataProvider, Provider<UIDataStore> uiDataProvider,
      Provider<ScenesDataStore> scenesDataProvider, Provider<SoundsDataStore> soundsDataProvider,
      Provider<PlayerControllerExtensions> playerControllerExtensionsProvider) {
    return new MainActivity_MembersInjector(settingsDataProvider, metronomeDataProvider, uiDataProvider, scenesDataProvider, soundsDataProvider, playerControllerExtensionsProvider);
  }

  /**
   * Each setter writes the field directly, so these MainActivity fields must stay non-private and
   * reachable from this package. Making one private stops this class from compiling.
   */
  public static void injectSettingsData(MainActivity instance, SettingsDataStore settingsData) {
    instance.settingsData = settingsData;
  }

  public static void injectMetronomeData(MainActivity instance, MetronomeDataStore metronomeData) {
    instance.metronomeData = metronomeData;
  }

  public static void injectUiData(MainActivity instance, UIDataStore uiData) {
    instance.uiData = uiData;
  }

  public static void injectScenesData(MainActivity instance, ScenesDataStore scenesData) {
    instance.scenesData = scenesData;
  }

  public static void injectSoundsData(MainActivity instance, SoundsDataStore soundsData) {
    instance.soundsData = soundsData;
  }

  public static void injectPlayerControllerExtensions(MainActivity instance,
      PlayerControllerExtensions playerControllerExtensions) {
    instance.playerControllerExtensions = playerControllerExtensions;
  }
}
