/*
 * Holds several parallel lists of notes together with one list of Float positions per note list,
 * and treats the whole as an immutable value. Every editing method builds new persistent lists
 * through mutate, adding or removing and returns a fresh instance, or returns this when nothing
 * changed. The positions grid is indexed the same way as noteLists. It is recomputed through the
 * default constructor argument whenever durations may differ, and is passed through unchanged when
 * every duration stays the same.
 */
package de.valnevel.metronomenext.notes

import de.valnevel.metronomenext.serializers.ImmutableListSerializer
import de.valnevel.metronomenext.serializers.PersistentListSerializer
import kotlinx.collections.immutable.ImmutableList
import kotlinx.collections.immutable.PersistentList
import kotlinx.collections.immutable.mutate
import kotlinx.collections.immutable.persistentListOf
import kotlinx.serialization.Serializable

/**
 * positions[i][j] belongs to noteLists[i][j]; the default value derives positions from noteLists,
 * so passing positions explicitly is only done when the caller has checked that durations are
 * unchanged.
 */
@Serializable
data class MultipleNoteLists(
    @Serializable(with = PersistentListSerializer::class)
    val noteLists: PersistentList<@Serializable(with = PersistentListSerializer::class) PersistentList<Note>>,
    @Serializable(with = ImmutableListSerializer::class)
    val positions: ImmutableList<@Serializable(with = ImmutableListSerializer::class) ImmutableList<Float>> = noteLists.getNotePositions()
) {
    /**
     * Wraps the given lists in order and always recomputes positions.
     */
    constructor(vararg noteLists: PersistentList<Note>) : this(persistentListOf(*noteLists))

    operator fun get(index: Int) = noteLists[index]

    /**
     * Scans the lists in order and returns the first match, so if a key occurs in two lists the
     * earlier list wins; returns null when no list has it.
     */
    fun getByKey(key: Long): Note? {
        noteLists.forEach { noteList ->
            noteList.getNoteWithKey(key)?.let {
                return it
            }
        }
        return null
    }

    /**
     * Returns the stored position of the first note whose key matches, looking up positions with
     * the same list and note index; -1f means the key was not found.
     */
    fun getPositionOfNoteWithKey(key: Long): Float {
        noteLists.forEachIndexed { listIndex, noteList ->
            noteList.indexOfFirst { it.key == key }.let { notePosition ->
                if (notePosition != -1) {
                    return positions[listIndex][notePosition]
                }
            }
        }
        return -1f
    }

    /**
     * An index outside the current range, including the default -1, appends; for example, with two
     * lists an index of 5 adds the new list at index 2.
     */
    fun add(noteList: PersistentList<Note>, index: Int = -1): MultipleNoteLists {
        val newNoteLists = if (index in noteLists.indices)
            noteLists.addingAt(index, noteList)
        else
            noteLists.adding(noteList)

        return MultipleNoteLists(newNoteLists)
    }

    /**
     * An invalid noteListIndex is ignored and returns this; the structural comparison also returns
     * this when the note list came back equal.
     */
    fun add(noteListIndex: Int, notePosition: Int = -1, element: Note?=null): MultipleNoteLists {
        return if (noteListIndex in noteLists.indices) {
            noteLists.mutate {
                it[noteListIndex] = noteLists[noteListIndex].addNote(element, notePosition)
            }.let {
                if (noteLists != it)
                    MultipleNoteLists(it)
                else
                    this
            }
        }
        else
            this
    }

    /**
     * Out-of-range list or note indices leave the object unchanged instead of throwing.
     */
    fun remove(noteListIndex: Int, notePosition: Int): MultipleNoteLists {
        return if (noteListIndex in noteLists.indices && notePosition >= 0 && notePosition < noteLists[noteListIndex].size) {
            noteLists.mutate { a ->
                a[noteListIndex] = noteLists[noteListIndex].mutate {
                    it.removeAt(notePosition)
                }
            }.let {
                MultipleNoteLists(it)
            }
        }
        else
            this
    }

    /**
     * Positions are recomputed from the remaining lists.
     */
    fun remove(noteListIndex: Int): MultipleNoteLists {
        return if (noteListIndex in noteLists.indices) {
            MultipleNoteLists(noteLists.removingAt(noteListIndex))
        }
        else
            this
    }

    /**
     * Unlike getByKey, this removes matching notes from every list, and only lists that actually
     * changed are written into the builder.
     */
    fun removeNoteWithKey(key: Long): MultipleNoteLists {
        val newNoteLists = noteLists.mutate { a ->
            noteLists.forEachIndexed { index, noteList ->
                noteList.removingAll { it.key == key }.let {
                    if (it != noteList)
                        a[index] = it
                }
            }
        }
        return if (noteLists != newNoteLists)
            MultipleNoteLists(newNoteLists)
        else
            this
    }

    /**
     * Replaces a whole list with a single note, defaulting to Note().
     */
    fun removeAllAndSetDefaultNote(
        noteListIndex: Int,
        defaultNote: Note = Note()
    ): MultipleNoteLists {
        return if (noteListIndex in noteLists.indices) {
            // A list that already holds exactly the default note is returned as is.
            if (noteLists[noteListIndex].size == 1 && noteLists[noteListIndex][0] == defaultNote)
                this
            else {
                noteLists.mutate { it[noteListIndex] = persistentListOf(defaultNote) }.let {
                    // positions only stay valid if the single old note had the same duration
                    if (noteLists[noteListIndex].size == 1 && noteLists[noteListIndex][0].duration == defaultNote.duration)
                        MultipleNoteLists(it, positions)
                    else
                        MultipleNoteLists(it)
                }
            }
        } else
            this
    }

    fun move(noteListIndex: Int, fromIndex: Int, toIndex: Int): MultipleNoteLists {
        if (noteListIndex in noteLists.indices) {
            val newNoteLists = noteLists.mutate {
                it[noteListIndex] = noteLists[noteListIndex].move(fromIndex, toIndex)
            }

            if (newNoteLists != noteLists) {
                // Durations are compared pairwise by index; for example, swapping durations 1 and
                // 2 gives [2,1] against [1,2] and forces recomputation, while swapping two notes
                // of equal duration keeps the old positions.
                if (noteLists[noteListIndex].zip(newNoteLists[noteListIndex]).any {
                    it.first.duration != it.second.duration })
                    return MultipleNoteLists(newNoteLists)
                else
                    return MultipleNoteLists(newNoteLists, positions)
            }
        }
        return this
    }

    /**
     * Only the first list whose result differs is moved; later lists are skipped once
     * listIndexSearch is set.
     */
    fun moveNoteWithKey(key: Long, toIndex: Int): MultipleNoteLists {
        var listIndexSearch = -1

        val newNoteLists = noteLists.mutate { a ->
            noteLists.forEachIndexed { index, noteList ->
                if (listIndexSearch == -1) {
                    noteList.moveNoteWithKey(key, toIndex).let {
                        if (it != noteList) {
                            a[index] = it
                            listIndexSearch = index
                        }
                    }
                }
            }
        }
        // listIndexSearch is set whenever a list was replaced, so it points at the changed list
        // here.
        if (newNoteLists != noteLists) {
            if (noteLists[listIndexSearch].zip(newNoteLists[listIndexSearch]).any {
                it.first.duration != it.second.duration })
                return MultipleNoteLists(newNoteLists)
            else
                return MultipleNoteLists(newNoteLists, positions)
        }
        return this
    }

    /**
     * Indices are bounds-checked first; an invalid position returns this.
     */
    fun modifyNote(
        noteListIndex: Int,
        notePosition: Int,
        modify: (Note) -> Note
    ): MultipleNoteLists {
        if (noteListIndex in noteLists.indices && notePosition >= 0 && notePosition < noteLists[noteListIndex].size) {
            val newNoteLists = noteLists.mutate {
                it[noteListIndex] = noteLists[noteListIndex].modifyNote(notePosition, modify)
            }
            // Only the modified note is compared, because modifyNote changes the note at
            // notePosition.
            val newPositions =
                if (noteLists[noteListIndex][notePosition].duration != newNoteLists[noteListIndex][notePosition].duration)
                    newNoteLists.getNotePositions()
                else
                    positions
            return if (noteLists !== newNoteLists)
                MultipleNoteLists(newNoteLists, newPositions)
            else
                this
        } else
            return this
    }

    /**
     * Applies modify in every list that contains the key, not just the first one.
     */
    fun modifyNoteWithKey(key: Long, modify: (Note) -> Note): MultipleNoteLists {
        var durationChanged = false
        val newNoteLists = noteLists.mutate { a ->
            noteLists.forEachIndexed { index, noteList ->
                noteList.modifyNoteWithKey(key, modify).let {
                    if (it !== noteList) {
                        a[index] = it
                        // Once one duration change is found, later lists skip the pairwise
                        // comparison.
                        if (!durationChanged) {
                            durationChanged = noteList.zip(it).any { pair ->
                                pair.first.duration != pair.second.duration
                            }
                        }
                    }
                }
            }
        }
        // positions are only recomputed if some duration changed
        val newPositions = if (durationChanged)
            newNoteLists.getNotePositions()
        else
            positions

        // This is an identity check, so an unchanged builder result returns the same instance.
        return if (noteLists !== newNoteLists)
            MultipleNoteLists(newNoteLists, newPositions)
        else
            this
    }
}
