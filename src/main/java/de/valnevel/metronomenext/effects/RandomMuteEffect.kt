/*
 * Holds the serializable settings of a mixer effect with a mute probability, encoded under the
 * "RandomMuteEffect" type tag.
 */
package de.valnevel.metronomenext.effects

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("RandomMuteEffect")
data class RandomMuteEffect(
    val muteProbability: Float = 0.5f,
    val startAtNthCycle: Int = 0,
    override val isActivated: Boolean = true,
    override val key: Long,
) : MixerEffect {
    /**
     * The returned copy differs only in key, so all other settings carry over unchanged.
     */
    override fun clone(key: Long): MixerEffect {
        return this.copy(key = key)
    }
}
