/*
 * Serializable effect contract: a key, a key-replacing clone, and NO_KEY, which forces a fresh
 * key.
 */
package de.valnevel.metronomenext.effects

import kotlinx.serialization.Serializable

@Serializable
sealed interface MixerEffect {

    val key: Long

    fun clone(key: Long = this.key): MixerEffect

    val isActivated: Boolean

    companion object {
        const val NO_KEY = Long.MAX_VALUE
    }
}
