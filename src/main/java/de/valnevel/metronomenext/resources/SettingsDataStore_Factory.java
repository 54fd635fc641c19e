/*
 * Builds SettingsDataStore instances from a Context provider and a CoroutineScope provider, which
 * create() captures. Each get() resolves both providers and hands the values to newInstance, which
 * calls the constructor. No store is cached in this factory, so reuse depends on how the binding
 * is scoped.
 */
package de.valnevel.metronomenext.resources;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

import kotlinx.coroutines.CoroutineScope;

public final class SettingsDataStore_Factory implements Factory<SettingsDataStore> {
  private final Provider<Context> contextProvider;

  private final Provider<CoroutineScope> applicationScopeProvider;

  private SettingsDataStore_Factory(Provider<Context> contextProvider,
      Provider<CoroutineScope> applicationScopeProvider) {
    this.contextProvider = contextProvider;
    this.applicationScopeProvider = applicationScopeProvider;
  }

  @Override
  public SettingsDataStore get() {
    // Both providers are queried on every call, and the Context comes first to match the
    // constructor.
    return newInstance(contextProvider.get(), applicationScopeProvider.get());
  }

  public static SettingsDataStore_Factory create(Provider<Context> contextProvider,
      Provider<CoroutineScope> applicationScopeProvider) {
    return new SettingsDataStore_Factory(contextProvider, applicationScopeProvider);
  }

  public static SettingsDataStore newInstance(Context context, CoroutineScope applicationScope) {
    return new SettingsDataStore(context, applicationScope);
  }
}
