/*
 * Holds the serializable settings of a mixer effect for stepping bpm toward a limit; @SerialName
 * sets "ModifySpeedEffect" as this type's tag when encoded.
 */
package de.valnevel.metronomenext.effects

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("ModifySpeedEffect")
data class ModifySpeedEffect(
    val changeSpeedEveryNthCycle: Int = 1,
    val bpmStep: Float = 1f,
    val limit: Float = 500f,
    val stopPlaybackAtLimit: Boolean = false,
    override val isActivated: Boolean = true,
    override val key: Long,
) : MixerEffect {
    /**
     * copy keeps every setting, isActivated included, and only swaps in the given key.
     */
    override fun clone(key: Long): MixerEffect {
        return this.copy(key = key)
    }
}
