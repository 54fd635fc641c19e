/*
 * Injects PlayerService's fields from a service component once, in onCreate, before the media
 * session service's own onCreate runs. PlayerService therefore sees them set after calling super.
 * The component manager is created on first use and backs generatedComponent().
 */
package de.valnevel.metronomenext.player;

import androidx.annotation.CallSuper;
import androidx.media3.session.MediaSessionService;
import dagger.hilt.android.internal.managers.ServiceComponentManager;
import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.UnsafeCasts;

/**
 * Base of PlayerService: injects its fields from the service component when it is created.
 */
public abstract class Hilt_PlayerService extends MediaSessionService implements GeneratedComponentManagerHolder {
  private volatile ServiceComponentManager componentManager;

  private final Object componentManagerLock = new Object();

  private boolean injected = false;

  @CallSuper
  @Override
  public void onCreate() {
    if (!injected) {
      injected = true;
      ((PlayerService_GeneratedInjector) generatedComponent())
          .injectPlayerService(UnsafeCasts.<PlayerService>unsafeCast(this));
    }
    super.onCreate();
  }

  @Override
  public final ServiceComponentManager componentManager() {
    // Double-checked locking on the volatile field builds the manager at most once across threads.
    if (componentManager == null) {
      synchronized (componentManagerLock) {
        if (componentManager == null) {
          componentManager = new ServiceComponentManager(this);
        }
      }
    }
    return componentManager;
  }

  @Override
  public final Object generatedComponent() {
    return componentManager().generatedComponent();
  }
}
