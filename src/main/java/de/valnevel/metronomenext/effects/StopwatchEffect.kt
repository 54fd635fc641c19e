package de.valnevel.metronomenext.effects

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Effect which determines the representation in a stop watch mode.
 *
 * @param countTime Count time.
 * @param timePeriodMillis Time period in milliseconds.
 * @param countBeats Count beats.
 * @param countNoteLines Count note lines.
 * @param isActivated Determines whether this effect is active or not.
 * @param key Unique key to identify the effect.
 */
@Serializable
@SerialName("StopwatchEffect")
data class StopwatchEffect(
    val countTime: Boolean,
    val timePeriodMillis: Int,
    val countBeats: Boolean,
    val countNoteLines: Boolean,
    override val isActivated: Boolean = true,
    override val key: Long
) : MixerEffect {

    /**
     * Returns a copy that differs only in its key; every field is a primitive value, so the
     * original and the clone share no mutable state.
     */
    override fun clone(key: Long): MixerEffect = copy(key = key)
}
