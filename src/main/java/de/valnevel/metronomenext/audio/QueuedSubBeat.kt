/*
 * Carries the same timing fields as a queued note but without a note, marking a sub-beat at its
 * start frame.
 */
package de.valnevel.metronomenext.audio

import de.valnevel.metronomenext.misc.Bpm

data class QueuedSubBeat(
    override val startFrame: Long,
    val bpm: Bpm,
    val numSubBeatsPerBeat: Int,
    val noteLineCycle: Long,
    val noteLinePositionNormalizedUnits: Int,
    val predictedNormalizedUnitsUntilNextNoteStarts: Int,
    val sceneKey: Long
) : QueuedEvent
