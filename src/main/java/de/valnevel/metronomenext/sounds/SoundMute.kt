/*
 * Produces silence by loading the mute recording from the raw resources; its only data is the
 * vibration length.
 */
package de.valnevel.metronomenext.sounds

import android.content.Context
import de.valnevel.metronomenext.R
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Silence (a rest). */
@Serializable
@SerialName("SoundMute")
data class SoundMute(override val vibrationDurationMillis: Long) : Sound {
    override fun get(context: Context) = readWave(R.raw.mute48_wav, context)
}
