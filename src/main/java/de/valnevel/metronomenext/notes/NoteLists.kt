/*
 * Edits note lists as persistent lists, where each edit returns a new list and leaves the original
 * as it was. It also computes where each note sits across several lines. Notes are addressed by
 * index or by key. The key versions look up the first matching index and reuse the index checks,
 * so an unknown key (index -1) leaves the list unchanged.
 */
package de.valnevel.metronomenext.notes

import kotlinx.collections.immutable.ImmutableList
import kotlinx.collections.immutable.PersistentList
import kotlinx.collections.immutable.toImmutableList

fun PersistentList<Note>.getNoteWithKey(key: Long): Note? = firstOrNull { it.key == key }

/** Inserts the note (a default note if null) at the position; a position out of range appends. */
fun PersistentList<Note>.addNote(note: Note?, position: Int): PersistentList<Note> {
    val n = note ?: Note()
    return if (position in 0..size) addingAt(position, n) else adding(n)
}

/** Moves a note; invalid or equal indices return this list. */
fun PersistentList<Note>.move(fromIndex: Int, toIndex: Int): PersistentList<Note> {
    if (fromIndex !in indices || toIndex !in indices || fromIndex == toIndex)
        return this
    // The note is read from the original list, and toIndex applies to the list after removal:
    // moving 0 to 2 in [a, b, c] gives [b, c, a].
    return removingAt(fromIndex).addingAt(toIndex, this[fromIndex])
}

fun PersistentList<Note>.moveNoteWithKey(key: Long, toIndex: Int) =
    move(indexOfFirst { it.key == key }, toIndex)

/** Replaces the note at the position; an invalid position or an unchanged note returns this list. */
fun PersistentList<Note>.modifyNote(position: Int, modify: (Note) -> Note): PersistentList<Note> {
    if (position !in indices)
        return this
    val modified = modify(this[position])
    // An equal result returns this same instance, so no new list is made.
    return if (modified == this[position]) this else set(position, modified)
}

fun PersistentList<Note>.modifyNoteWithKey(key: Long, modify: (Note) -> Note) =
    modifyNote(indexOfFirst { it.key == key }, modify)

/**
 * Horizontal centre of every note in [0, 1]. All lines share one scale, the longest line's
 * duration, since all lines start together and a cycle lasts as long as the longest line.
 */
fun PersistentList<PersistentList<Note>>.getNotePositions(): ImmutableList<ImmutableList<Float>> {
    val total = maxOfOrNull { line -> line.sumOf { it.duration.inNormalizedUnits() } } ?: 0L
    return map { line ->
        var start = 0L
        line.map { note ->
            val d = note.duration.inNormalizedUnits()
            // With a longest line of four quarters (3840 ticks), a first quarter is centred at 480
            // / 3840 = 0.125. When there are no lines or no ticks, every centre is 0.
            val center = if (total > 0) (start + 0.5f * d) / total else 0f
            start += d
            center
        }.toImmutableList()
    }.toImmutableList()
}
