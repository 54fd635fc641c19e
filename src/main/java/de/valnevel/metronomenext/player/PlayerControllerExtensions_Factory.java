/*
 * Builds PlayerControllerExtensions objects for the dependency graph. The factory is one shared
 * instance kept in a nested holder class, but each get() call constructs a fresh object with no
 * arguments.
 */
package de.valnevel.metronomenext.player;

import dagger.internal.Factory;

public final class PlayerControllerExtensions_Factory implements Factory<PlayerControllerExtensions> {
  @Override
  public PlayerControllerExtensions get() {
    return newInstance();
  }

  public static PlayerControllerExtensions_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static PlayerControllerExtensions newInstance() {
    return new PlayerControllerExtensions();
  }

  private static final class InstanceHolder {
    static final PlayerControllerExtensions_Factory INSTANCE = new PlayerControllerExtensions_Factory();
  }
}
