/*
 * A volume level stored as a serializable mixer effect that can be switched on or off.
 */
package de.valnevel.metronomenext.effects

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("VolumeEffect")
data class VolumeEffect(
    val volume: Float,
    override val isActivated: Boolean,
    override val key: Long
) : MixerEffect {
    /**
     * Keeps volume and isActivated and replaces only the key.
     */
    override fun clone(key: Long): MixerEffect = copy(key = key)
}
