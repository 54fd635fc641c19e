/*
 * Holds one detected tuplet: its type, completeness, start and end positions, and key.
 */
package de.valnevel.metronomenext.notes

data class TupletData(
    val type: TupletType,
    val isComplete: Boolean,
    val start: Float,
    val end: Float,
    val key: Long
)
