/*
 * Holds SoundBankViewModel's fully qualified class name, the string key of its key-set entry.
 */
package de.valnevel.metronomenext.ui.viewmodels;

public final class SoundBankViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static SoundBankViewModel keepFieldType;

  public static String lazyClassKeyName = "de.valnevel.metronomenext.ui.viewmodels.SoundBankViewModel";
}
