/*
 * Builds MetronomeDataStore instances from an Android Context and a CoroutineScope, both taken
 * from providers passed to create(). get() asks both providers on every call and passes the
 * results to newInstance, which calls the constructor. The factory keeps no instance, so whether
 * the store is shared depends on how this binding is scoped.
 */
package de.valnevel.metronomenext.resources;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

import kotlinx.coroutines.CoroutineScope;

public final class MetronomeDataStore_Factory implements Factory<MetronomeDataStore> {
  private final Provider<Context> contextProvider;

  private final Provider<CoroutineScope> applicationScopeProvider;

  private MetronomeDataStore_Factory(Provider<Context> contextProvider,
      Provider<CoroutineScope> applicationScopeProvider) {
    this.contextProvider = contextProvider;
    this.applicationScopeProvider = applicationScopeProvider;
  }

  @Override
  public MetronomeDataStore get() {
    // Context is requested before the scope, matching the order of the constructor's parameters.
    return newInstance(contextProvider.get(), applicationScopeProvider.get());
  }

  public static MetronomeDataStore_Factory create(Provider<Context> contextProvider,
      Provider<CoroutineScope> applicationScopeProvider) {
    return new MetronomeDataStore_Factory(contextProvider, applicationScopeProvider);
  }

  public static MetronomeDataStore newInstance(Context context, CoroutineScope applicationScope) {
    return new MetronomeDataStore(context, applicationScope);
  }
}
