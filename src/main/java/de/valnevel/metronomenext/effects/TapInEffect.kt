/*
 * Tap-in settings stored as a serializable mixer effect, tagged "TapInEffect" in encoded output.
 */
package de.valnevel.metronomenext.effects

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("TapInEffect")
data class TapInEffect(
    val autoStart: Boolean,
    val playAfterNTaps: Int,
    override val key: Long
) : MixerEffect {
    /**
     * A getter rather than a stored property, so it is never serialized and cannot be turned off.
     */
    override val isActivated get() = true
    override fun clone(key: Long): MixerEffect = copy(key = key)
}
