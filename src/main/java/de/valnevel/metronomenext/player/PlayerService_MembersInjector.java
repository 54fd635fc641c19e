/*
 * Fills the injected fields of a PlayerService. create() stores one provider per dependency, and
 * injectMembers pulls a value from each provider and writes it into the service through the static
 * per-field setters. The setters assign the fields directly, so PlayerService must keep those
 * fields visible within this package. Nothing is cached here: whether a store is shared or rebuilt
 * on each injection depends on the providers passed in.
 */
package de.valnevel.metronomenext.player;

import dagger.MembersInjector;
import dagger.internal.Provider;

import de.valnevel.metronomenext.resources.MetronomeDataStore;
import de.valnevel.metronomenext.resources.ScenesDataStore;
import de.valnevel.metronomenext.resources.SettingsDataStore;
import de.valnevel.metronomenext.resources.SoundsDataStore;

public final class PlayerService_MembersInjector implements MembersInjector<PlayerService> {
  /**
   * Providers are held instead of values, so nothing is resolved until injectMembers runs.
   */
  private final Provider<MetronomeDataStore> metronomeDataProvider;

  private final Provider<ScenesDataStore> scenesDataProvider;

  private final Provider<SettingsDataStore> settingsDataProvider;

  private final Provider<SoundsDataStore> soundsDataProvider;

  private final Provider<PlayerControllerExtensions> playerControllerExtensionsProvider;

  private PlayerService_MembersInjector(Provider<MetronomeDataStore> metronomeDataProvider,
      Provider<ScenesDataStore> scenesDataProvider,
      Provider<SettingsDataStore> settingsDataProvider,
      Provider<SoundsDataStore> soundsDataProvider,
      Provider<PlayerControllerExtensions> playerControllerExtensionsProvider) {
    this.metronomeDataProvider = metronomeDataProvider;
    this.scenesDataProvider = scenesDataProvider;
    this.settingsDataProvider = settingsDataProvider;
    this.soundsDataProvider = soundsDataProvider;
    this.playerControllerExtensionsProvider = playerControllerExtensionsProvider;
  }

  @Override
  public void injectMembers(PlayerService instance) {
    // Fields are set in a fixed order with one provider call each. If a provider throws, the
    // fields after it stay unset on that instance.
    injectMetronomeData(instance, metronomeDataProvider.get());
    injectScenesData(instance, scenesDataProvider.get());
    injectSettingsData(instance, settingsDataProvider.get());
    injectSoundsData(instance, soundsDataProvider.get());
    injectPlayerControllerExtensions(instance, playerControllerExtensionsProvider.get());
  }

  /**
   * Returns the injector typed as MembersInjector. The constructor is private, so this is the only
   * way to build one.
   */
  public static MembersInjector<PlayerService> create(
      Provider<MetronomeDataStore> metronomeDataProvider,
      Provider<ScenesDataStore> scenesDataProvider,
      Provider<SettingsDataStore> settingsDataProvider,
      Provider<SoundsDataStore> soundsDataProvider,
      Provider<PlayerControllerExtensions> playerControllerExtensionsProvider) {
    return new PlayerService_MembersInjector(metronomeDataProvider, scenesDataProvider, settingsDataProvider, soundsDataProvider, playerControllerExtensionsProvider);
  }

  /**
   * Each static setter writes one field with no null check, so a null argument overwrites that
   * field with null.
   */
  public static void injectMetronomeData(PlayerService instance, MetronomeDataStore metronomeData) {
    instance.metronomeData = metronomeData;
  }

  public static void injectScenesData(PlayerService instance, ScenesDataStore scenesData) {
    instance.scenesData = scenesData;
  }

  public static void injectSettingsData(PlayerService instance, SettingsDataStore settingsData) {
    instance.settingsData = settingsData;
  }

  public static void injectSoundsData(PlayerService instance, SoundsDataStore soundsData) {
    instance.soundsData = soundsData;
  }

  public static void injectPlayerControllerExtensions(PlayerService instance,
      PlayerControllerExtensions playerControllerExtensions) {
    instance.playerControllerExtensions = playerControllerExtensions;
  }
}
