/*
 * Holds SoundBankViewModel's fully qualified class name, the string key of its binding map entry.
 */
package de.valnevel.metronomenext.ui.viewmodels;

public final class SoundBankViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static SoundBankViewModel keepFieldType;

  public static String lazyClassKeyName = "de.valnevel.metronomenext.ui.viewmodels.SoundBankViewModel";
}
