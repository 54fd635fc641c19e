/*
 * Defines a serializable sound that reads a wave from an app resource and multiplies every sample
 * by a volume factor. It also carries a vibration duration. The SerialName fixes the name recorded
 * for this class in serialized data.
 */
package de.valnevel.metronomenext.sounds

import android.content.Context
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("SoundBuiltIn")
data class SoundBuiltIn(
    val record: SoundRecord,
    val volume: Float,
    override val vibrationDurationMillis: Long

) : Sound {

    // can throw an exception
    override fun get(context: Context): Sound.Samples {
        val audioSamples = readWave(record.resId, context)
        // Each sample is scaled by volume with no clamping: at 0.5 a sample of 0.8 becomes 0.4,
        // and at 2.0 it becomes 1.6.
        return Sound.Samples(
            sampleRate = audioSamples.sampleRate,
            samples = audioSamples.samples.map { volume * it }.toFloatArray()
        )
    }
}
