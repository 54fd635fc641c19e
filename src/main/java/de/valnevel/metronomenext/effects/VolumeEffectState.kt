/*
 * Holds one Long key; states with equal keys compare equal.
 */
package de.valnevel.metronomenext.effects

data class VolumeEffectState(val key: Long)
