/*
 * Holds ScenesViewModel's fully qualified class name, the string key of its key-set entry.
 */
package de.valnevel.metronomenext.ui.viewmodels;

public final class ScenesViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static ScenesViewModel keepFieldType;

  public static String lazyClassKeyName = "de.valnevel.metronomenext.ui.viewmodels.ScenesViewModel";
}
