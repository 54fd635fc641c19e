/*
 * Declares one MetronomeApplication-taking method; SingletonC implements this interface to expose
 * it.
 */
package de.valnevel.metronomenext;

public interface MetronomeApplication_GeneratedInjector {
  void injectMetronomeApplication(MetronomeApplication metronomeApplication);
}
