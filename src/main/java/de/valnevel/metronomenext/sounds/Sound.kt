package de.valnevel.metronomenext.sounds

import android.content.Context
import kotlinx.serialization.Serializable

/** A sound of a sound bank; stored polymorphically. */
@Serializable
sealed interface Sound {
    /** Duration of a vibration when a note with this sound starts. */
    val vibrationDurationMillis: Long

    /** Mono samples of the sound; may throw if the sound can't be loaded. */
    fun get(context: Context): Samples

    /** Mono samples; a sample rate of 0 means nothing is loaded. */
    data class Samples(val sampleRate: Int, val samples: FloatArray)
}
