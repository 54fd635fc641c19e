/*
 * Supplies the Boolean for ScenesViewModel's key-set entry by delegating to KeyModule.provide().
 * One shared factory instance comes from the holder class.
 */
package de.valnevel.metronomenext.ui.viewmodels;

import dagger.internal.Factory;

public final class ScenesViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static ScenesViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  /**
   * Returns the primitive true, which get() boxes into a Boolean.
   */
  public static boolean provide() {
    return ScenesViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final ScenesViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new ScenesViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
