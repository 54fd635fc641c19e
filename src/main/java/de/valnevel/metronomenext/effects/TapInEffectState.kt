/*
 * Holds one Long key; data class equality and hashing compare only that key.
 */
package de.valnevel.metronomenext.effects

data class TapInEffectState(val key: Long)
