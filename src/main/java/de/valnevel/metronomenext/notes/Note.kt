/*
 * Defines the note kinds and the immutable, serializable note that note lists hold. Each note gets
 * a random key, so two otherwise identical notes are unequal as data classes. contentEquals
 * compares only what they sound like.
 */
package de.valnevel.metronomenext.notes

import kotlinx.serialization.Serializable
import kotlin.random.Random

/**
 * Note types. The entry order is the sound index the native mixer uses (ordinal); the stored
 * form is the name.
 */
@Serializable
enum class NoteType {
    C, CRim, A, EPrime, Pause, GPrime, HiHat
}

/**
 * A single note of a note list.
 * @param type Note type, which selects the sound.
 * @param volume Volume in [0, 1].
 * @param duration Note duration.
 * @param key Identifier, unique among all notes; notes are found by it.
 */
@Serializable
data class Note(
    val type: NoteType = NoteType.A,
    val volume: Float = 1f,
    val duration: NoteDuration = NoteDuration.Quarter,
    val key: Long = Random.nextLong(Long.MIN_VALUE, Long.MAX_VALUE)
) {
    /** True if both notes sound the same, whatever their keys. */
    fun contentEquals(other: Note) =
        type == other.type && volume == other.volume && duration == other.duration
}
