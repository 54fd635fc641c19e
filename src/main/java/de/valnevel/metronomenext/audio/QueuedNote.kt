/*
 * Holds a note queued for a start frame, together with the tempo, sub-beat, note-line position and
 * scene values that travel with it as one event.
 */
package de.valnevel.metronomenext.audio

import de.valnevel.metronomenext.misc.Bpm
import de.valnevel.metronomenext.notes.Note

data class QueuedNote(
    val note: Note,
    override val startFrame: Long,
    val bpm: Bpm,
    val numSubBeatsPerBeat: Int,
    val noteLineCycle: Long,
    val noteLinePositionNormalizedUnits: Int,
    val predictedNormalizedUnitsUntilNextNoteStarts: Int,
    val sceneKey: Long
) : QueuedEvent
