package de.valnevel.metronomenext.audio

/** Metadata gathered from the metronome player.
 * @param sampleRate Sampling rate of audio samples.
 * @param audioApi The underlying audio API.
 * @param latencyMillis Latency of the audio system in milliseconds.
 */
data class PlayerMetadata(
    val sampleRate: Int,
    val audioApi: String,
    val latencyMillis: Double
)
