/*
 * Declares one MainActivity-taking method; ActivityC implements this interface to expose it.
 */
package de.valnevel.metronomenext;

public interface MainActivity_GeneratedInjector {
  void injectMainActivity(MainActivity mainActivity);
}
