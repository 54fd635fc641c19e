/*
 * Synthesizes a sine tone at 48 kHz each time it is requested; nothing is cached.
 */
package de.valnevel.metronomenext.sounds

import android.content.Context
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlin.math.PI
import kotlin.math.sin

/** A synthesized sine tone with a short attack and a decay to silence. */
@Serializable
@SerialName("SoundSine")
data class SoundSine(
    val frequency: Float,
    val durationInSeconds: Float,
    override val vibrationDurationMillis: Long
) : Sound {
    override fun get(context: Context): Sound.Samples {
        val sampleRate = 48000
        // At least one sample; e.g. 0.1 s gives 4800 samples.
        val n = (durationInSeconds * sampleRate).toInt().coerceAtLeast(1)
        val attack = sampleRate / 500 // 2 ms
        val samples = FloatArray(n) { i ->
            val envelope = if (i < attack) i.toFloat() / attack else (1f - i.toFloat() / n).let { it * it }
            envelope * sin(2.0 * PI * frequency * i / sampleRate).toFloat()
        }
        return Sound.Samples(sampleRate, samples)
    }
}
