/*
 * Holds ScenesViewModel's fully qualified class name, the string key of the binding map entry.
 */
package de.valnevel.metronomenext.ui.viewmodels;

public final class ScenesViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static ScenesViewModel keepFieldType;

  public static String lazyClassKeyName = "de.valnevel.metronomenext.ui.viewmodels.ScenesViewModel";
}
