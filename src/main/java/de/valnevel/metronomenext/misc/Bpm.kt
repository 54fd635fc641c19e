/*
 * Converts a beat rate into beat lengths in nanoseconds or milliseconds and back, and into mixer
 * ticks per second. For example, 120 quarters per minute give 120 / 60 × 960 = 1920 ticks per
 * second and 500 ms beats.
 */
package de.valnevel.metronomenext.misc

import de.valnevel.metronomenext.notes.NoteDuration
import de.valnevel.metronomenext.notes.inNormalizedUnits
import kotlin.math.roundToLong

/**
 * A speed: beatsPerMinute beats of the note duration per minute.
 */
data class Bpm(val beatsPerMinute: Float, val noteDuration: NoteDuration) {
    /** The speed in ticks (normalized units) per second, the unit of the native mixer. */
    fun toTicksPerSecond() = beatsPerMinute / 60f * noteDuration.inNormalizedUnits()
}

/** Duration of one beat in nanoseconds. */
fun bpmToNanos(bpm: Float) = (60e9 / bpm).roundToLong()

/**
 * The JVM name keeps this extension from clashing with the top-level bpmToNanos(Float), which has
 * the same static JVM signature.
 */
@JvmName("bpmToNanosOf")
fun Float.bpmToNanos() = bpmToNanos(this)

/** Duration of one beat in milliseconds. */
fun bpmToMillis(bpm: Float) = (60_000.0 / bpm).roundToLong()

/** Speed of beats lasting the given nanoseconds. */
fun nanosToBpm(nanos: Long) = (60e9 / nanos).toFloat()
