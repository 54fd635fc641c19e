package de.valnevel.metronomenext.effects

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Effect which defines when play-back shall be stopped.
 *
 * @param stopAfterNCycles Number of cycles after which play-back shall be stopped.
 * @param isActivated Determines whether this effect is active or not.
 * @param key Unique key to identify the effect.
 */
@Serializable
@SerialName("StopPlaybackEffect")
data class StopPlaybackEffect(
    val stopAfterNCycles: Long,
    override val isActivated: Boolean,
    override val key: Long
) : MixerEffect{

    /**
     * Returns a copy that differs only in its key, so the clone keeps the same stop cycle count
     * and activation state.
     */
    override fun clone(key: Long): MixerEffect = copy(key = key)
}
