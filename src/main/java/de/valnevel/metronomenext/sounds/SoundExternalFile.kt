/*
 * Defines a serializable sound whose samples come from a wave file at a stored path. Every sample
 * is scaled by a volume factor, and the sound carries a vibration duration.
 */
package de.valnevel.metronomenext.sounds

import android.content.Context
import java.io.File
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("SoundExternalFile")
data class SoundExternalFile(
    val name: String,
    val filename: String,
    val volume: Float,
    override val vibrationDurationMillis: Long
) : Sound {

    // can throw exception
    override fun get(context: Context): Sound.Samples {
        // Reads from a filesystem path, not an app resource, so the file can change or vanish
        // between calls.
        val audioSamples = readWave(File(filename))
        // The samples are multiplied by volume: at 0.25 a sample of 0.8 becomes 0.2.
        return Sound.Samples(
            sampleRate = audioSamples.sampleRate,
            samples = audioSamples.samples.map { volume * it }.toFloatArray()
        )
    }
}
