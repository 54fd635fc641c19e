/*
 * Final class with no fields or methods; it holds no state.
 */
package de.valnevel.metronomenext;

public final class MetronomeApplication_ComponentTreeDeps {
}
