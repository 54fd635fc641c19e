/*
 * Holds one note waiting to be mixed: its samples, its volume and the frame where it starts.
 */
package de.valnevel.metronomenext.audio

internal class QueuedNoteToMix(val startFrame: Long, val samples: FloatArray, val volume: Float) {
    /**
     * Exclusive end: startFrame 100 with 50 samples gives 150, one past the last sample.
     */
    val endFrame: Long
        get() = startFrame + samples.size
}
