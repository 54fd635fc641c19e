/*
 * Kinds of tuplet that can be reported, plus None.
 */
package de.valnevel.metronomenext.notes

enum class TupletType {
    None, Triplet, Quintuplet
}
