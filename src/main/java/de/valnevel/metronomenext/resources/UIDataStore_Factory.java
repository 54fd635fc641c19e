/*
 * Builds UIDataStore instances from a Context provider and a CoroutineScope provider, which
 * create() captures. Each get() resolves both providers and passes the values to newInstance,
 * which calls the constructor. No store is cached in this factory, so reuse depends on the
 * binding's scope.
 */
package de.valnevel.metronomenext.resources;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

import kotlinx.coroutines.CoroutineScope;

public final class UIDataStore_Factory implements Factory<UIDataStore> {
  private final Provider<Context> contextProvider;

  private final Provider<CoroutineScope> applicationScopeProvider;

  private UIDataStore_Factory(Provider<Context> contextProvider,
      Provider<CoroutineScope> applicationScopeProvider) {
    this.contextProvider = contextProvider;
    this.applicationScopeProvider = applicationScopeProvider;
  }

  @Override
  public UIDataStore get() {
    // Both providers are queried on every call, with the Context first as the constructor expects.
    return newInstance(contextProvider.get(), applicationScopeProvider.get());
  }

  public static UIDataStore_Factory create(Provider<Context> contextProvider,
      Provider<CoroutineScope> applicationScopeProvider) {
    return new UIDataStore_Factory(contextProvider, applicationScopeProvider);
  }

  public static UIDataStore newInstance(Context context, CoroutineScope applicationScope) {
    return new UIDataStore(context, applicationScope);
  }
}
