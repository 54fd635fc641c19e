/*
 * Builds the application's root Dagger component on first request, with the application itself as
 * the context module. It injects MetronomeApplication's fields in onCreate before the platform's
 * onCreate runs, so the fields are ready for everything that follows. The component manager holds
 * both the builder lambda and the built component, and generatedComponent() is the shared way in.
 */
package de.valnevel.metronomenext;

import android.app.Application;
import androidx.annotation.CallSuper;
import dagger.hilt.android.internal.managers.ApplicationComponentManager;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.UnsafeCasts;

/**
 * Base of MetronomeApplication: builds the root component from MetronomeApplication_HiltComponents
 * and injects the application when it is created.
 */
public abstract class Hilt_MetronomeApplication extends Application implements GeneratedComponentManagerHolder {
  private boolean injected = false;

  private final ApplicationComponentManager componentManager = new ApplicationComponentManager(
      () -> DaggerMetronomeApplication_HiltComponents_SingletonC.builder()
          .applicationContextModule(new ApplicationContextModule(Hilt_MetronomeApplication.this))
          .build());

  @Override
  public final ApplicationComponentManager componentManager() {
    return componentManager;
  }

  @Override
  public final Object generatedComponent() {
    return componentManager().generatedComponent();
  }

  @CallSuper
  @Override
  public void onCreate() {
    // The flag keeps a repeated onCreate from injecting a second time.
    if (!injected) {
      injected = true;
      ((MetronomeApplication_GeneratedInjector) generatedComponent())
          .injectMetronomeApplication(UnsafeCasts.<MetronomeApplication>unsafeCast(this));
    }
    super.onCreate();
  }
}
