/*
 * Supplies a CoroutineScope to the dependency graph by delegating to the CoroutinesScopeModule
 * singleton. One shared factory comes from a lazily loaded holder class, and both get() and the
 * static method route to the same module call.
 */
package de.valnevel.metronomenext.hilt;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import kotlinx.coroutines.CoroutineScope;

public final class CoroutinesScopeModule_ProvidesCoroutineContextFactory implements Factory<CoroutineScope> {
  @Override
  public CoroutineScope get() {
    return providesCoroutineContext();
  }

  public static CoroutinesScopeModule_ProvidesCoroutineContextFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static CoroutineScope providesCoroutineContext() {
    // checkNotNullFromProvides throws if the module method returns null, so a null scope fails
    // here rather than later in a consumer.
    return Preconditions.checkNotNullFromProvides(CoroutinesScopeModule.INSTANCE.providesCoroutineContext());
  }

  private static final class InstanceHolder {
    static final CoroutinesScopeModule_ProvidesCoroutineContextFactory INSTANCE = new CoroutinesScopeModule_ProvidesCoroutineContextFactory();
  }
}
