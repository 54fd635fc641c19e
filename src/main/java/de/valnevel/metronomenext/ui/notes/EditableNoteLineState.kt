/*
 * Observable state of one editable note line, plus remember helpers that create line state from a
 * rhythm. Every field lives in Compose snapshot state behind a read-only State view, so
 * composables that read it recompose on change while writes go only through the methods here.
 * Notes and positions are always swapped together as one object. After each method the highlight
 * list holds only keys of notes that are in the line.
 */
package de.valnevel.metronomenext.ui.notes

import androidx.compose.runtime.Composable
import androidx.compose.runtime.IntState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember

import de.valnevel.metronomenext.notes.MultipleNoteLists
import de.valnevel.metronomenext.notes.Note

import kotlinx.collections.immutable.ImmutableList
import kotlinx.collections.immutable.PersistentList

/**
 * State of one editable note line: its notes and their positions, its index among the lines,
 * whether it is expanded, and which of its notes are highlighted.
 * @param key Identifier of the line, which stays with it when other lines are added or removed.
 */
class EditableNoteLineState(
    lineIndex: Int,
    noteList: PersistentList<Note>,
    positions: ImmutableList<Float>,
    val key: Long
) {
    /**
     * Pairing notes with positions means a reader never sees a new note list next to old
     * positions; updateNoteList replaces both in one write.
     */
    class NoteListAndPositions(val noteList: PersistentList<Note>, val positions: ImmutableList<Float>)

    /**
     * Private mutable backing with a public read-only IntState, so updateNoteList is the only
     * place that changes the index.
     */
    private val _noteListIndex = mutableIntStateOf(lineIndex)
    val noteListIndex: IntState
        get() = _noteListIndex

    /**
     * Exposed as a mutable state, so callers set it directly; it starts expanded.
     */
    val isExpanded = mutableStateOf(true)

    private val _noteListAndPositions = mutableStateOf(NoteListAndPositions(noteList, positions))
    val noteListAndPositions: State<NoteListAndPositions>
        get() = _noteListAndPositions

    /** Keys of the highlighted notes of this line. */
    private val _highlightedNotes = mutableStateOf<List<Long>>(listOf())
    val highlightedNotes: State<List<Long>>
        get() = _highlightedNotes

    /**
     * A linear scan by key, so every highlight call costs time in proportion to the number of
     * notes in the line.
     */
    private fun hasNote(key: Long) = _noteListAndPositions.value.noteList.any { it.key == key }

    /** Highlight only the note with this key; a line without it loses all highlights. */
    fun highlightSingleNote(key: Long) {
        _highlightedNotes.value = if (hasNote(key)) listOf(key) else listOf()
    }

    /** Add or remove the highlight of the note with this key, if it is in this line. */
    fun highlightNoteToggle(key: Long) {
        if (hasNote(key))
            // Assigning a new list is what makes the state notify readers. Example: with
            // highlights [5, 7], key 7 gives [5]; key 9, if it is in the line, gives [5, 7, 9].
            _highlightedNotes.value = if (key in highlightedNotes.value) highlightedNotes.value - key else highlightedNotes.value + key
    }

    /** Highlight the note with this key, if it is in this line, keeping the other highlights. */
    fun highlightNote(key: Long) {
        if (hasNote(key) && key !in highlightedNotes.value)
            _highlightedNotes.value = highlightedNotes.value + key
    }

    fun highlightAllNotes() {
        _highlightedNotes.value = noteListAndPositions.value.noteList.map { it.key }
    }

    fun highlightedNotesClear() {
        _highlightedNotes.value = listOf()
    }

    /** Replace index, notes and positions; highlights of notes no longer in the line are dropped. */
    fun updateNoteList(newLineIndex: Int, newNoteList: PersistentList<Note>, newPositions: ImmutableList<Float>) {
        _noteListIndex.intValue = newLineIndex
        _noteListAndPositions.value = NoteListAndPositions(newNoteList, newPositions)
        // The filter checks against newNoteList. Example: highlights [1, 2, 3] and new notes with
        // keys 2 and 4 leave [2].
        _highlightedNotes.value = highlightedNotes.value.filter { key -> newNoteList.any { it.key == key } }
    }
}

/** State of the first note line of the rhythm. */
@Composable
fun rememberEditableNoteLineState(rhythm: MultipleNoteLists) =
    remember(rhythm) { EditableNoteLineState(0, rhythm[0], rhythm.positions[0], 0L) }

/**
 * remember(rhythm) builds a fresh state whenever a different rhythm is passed, so highlights and
 * expansion start over.
 */
@Composable
fun rememberEditableNoteLinesState(rhythm: MultipleNoteLists) =
    remember(rhythm) { EditableNoteLinesState(rhythm) }
