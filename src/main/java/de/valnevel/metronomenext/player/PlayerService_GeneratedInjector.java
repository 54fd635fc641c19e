/*
 * Lets the component fill a PlayerService's injected fields on request.
 */
package de.valnevel.metronomenext.player;

public interface PlayerService_GeneratedInjector {
  void injectPlayerService(PlayerService playerService);
}
